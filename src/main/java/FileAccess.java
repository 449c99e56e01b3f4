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
  private FileConnection connection;
  private String path;
  private FileConnection openConnection;

  public FileAccess()
  {
    this.path = "";
  }

  public final void setPath(String path)
  {
    // When App.encodePaths is set, the path is stored encoded and every URL built from it uses the
    // encoded form; getPath decodes it back.
    if (App.encodePaths) {
      this.path = App.encodePath(path);
    }
    else
      this.path = path;
  }

  public final String getPath()
  {
    if (App.encodePaths)
    {
      return App.decodePath(this.path);
    }
    return this.path;
  }

  /**
   * Can be called when no connection is open: the null dereference is swallowed along with any
   * close error.
   */
  public final void closeConnection()
  {
    try
    {
      this.connection.close(); } catch (Throwable localThrowable) {  }

    this.connection = null;
  }

  /**
   * Mode is a Connector constant (1 read, 2 write, 3 read-write). Any earlier connection is closed
   * first, so only one is held at a time. On failure the field is left null, and callers that skip
   * the null check rely on their catch block.
   */
  private void open(int paramInt)
  {
    closeConnection();
    try {
      this.connection = ((FileConnection)Connector.open(new StringBuffer().append("file:///").append(this.path).toString(), paramInt));
    }
    catch (Throwable localThrowable) {
      this.connection = null;
    }
  }

  /**
   * Getters here return -1 or false when the path cannot be opened.
   */
  public final long getAvailableSize()
  {
    long l = -1L;
    open(1);
    if (this.connection != null) {
      l = this.connection.availableSize();

      closeConnection();
    }
    return l;
  }

  public final boolean canRead()
  {
    boolean bool = false;
    open(1);
    if (this.connection != null) {
      bool = this.connection.canRead();

      closeConnection();
    }
    return bool;
  }

  public final boolean canWrite()
  {
    boolean bool = false;
    open(1);
    if (this.connection != null) {
      bool = this.connection.canWrite();

      closeConnection();
    }
    return bool;
  }

  /**
   * Returns false when the open fails or the file already exists.
   */
  public final boolean createFile()
  {
    boolean bool = false;
    open(2);
    try {
      this.connection.create();
      bool = true;
    } catch (Throwable localThrowable) {
    }
    closeConnection();
    return bool;
  }

  /**
   * When App.isFilePath rejects the path, the whole tree is removed through deleteRecursive.
   * Otherwise the path is deleted directly after a cancel check.
   */
  public final boolean deleteFile(boolean paramBoolean)
  {
    try
    {
      if (isFile()) {
        return deleteRecursive(this.path);
      }
      if (paramBoolean) {
        App.fileTask.progress.update(App.text(15), this.path);
        if (App.fileTask.cancelled)
          return false;
      }
      open(2);
      this.connection.delete();
    } catch (Throwable localThrowable) {
      return false;
    } finally {
      closeConnection();
    }

    return true;
  }

  /**
   * Children are deleted before the path itself because a FileConnection directory must be empty
   * to be deleted. Hidden entries are listed too so they cannot keep it non-empty. Cancellation is
   * checked before each child and before the final delete; any exception returns false.
   */
  private boolean deleteRecursive(String paramString) {
    try {
      App.fileTask.progress.update(App.text(15), paramString);
      if (App.fileTask.cancelled) {
        return false;
      }
      FileConnection localFileConnection = (FileConnection)Connector.open(new StringBuffer().append("file:///").append(paramString).toString());
      String[] arrayOfString = App.toPathArray(localFileConnection.list("*", true), paramString);
      localFileConnection.close();
      for (int i = 0; (i < arrayOfString.length) && (!App.fileTask.cancelled); i++) {
        App.fileTask.progress.update(App.text(15), arrayOfString[i]);
        if (App.fileTask.cancelled) break;
        FileConnection localFileConnection1 = (FileConnection)Connector.open(new StringBuffer().append("file:///").append(arrayOfString[i]).toString());
        if (!App.isFilePath(new StringBuffer().append("file:///").append(arrayOfString[i]).toString()))
        {
          localFileConnection1.close();
          if (!deleteRecursive(arrayOfString[i])) return false;
        }
        else {
          try {
            localFileConnection1.delete();
          } finally {
            localFileConnection1.close();
          }
        }
      }
      App.fileTask.progress.update(App.text(15), paramString);
      if (App.fileTask.cancelled) return false;
      deletePath(paramString); } catch (Exception localException) { return false; }

    return true;
  }

  /**
   * Passing true counts the contents of subdirectories as well.
   */
  public final long getDirectorySize(boolean paramBoolean)
  {
    long l = -1L;
    open(1);
    try {
      l = this.connection.directorySize(paramBoolean);
    } catch (Throwable localThrowable) {
    }
    closeConnection();
    return l;
  }

  public final boolean exists2() {
    boolean bool = false;
    open(1);
    if (this.connection != null) {
      bool = this.connection.exists();
      closeConnection();
    }
    return bool;
  }

  public final long getFileSize()
  {
    long l = -1L;
    open(1);
    try {
      l = this.connection.fileSize();
    } catch (Throwable localThrowable) {
    }
    closeConnection();
    return l;
  }

  private boolean isFile() {
    if (!App.isFilePath(this.path)) {
      return true;
    }
    return false;
  }

  public final boolean isHidden() {
    boolean bool = false;
    open(1);
    if (this.connection != null) {
      bool = this.connection.isHidden();

      closeConnection();
    }
    return bool;
  }

  public final long getLastModified()
  {
    long l = -1L;
    open(1);
    if (this.connection != null) {
      l = this.connection.lastModified();

      closeConnection();
    }
    return l;
  }

  /**
   * Entries are prefixed with "", so names stay relative to this path. A failed listing gives an
   * empty array, never null.
   */
  public final String[] listFiles()
  {
    String[] arrayOfString = null;
    open(1);
    try {
      arrayOfString = App.toPathArray(this.connection.list("*", App.showHidden), "");
    } catch (Exception localException) {
      arrayOfString = new String[0];
    }
    closeConnection();
    return arrayOfString;
  }

  public final String[] listRoots()
  {
    // These four roots are returned as they are, without asking FileSystemRegistry.
    if (App.platform == 2) {
      String[] arrayOfString = new String[4];
      arrayOfString[0] = "0:/";
      arrayOfString[1] = "1:/";
      arrayOfString[2] = "2:/";
      arrayOfString[3] = "4:/";

      return arrayOfString;
    }
    Vector localVector = new Vector();
    Enumeration localEnumeration = FileSystemRegistry.listRoots();
    while (localEnumeration.hasMoreElements()) {
      localVector.addElement(localEnumeration.nextElement());
    }
    String[] arrayOfString = new String[localVector.size()];
    // Only roots shorter than six characters are kept, and the array is trimmed to the kept count.
    // For example, a three-character root such as "C:/" stays.
    if ((App.platform == 0) && (!App.showHidden))
    {
      int i = 0;
      for (int j = 0; j < localVector.size(); j++) {
        String str = (String)localVector.elementAt(j);
        if ((str != null) && (str.length() < 6))
        {
          arrayOfString[(i++)] = str;
        }
      }
      if (i < localVector.size())
      {
        String[] arrayOfString1 = new String[i];
        System.arraycopy(arrayOfString, 0, arrayOfString1, 0, i);
        arrayOfString = arrayOfString1;
      }
    }
    else {
      localVector.copyInto(arrayOfString);
    }
    return arrayOfString;
  }

  public final boolean makeDirectory() {
    boolean bool = false;
    open(2);
    try {
      this.connection.mkdir();
      bool = true;
    } catch (Throwable localThrowable) {
    }
    closeConnection();
    return bool;
  }

  // Reads a 24-bit little-endian value starting four bytes before the end of the file.
  public final long readTrailer() {
    long l1 = 0L;
    InputStream localInputStream = null;
    try {
      open(1);
      long l2 = this.connection.fileSize();
      localInputStream = this.connection.openInputStream();
      // Three bytes are read after the skip. Bytes 0x10, 0x27, 0x00 give 0x002710 = 10000. Any
      // exception returns -1.
      localInputStream.skip(l2 - 4L);
      l1 = localInputStream.read() + (localInputStream.read() << 8) + (localInputStream.read() << 16);
      localInputStream.close();
      closeConnection(); } catch (Throwable localThrowable) { l1 = -1L; }
    App.close(localInputStream);
    closeConnection();
    return l1;
  }

  public final boolean rename(String paramString) {
    boolean bool = false;
    open(2);
    try {
      if (App.encodePaths) paramString = App.encodePath(paramString);
      this.connection.rename(paramString);
      bool = true;
    } catch (Throwable localThrowable) {
    }
    closeConnection();
    return bool;
  }

  /**
   * A file shorter than its reported size gives null. The size is cast to int.
   */
  public final byte[] readBytes() {
    byte[] arrayOfByte = null;
    open(1);
    try {
      long l1 = this.connection.fileSize();
      InputStream localInputStream = this.connection.openInputStream();
      arrayOfByte = new byte[(int)l1];
      new java.io.DataInputStream(localInputStream).readFully(arrayOfByte);
      localInputStream.close(); } catch (Throwable localThrowable) { arrayOfByte = null; }

    closeConnection();
    return arrayOfByte;
  }

  public final boolean writeBytes(byte[] paramArrayOfByte)
  {
    return writeBytesRange(paramArrayOfByte, 0, paramArrayOfByte.length);
  }

  /**
   * An existing file is deleted and created again so no bytes from a longer old file remain past
   * the new end. Read-write mode is used because exists() and create() run on the same connection.
   */
  public final boolean writeBytesRange(byte[] paramArrayOfByte, int paramInt1, int paramInt2) {
    boolean bool = false;
    open(3);
    try {
      if (this.connection.exists()) {
        this.connection.delete();
      }
      this.connection.create();
      OutputStream localOutputStream = this.connection.openOutputStream();
      localOutputStream.write(paramArrayOfByte, paramInt1, paramInt2);
      localOutputStream.flush();
      localOutputStream.close();
      bool = true;
    } catch (Throwable localThrowable) {
    }
    closeConnection();
    return bool;
  }

  public final void setHidden(boolean paramBoolean) {
    open(2);
    try {
      this.connection.setHidden(paramBoolean);
    } catch (Throwable localThrowable) {
    }
    closeConnection();
  }

  public final void setReadable(boolean paramBoolean) {
    open(2);
    try {
      this.connection.setReadable(paramBoolean);
    } catch (Exception localException) {
    }
    closeConnection();
  }

  public final void setWritable(boolean paramBoolean) {
    open(2);
    try {
      this.connection.setWritable(paramBoolean);
    } catch (Throwable localThrowable) {
    }
    closeConnection();
  }

  public final long getTotalSize()
  {
    long l = -1L;
    open(1);
    if (this.connection != null) {
      l = this.connection.totalSize();

      closeConnection();
    }
    return l;
  }

  // Returns 1 on success, 0 on failure, 3 when cancelled, or the overwrite decision otherwise.
  private int copyRecursive(String paramString1, String paramString2, boolean paramBoolean)
  {
    FileConnection localFileConnection2 = null;
    FileConnection localFileConnection1;
    try {
      App.fileTask.progress.update(App.text(paramBoolean ? 184 : 173), paramString1);
      if (App.fileTask.cancelled) return 3;

      localFileConnection1 = (FileConnection)Connector.open(new StringBuffer().append("file:///").append(paramString1).toString(), 1);
      if (!localFileConnection1.exists()) {
        throw new Exception();
      }

      // A source that App.isFilePath rejects is handled as a directory. A destination that
      // passes isFilePath and already exists is put to confirmOverwrite first, and any answer but
      // 1 is passed back unchanged.
      if (!App.isFilePath(paramString1))
      {
        localFileConnection2 = (FileConnection)Connector.open(new StringBuffer().append("file:///").append(paramString2).toString());
        if ((localFileConnection2.exists()) && (App.isFilePath(paramString2)))
        {
          int m = App.confirmOverwrite(paramString1, localFileConnection1.fileSize(), paramString2, localFileConnection2.fileSize());
          if (m != 1) {
            int i = m;
            closeQuietly(localFileConnection2);
            closeQuietly(localFileConnection1);
            return i;
          }

          localFileConnection2.delete();
        }
        if (!localFileConnection2.exists())
          try {
            localFileConnection2.mkdir();
          }
          catch (IOException localIOException)
          {
          }
        closeQuietly(localFileConnection2);
        closeQuietly(localFileConnection1);
        int j = 0;
        try {
          FileConnection localFileConnection3 = (FileConnection)Connector.open(new StringBuffer().append("file:///").append(paramString1).toString(), 1);

          // Child names are relative (prefix ""), so they are appended to both the source and the
          // destination path.
          String[] arrayOfString = App.toPathArray(localFileConnection3.list("*", true), "");

          localFileConnection3.close();
          j = 1;
          for (int k = 0; (k < arrayOfString.length) && ((j == 1) || (j == 2)) && (!App.fileTask.cancelled); k++) {
            if (paramBoolean) {
              j = copyRecursive(new StringBuffer().append(paramString1).append(arrayOfString[k]).toString(), new StringBuffer().append(paramString2).append(arrayOfString[k]).toString(), true);
              if (j == 1)
                deletePath(new StringBuffer().append(paramString1).append(arrayOfString[k]).toString());
            }
            else {
              j = copyRecursive(new StringBuffer().append(paramString1).append(arrayOfString[k]).toString(), new StringBuffer().append(paramString2).append(arrayOfString[k]).toString(), false); } } } catch (Exception localException1) {
        }
        if (paramBoolean) deletePath(paramString1);

        return j;
      }
    }
    catch (Exception localException2)
    {
      return 0;
    }
    int m;
    InputStream localInputStream = null;
    OutputStream localOutputStream = null;
    try {
      localFileConnection2 = (FileConnection)Connector.open(new StringBuffer().append("file:///").append(paramString2).toString());
      if ((localFileConnection2.exists()) && (App.isFilePath(paramString2)))
      {
        m = App.confirmOverwrite(paramString1, localFileConnection1.fileSize(), paramString2, localFileConnection2.fileSize());
        if (m != 1) {
          return m;
        }
        // An overwritten file is truncated rather than recreated, so the existing entry is reused.
        localFileConnection2.truncate(0L);
      }
      else
      {
        localFileConnection2.create();
      }
      localInputStream = localFileConnection1.openInputStream();
      localOutputStream = localFileConnection2.openOutputStream();
      // The byte count comes from the source size cast to int.
      App.copyStream(localInputStream, localOutputStream, (int)localFileConnection1.fileSize());
      localOutputStream.close();
      localInputStream.close();
      // a copy cut by the user's cancel is no success (3)
      m = App.fileTask.cancelled ? 3 : 1;
    } catch (Exception localException3) {
      return 0;
    } finally {
      App.close(localOutputStream);
      App.close(localInputStream);
      closeQuietly(localFileConnection2);
      closeQuietly(localFileConnection1);
    }
    // The source is deleted only after a successful copy.
    if (paramBoolean && m == 1) deletePath(paramString1);
    return m;
  }

  public final boolean deletePath(String paramString) {
    FileConnection localFileConnection = null;
    try {
      localFileConnection = (FileConnection)Connector.open(new StringBuffer().append("file:///").append(paramString).toString());

      localFileConnection.delete();
    } catch (Exception localException1) {
      return false;
    }
    finally
    {
      closeQuietly(localFileConnection);
    }
    return true;
  }

  /**
   * Both paths are encoded the same way setPath encodes its argument.
   */
  public final int copy(String paramString1, String paramString2, boolean paramBoolean)
  {
    if (App.encodePaths) {
      paramString1 = App.encodePath(paramString1);
      paramString2 = App.encodePath(paramString2);
    }

    return copyRecursive(paramString1, paramString2, paramBoolean);
  }

  /**
   * The connection stays open in this object until the next call that opens one, or until
   * closeConnection.
   */
  public final InputStream openInputStream() {
    open(1);
    try {
      return this.connection.openInputStream(); } catch (Throwable localThrowable) {
    }
    return null;
  }

  public final OutputStream openOutputStream(long paramLong)
  {
    OutputStream localOutputStream;
    try
    {
      open(2);
      localOutputStream = this.connection.openOutputStream(paramLong);
    } catch (Exception localException) {
      localOutputStream=null; }
    return localOutputStream;
  }

  /**
   * readTrailer closes its connection, so the file is opened again. The stream is limited to the
   * trailer value, which is -1 when the trailer could not be read.
   */
  public final InputStream openSizedInputStream()
  {
    InputStream localInputStream;
    try
    {
      long l = readTrailer();
      open(1);
      localInputStream = new WindowedInputStream(this.connection.openInputStream(), (int)l);
    } catch (Throwable localThrowable) {
      localInputStream=null; }
    return localInputStream;
  }

  private static void closeQuietly(FileConnection paramFileConnection) {
    try {
      paramFileConnection.close(); } catch (Exception localException) {
    }
  }

  public final boolean openRaw(String paramString) throws IOException {
    if (App.encodePaths) paramString = App.encodePath(paramString);
    this.openConnection = ((FileConnection)Connector.open(paramString, 3));
    if (this.openConnection != null) {
      return true;
    }
    return false;
  }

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

  public final OutputStream rawOpenOutputStream(long paramLong) throws IOException {
    return this.openConnection.openOutputStream(paramLong);
  }

  public final void rawClose() throws IOException {
    this.openConnection.close();
  }
}
