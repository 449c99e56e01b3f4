/** The local file the properties page (53262) shows: one path over FileAccess. */
public final class LocalFile {

    private final FileAccess file = new FileAccess();

    /** path: as FileAccess takes it, without "file:///". */
    public final void open(String path) {
        file.setPath(path);
    }

    public final boolean isHidden() {
        return file.isHidden();
    }

    public final boolean isReadOnly() {
        return !file.canWrite();
    }

    public final boolean isProtected() {
        return !file.canRead();
    }

    public final long lastModified() {
        return file.getLastModified();
    }

    public final long freeSpace() {
        return file.getAvailableSize();
    }

    public final long totalSpace() {
        return file.getTotalSize();
    }
}
