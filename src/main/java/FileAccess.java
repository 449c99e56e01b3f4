/*
 * Wraps JSR-75 FileConnection access to a path stored in the object. Most operations open a fresh
 * connection in a given mode through open, do one action and close it. On failure they return -1,
 * false or null instead of throwing. Paths pass through App.encodePath when App.encodePaths is
 * set. Recursive delete and copy report progress through App.fileTask and stop when it is
 * cancelled. A separate group of raw methods works on one long-lived connection that openRaw opens
 * and rawClose closes.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileAccess
{
  /**
   * Short-lived connection, replaced by open and set to null by closeConnection.
   */
  private FileConnection connection;
  private String path;
  /**
   * Used only by the raw methods, and only after openRaw has set it.
   */
  private FileConnection openConnection;

  public FileAccess()
  {
    this.path = "";
  }

  public final void setPath(String path)
  {
    if (App.encodePaths) {
      this.path = App.encodePath(path);
    }
    else
      this.path = path;
  }

  /**
   * Decodes the stored form, so this returns what was passed to setPath.
   */
  public final String getPath()
  {
    if (App.encodePaths)
    {
      return App.decodePath(this.path);
    }
    return this.path;
  }

  /**
   * Any error is swallowed, including when no connection is open.
   */
  public final void closeConnection()
  {
    try
    {
      this.connection.close(); } catch (Throwable e) {  }

    this.connection = null;
  }

  /**
   * Closes the previous connection first, so only one short-lived connection exists at a time. On
   * failure connection is null; callers either check for that or let the resulting exception fall
   * into their own catch.
   */
  private void open(int mode)
  {
    closeConnection();
    try {
      this.connection = ((FileConnection)Connector.open(new StringBuffer().append("file:///").append(this.path).toString(), mode));
    }
    catch (Throwable e) {
      this.connection = null;
    }
  }

  /**
   * -1 when the path cannot be opened.
   */
  public final long getAvailableSize()
  {
    long size = -1L;
    open(Connector.READ);
    if (this.connection != null) {
      size = this.connection.availableSize();

      closeConnection();
    }
    return size;
  }

  public final boolean canRead()
  {
    boolean readable = false;
    open(Connector.READ);
    if (this.connection != null) {
      readable = this.connection.canRead();

      closeConnection();
    }
    return readable;
  }

  /**
   * Opened read-only, which is enough to query the attribute.
   */
  public final boolean canWrite()
  {
    boolean writable = false;
    open(Connector.READ);
    if (this.connection != null) {
      writable = this.connection.canWrite();

      closeConnection();
    }
    return writable;
  }

  /**
   * False when opening fails or create throws, which JSR-75 does for a file that already exists.
   */
  public final boolean createFile()
  {
    boolean created = false;
    open(Connector.WRITE);
    try {
      this.connection.create();
      created = true;
    } catch (Throwable e) {
    }
    closeConnection();
    return created;
  }

  /**
   * When App.isFilePath rejects the path, the whole tree is removed through deleteRecursive.
   * Otherwise the path is deleted directly after a cancel check.
   */
  public final boolean deleteFile(boolean showProgress)
  {
    try
    {
      // Directory status comes from the path's form, not from the file system. showProgress only
      // affects the single-file branch; recursive deletion always reports progress.
      if (isDirectory()) {
        return deleteRecursive(this.path);
      }
      if (showProgress) {
        App.fileTask.progress.update(App.text(15), this.path);
        if (App.fileTask.cancelled)
          return false;
      }
      open(Connector.WRITE);
      this.connection.delete();
    } catch (Throwable e) {
      return false;
    } finally {
      closeConnection();
    }

    return true;
  }

  /**
   * Hidden entries are listed as well, and children are used as full paths, as built by
   * App.toPathArray with dirPath. Cancellation is checked before and after each child and returns
   * false, leaving the deletion partial. The directory itself is deleted last, after its contents.
   */
  private boolean deleteRecursive(String dirPath) {
    try {
      App.fileTask.progress.update(App.text(15), dirPath);
      if (App.fileTask.cancelled) {
        return false;
      }
      FileConnection dir = (FileConnection)Connector.open(new StringBuffer().append("file:///").append(dirPath).toString());
      String[] children = App.toPathArray(dir.list("*", true), dirPath);
      dir.close();
      for (int i = 0; (i < children.length) && (!App.fileTask.cancelled); i++) {
        App.fileTask.progress.update(App.text(15), children[i]);
        if (App.fileTask.cancelled) break;
        FileConnection child = (FileConnection)Connector.open(new StringBuffer().append("file:///").append(children[i]).toString());
        if (!App.isFilePath(new StringBuffer().append("file:///").append(children[i]).toString()))
        {
          child.close();
          if (!deleteRecursive(children[i])) return false;
        }
        else {
          try {
            child.delete();
          } finally {
            child.close();
          }
        }
      }
      App.fileTask.progress.update(App.text(15), dirPath);
      if (App.fileTask.cancelled) return false;
      deletePath(dirPath); } catch (Exception e) { return false; }

    return true;
  }

  /**
   * includeSubdirs is passed straight to JSR-75. -1 on any failure.
   */
  public final long getDirectorySize(boolean includeSubdirs)
  {
    long size = -1L;
    open(Connector.READ);
    try {
      size = this.connection.directorySize(includeSubdirs);
    } catch (Throwable e) {
    }
    closeConnection();
    return size;
  }

  public final boolean pathExists() {
    boolean exists = false;
    open(Connector.READ);
    if (this.connection != null) {
      exists = this.connection.exists();
      closeConnection();
    }
    return exists;
  }

  /**
   * -1 on any failure.
   */
  public final long getFileSize()
  {
    long size = -1L;
    open(Connector.READ);
    try {
      size = this.connection.fileSize();
    } catch (Throwable e) {
    }
    closeConnection();
    return size;
  }

  /**
   * Decided only by App.isFilePath on the stored path; nothing on disk is queried.
   */
  private boolean isDirectory() {
    if (!App.isFilePath(this.path)) {
      return true;
    }
    return false;
  }

  public final boolean isHidden() {
    boolean hidden = false;
    open(Connector.READ);
    if (this.connection != null) {
      hidden = this.connection.isHidden();

      closeConnection();
    }
    return hidden;
  }

  public final long getLastModified()
  {
    long modified = -1L;
    open(Connector.READ);
    if (this.connection != null) {
      modified = this.connection.lastModified();

      closeConnection();
    }
    return modified;
  }

  /**
   * Hidden files are included when App.showHidden is set. Any failure gives an empty array.
   */
  public final String[] listFiles()
  {
    String[] names = null;
    open(Connector.READ);
    try {
      names = App.toPathArray(this.connection.list("*", App.showHidden), "");
    } catch (Exception e) {
      names = new String[0];
    }
    closeConnection();
    return names;
  }

  public final String[] listRoots()
  {
    // Platform 2 gets a fixed list of four roots instead of querying the registry.
    if (App.platform == 2) {
      String[] roots = new String[4];
      roots[0] = "0:/";
      roots[1] = "1:/";
      roots[2] = "2:/";
      roots[3] = "4:/";

      return roots;
    }
    Vector all = new Vector();
    Enumeration registered = FileSystemRegistry.listRoots();
    while (registered.hasMoreElements()) {
      all.addElement(registered.nextElement());
    }
    String[] roots = new String[all.size()];
    // On platform 0 without showHidden, only roots shorter than 6 characters are kept: "C:/" (3)
    // stays, "system/" (7) is dropped. The array is trimmed when anything was dropped.
    if ((App.platform == 0) && (!App.showHidden))
    {
      int kept = 0;
      for (int j = 0; j < all.size(); j++) {
        String root = (String)all.elementAt(j);
        if ((root != null) && (root.length() < 6))
        {
          roots[(kept++)] = root;
        }
      }
      if (kept < all.size())
      {
        String[] trimmed = new String[kept];
        System.arraycopy(roots, 0, trimmed, 0, kept);
        roots = trimmed;
      }
    }
    else {
      all.copyInto(roots);
    }
    return roots;
  }

  public final boolean makeDirectory() {
    boolean made = false;
    open(Connector.WRITE);
    try {
      this.connection.mkdir();
      made = true;
    } catch (Throwable e) {
    }
    closeConnection();
    return made;
  }

  // Reads a 24-bit little-endian value starting four bytes before the end of the file.
  public final long readTrailer() {
    long trailer = 0L;
    InputStream in = null;
    try {
      open(Connector.READ);
      long size = this.connection.fileSize();
      in = this.connection.openInputStream();
      in.skip(size - 4L);
      // The fourth byte from the end is not read. Last bytes 0x10, 0x27, 0x00 give 16 + (39 << 8)
      // = 10000.
      trailer = in.read() + (in.read() << 8) + (in.read() << 16);
      in.close();
      closeConnection(); } catch (Throwable e) { trailer = -1L; }
    // Repeated here so the stream and connection are released even after an exception.
    App.close(in);
    closeConnection();
    return trailer;
  }

  /**
   * The new name is encoded like other paths. path is not updated, so later calls still refer to
   * the old name.
   */
  public final boolean rename(String newName) {
    boolean renamed = false;
    open(Connector.WRITE);
    try {
      if (App.encodePaths) newName = App.encodePath(newName);
      this.connection.rename(newName);
      renamed = true;
    } catch (Throwable e) {
    }
    closeConnection();
    return renamed;
  }

  /**
   * A file shorter than its reported size gives null. The size is cast to int.
   */
  public final byte[] readBytes() {
    byte[] data = null;
    open(Connector.READ);
    try {
      long size = this.connection.fileSize();
      InputStream in = this.connection.openInputStream();
      // The whole file is loaded into memory. A failure to open also ends in null.
      data = new byte[(int)size];
      new java.io.DataInputStream(in).readFully(data);
      in.close(); } catch (Throwable e) { data = null; }

    closeConnection();
    return data;
  }

  public final boolean writeBytes(byte[] data)
  {
    return writeBytesRange(data, 0, data.length);
  }

  /**
   * An existing file is deleted and created again rather than overwritten, so none of its old
   * content survives. READ_WRITE is needed for both the exists check and create.
   */
  public final boolean writeBytesRange(byte[] data, int offset, int length) {
    boolean written = false;
    open(Connector.READ_WRITE);
    try {
      if (this.connection.exists()) {
        this.connection.delete();
      }
      this.connection.create();
      OutputStream out = this.connection.openOutputStream();
      out.write(data, offset, length);
      out.flush();
      out.close();
      written = true;
    } catch (Throwable e) {
    }
    closeConnection();
    return written;
  }

  /**
   * Attribute changes silently do nothing on failure.
   */
  public final void setHidden(boolean hidden) {
    open(Connector.WRITE);
    try {
      this.connection.setHidden(hidden);
    } catch (Throwable e) {
    }
    closeConnection();
  }

  public final void setReadable(boolean readable) {
    open(Connector.WRITE);
    try {
      this.connection.setReadable(readable);
    } catch (Exception e) {
    }
    closeConnection();
  }

  public final void setWritable(boolean writable) {
    open(Connector.WRITE);
    try {
      this.connection.setWritable(writable);
    } catch (Throwable e) {
    }
    closeConnection();
  }

  /**
   * -1 when the path cannot be opened.
   */
  public final long getTotalSize()
  {
    long size = -1L;
    open(Connector.READ);
    if (this.connection != null) {
      size = this.connection.totalSize();

      closeConnection();
    }
    return size;
  }

  // Returns 1 on success, 0 on failure, 3 when cancelled, or the overwrite decision otherwise.
  private int copyRecursive(String from, String to, boolean move)
  {
    FileConnection target = null;
    FileConnection source;
    try {
      App.fileTask.progress.update(App.text(move ? 184 : 173), from);
      if (App.fileTask.cancelled) return 3;

      source = (FileConnection)Connector.open(new StringBuffer().append("file:///").append(from).toString(), Connector.READ);
      if (!source.exists()) {
        throw new Exception();
      }

      // A source that App.isFilePath rejects is handled as a directory. A destination that
      // passes isFilePath and already exists is put to confirmOverwrite first, and any answer but
      // 1 is passed back unchanged.
      if (!App.isFilePath(from))
      {
        // An existing destination that passes isFilePath is deleted after an answer of 1, and the
        // directory is then made with mkdir.
        target = (FileConnection)Connector.open(new StringBuffer().append("file:///").append(to).toString());
        if ((target.exists()) && (App.isFilePath(to)))
        {
          int answer = App.confirmOverwrite(from, source.fileSize(), to, target.fileSize());
          if (answer != 1) {
            closeQuietly(target);
            closeQuietly(source);
            return answer;
          }

          target.delete();
        }
        if (!target.exists())
          try {
            target.mkdir();
          }
          catch (IOException e)
          {
          }
        closeQuietly(target);
        closeQuietly(source);
        int result = 0;
        try {
          FileConnection sourceDir = (FileConnection)Connector.open(new StringBuffer().append("file:///").append(from).toString(), Connector.READ);

          // Child names come back without a prefix and are appended directly to from and to. So
          // directory paths need a trailing separator, which JSR-75 includes in listed directory
          // names.
          String[] children = App.toPathArray(sourceDir.list("*", true), "");

          sourceDir.close();
          result = 1;
          // The loop continues while results are 1 or 2 and not cancelled. The returned result is
          // the last child's, and an empty directory gives 1.
          for (int k = 0; (k < children.length) && ((result == 1) || (result == 2)) && (!App.fileTask.cancelled); k++) {
            if (move) {
              result = copyRecursive(new StringBuffer().append(from).append(children[k]).toString(), new StringBuffer().append(to).append(children[k]).toString(), true);
              if (result == 1)
                deletePath(new StringBuffer().append(from).append(children[k]).toString());
            }
            else {
              result = copyRecursive(new StringBuffer().append(from).append(children[k]).toString(), new StringBuffer().append(to).append(children[k]).toString(), false); } } } catch (Exception e) {
        }
        // In a move, each child was deleted after a result of 1; the now-emptied source directory
        // is removed here.
        if (move) deletePath(from);

        return result;
      }
    }
    catch (Exception e)
    {
      return 0;
    }
    int result;
    InputStream in = null;
    OutputStream out = null;
    try {
      target = (FileConnection)Connector.open(new StringBuffer().append("file:///").append(to).toString());
      // An existing file is truncated to zero after an answer of 1 instead of being recreated. The
      // early return still runs the finally block.
      if ((target.exists()) && (App.isFilePath(to)))
      {
        result = App.confirmOverwrite(from, source.fileSize(), to, target.fileSize());
        if (result != 1) {
          return result;
        }
        target.truncate(0L);
      }
      else
      {
        target.create();
      }
      in = source.openInputStream();
      out = target.openOutputStream();
      // The byte count is the source size cast to int.
      App.copyStream(in, out, (int)source.fileSize());
      out.close();
      in.close();
      // a copy cut by the user's cancel is no success (3)
      result = App.fileTask.cancelled ? 3 : 1;
    } catch (Exception e) {
      return 0;
    } finally {
      App.close(out);
      App.close(in);
      closeQuietly(target);
      closeQuietly(source);
    }
    // The source is deleted only after a successful copy.
    if (move && result == 1) deletePath(from);
    return result;
  }

  /**
   * The path is used as given, without App.encodePath, and the connection is always closed.
   */
  public final boolean deletePath(String filePath) {
    FileConnection conn = null;
    try {
      conn = (FileConnection)Connector.open(new StringBuffer().append("file:///").append(filePath).toString());

      conn.delete();
    } catch (Exception e) {
      return false;
    }
    finally
    {
      closeQuietly(conn);
    }
    return true;
  }

  /**
   * Both paths are encoded once here, and the recursion then works only on encoded paths.
   */
  public final int copy(String from, String to, boolean move)
  {
    if (App.encodePaths) {
      from = App.encodePath(from);
      to = App.encodePath(to);
    }

    return copyRecursive(from, to, move);
  }

  /**
   * The connection stays open for the returned stream. The caller closes the stream and then calls
   * closeConnection, as readRecord does. Returns null on failure.
   */
  public final InputStream openInputStream() {
    open(Connector.READ);
    try {
      return this.connection.openInputStream(); } catch (Throwable e) {
    }
    return null;
  }

  /**
   * Writing starts at the given byte offset. The connection stays open until the next open or
   * closeConnection.
   */
  public final OutputStream openOutputStream(long offset)
  {
    OutputStream out;
    try
    {
      open(Connector.WRITE);
      out = this.connection.openOutputStream(offset);
    } catch (Exception e) {
      out=null; }
    return out;
  }

  /**
   * readTrailer opens and closes its own connection before this one opens. Its value, cast to int,
   * is passed to WindowedInputStream along with the stream.
   */
  public final InputStream openSizedInputStream()
  {
    InputStream in;
    try
    {
      long trailer = readTrailer();
      open(Connector.READ);
      in = new WindowedInputStream(this.connection.openInputStream(), (int)trailer);
    } catch (Throwable e) {
      in=null; }
    return in;
  }

  /**
   * A null connection is ignored, because the resulting exception is caught.
   */
  private static void closeQuietly(FileConnection conn) {
    try {
      conn.close(); } catch (Exception e) {
    }
  }

  public final boolean openRaw(String url) throws IOException {
    if (App.encodePaths) url = App.encodePath(url);
    this.openConnection = ((FileConnection)Connector.open(url, Connector.READ_WRITE));
    if (this.openConnection != null) {
      return true;
    }
    return false;
  }

  /**
   * The raw methods require openRaw first and pass IOException on to the caller.
   */
  public final boolean rawExists() throws IOException {
    return this.openConnection.exists();
  }

  public final void rawDelete() throws IOException {
    this.openConnection.delete();
  }

  public final void rawCreate() throws IOException {
    this.openConnection.create();
  }
  public final long rawFileSize() throws IOException {
    return this.openConnection.fileSize();
  }

  public final long rawAvailableSize() {
    return this.openConnection.availableSize();
  }

  public final OutputStream rawOpenOutputStream(long offset) throws IOException {
    return this.openConnection.openOutputStream(offset);
  }

  public final void rawClose() throws IOException {
    this.openConnection.close();
  }
}
