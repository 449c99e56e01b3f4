import java.io.ByteArrayOutputStream;

/**
 * One page read back from the disk cache (DiskCache.readRecord): the file name, the page title,
 * the focus name and referrer, the raw record stream, and the live form state and view position
 * when the in-memory index still holds them.
 */
public final class ItemData {
    /** Cache file name. */
    public String label;
    /** Page title. */
    public String name;
    /** Focus name (anchor), or null. */
    public String title;
    /** Referrer, or null. */
    public String description;
    /** The saved record stream. */
    public ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    /** The page's entry slots (Page.entry). */
    public Object[] payload;
    /** The page's form controls, or null. */
    public GameState[] segments;
    /** View position saved with the page: flags = [0], length = [2], offset = [3]. */
    public int flags;
    public int length;
    public int offset;
}
