import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Each entries element is {file name, full URL, original URL, Long last-use millis}; only entries
 * is saved to dcache4.url. Each index element is {file name, items, segments, int[4]} and lives in
 * memory only, capped at App.maxIndexEntries, with the oldest insertion dropped first.
 */
public final class DiskCache
  implements Runnable
{
  public static String prefix = "";

  public static int maxSizeKb = 100;

  private FileAccess file1;

  public Vector entries;

  private Vector index;

  public boolean dirty;

  public int counter;

  public static int pendingAction;

  private int state = 1;

  /**
   * Initialisation runs later in run(); entries and index stay null until then.
   */
  public DiskCache()
  {
    App.startThread(this);
  }

  /**
   * Index file layout: an int count, then per entry three UTF strings and a long. An empty or
   * unreadable file throws and leaves entries with whatever was read before the failure.
   */
  private synchronized void loadIndex() {
    try {
      this.file1.setPath(new StringBuffer().append(prefix).append("dcache4.url").toString());
      byte[] arrayOfByte = this.file1.readBytes();

      ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
      DataInputStream localDataInputStream = new DataInputStream(localByteArrayInputStream);
      int i = localDataInputStream.readInt();
      for (int j = 0; j < i; j++) {
        Object[] arrayOfObject = new Object[4];
        arrayOfObject[0] = localDataInputStream.readUTF();
        arrayOfObject[1] = localDataInputStream.readUTF();
        arrayOfObject[2] = localDataInputStream.readUTF();
        arrayOfObject[3] = new Long(localDataInputStream.readLong());

        this.entries.addElement(arrayOfObject);
      }

      localDataInputStream.close();
      localByteArrayInputStream.close();

    } catch (Throwable localThrowable) {
    }
  }

  public final synchronized boolean saveIndex() {
    try {
      this.file1.setPath(new StringBuffer().append(prefix).append("dcache4.url").toString());

      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
      int i = this.entries.size();
      localDataOutputStream.writeInt(i);
      for (int j = 0; j < i; j++) {
        Object[] arrayOfObject = (Object[])this.entries.elementAt(j);
        localDataOutputStream.writeUTF(App.nonNull((String)arrayOfObject[0]));
        localDataOutputStream.writeUTF(App.nonNull((String)arrayOfObject[1]));
        localDataOutputStream.writeUTF(App.nonNull((String)arrayOfObject[2]));
        localDataOutputStream.writeLong(((Long)arrayOfObject[3]).longValue());
      }
      this.file1.writeBytes(localByteArrayOutputStream.toByteArray());
      localDataOutputStream.close();
      localByteArrayOutputStream.close();

      this.dirty = false;
      return true;
    } catch (Throwable localThrowable) {
    }
    return false;
  }

  /**
   * A matching name is replaced in place. Otherwise the list is trimmed below the cap and the
   * record is appended.
   */
  public final boolean putRecord(Page paramPage) {
    try {
      String str = findName(paramPage.getFullUrl(false), paramPage.getOriginalUrl());
      Object[] arrayOfObject = new Object[4];
      arrayOfObject[0] = str;
      arrayOfObject[1] = paramPage.entry;
      arrayOfObject[2] = paramPage.states;
      arrayOfObject[3] = new int[] { paramPage.cView.scrollY, paramPage.cView.scrollX, paramPage.cView.focusOffset, paramPage.cView.focusIndex };

      int i = -1;
      for (int j = 0; j < this.index.size(); j++) {
        Object[] arrayOfObject2 = (Object[])this.index.elementAt(j);
        if (arrayOfObject2[0].equals(str)) {
          i = j;
          this.index.setElementAt(arrayOfObject, i);
          break;
        }
      }

      while (i == -1 && this.index.size() >= App.maxIndexEntries) {
        this.index.removeElement(this.index.firstElement());
      }

      if (i == -1) this.index.addElement(arrayOfObject);

      return true; } catch (Exception localException) {
    }
    return false;
  }

  /**
   * After storing, the oldest entries are evicted while the folder exceeds maxSizeKb. The loop
   * stops when an eviction fails so it cannot spin. A failed size query gives -1 >> 10 = -1, so
   * nothing is evicted.
   */
  public final boolean storeRecord(Page paramPage)
  {
    boolean bool1 = false;
    try {
      String str1 = paramPage.getFullUrl(false);
      String str2 = paramPage.getOriginalUrl();
      String str3;
      if ((str3 = findName(str1, str2)) != null) {
        bool1 = writeRecord(paramPage, str3);
      } else {
        str3 = nextFreeName();

        if (writeRecord(paramPage, str3))
          bool1 = addEntry(str3, str1, str2);
      }
      while (getUsageKb() > maxSizeKb)
      {
        if (!evictOldest()) {
          break;
        }
      }
      return bool1; } catch (Exception localException) {
    }
    return false;
  }

  public final ItemData findRecord(String paramString1, String paramString2, boolean paramBoolean)
  {
    try
    {
      return readRecord(findEntry(paramString1, paramString2)); } catch (Exception localException) {
    }
    return null;
  }

  public final ItemData getRecord(int paramInt) {
    if ((paramInt >= 0) && (this.entries != null) && (paramInt < this.entries.size())) {
      Object[] arrayOfObject = (Object[])this.entries.elementAt(paramInt);
      return findRecord((String)arrayOfObject[1], (String)arrayOfObject[2], true);
    }

    return null;
  }

  public final boolean removeRecord(String paramString1, String paramString2, boolean paramBoolean) {
    boolean bool = false;
    Object[] arrayOfObject;
    if ((arrayOfObject = findEntry(paramString1, paramString2)) != null) {
      if ((paramBoolean) && (
        (this.entries.removeElement(arrayOfObject)) && (deleteFile((String)arrayOfObject[0]))))
      {
        bool = saveIndex();
      }

      for (int j = 0; j < this.index.size(); j++) {
        Object[] arrayOfObject2 = (Object[])this.index.elementAt(j);
        String str = (String)arrayOfObject2[0];
        if (str.equals(arrayOfObject[0])) {
          this.index.removeElementAt(j);
          bool = true;
        }
      }
    }
    return bool;
  }

  private boolean addEntry(String paramString1, String paramString2, String paramString3) {
    Object[] arrayOfObject = new Object[4];
    arrayOfObject[0] = paramString1;
    arrayOfObject[1] = paramString2;
    arrayOfObject[2] = paramString3;
    arrayOfObject[3] = new Long(System.currentTimeMillis());

    this.entries.addElement(arrayOfObject);

    return saveIndex();
  }

  // Finds the first cache file name of the form "opr" + four hex digits + ".omc" not yet in use.
  private String nextFreeName() {
    StringBuffer localStringBuffer = new StringBuffer();
    int i = 0;
    int j = 0;
    StringBuffer localStringBuffer2 = new StringBuffer();
    do {
      localStringBuffer2.setLength(0);
      localStringBuffer2.append("000").append(Integer.toHexString(j).toLowerCase());
      localStringBuffer2 = localStringBuffer2.delete(0, localStringBuffer2.length() - 4);
      localStringBuffer.setLength(0);
      localStringBuffer.append("opr").append(localStringBuffer2).append(".omc");
      i = findEntryByKey(localStringBuffer.toString()) != null ? 1 : 0;
    }
    while ((i != 0) && (++j < 65535));
    return localStringBuffer.toString();
  }

  /**
   * The file is rewritten only for direct pages or when it is missing; the in-memory index is
   * refreshed either way.
   */
  private synchronized boolean writeRecord(Page paramPage, String paramString) throws Exception {
    this.file1.setPath(new StringBuffer().append(prefix).append(paramString).toString());
    if ((paramPage.ready) || (!this.file1.exists2()))
    {
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);

      // Empty text falls back to items[1].
      if ((paramPage.text == null) || (paramPage.text.length() == 0)) paramPage.text = ((String)paramPage.entry[1]);

      char[] arrayOfChar = paramPage.text.toCharArray();
      // The first call with a null output only counts the encoded length, which is written as a
      // short before the bytes.
      int i = App.encodeChars(arrayOfChar, 0, arrayOfChar.length, null, 0, true);
      byte[] arrayOfByte = new byte[i];
      App.encodeChars(arrayOfChar, 0, arrayOfChar.length, arrayOfByte, 0, false);
      localDataOutputStream.writeShort(i);

      localDataOutputStream.write(arrayOfByte);
      // The literal "null" stands for a null value. readRecord maps it back, so a real value of
      // "null" also reads back as null.
      localDataOutputStream.writeUTF(paramPage.anchor != null ? paramPage.anchor : "null");
      localDataOutputStream.writeUTF(paramPage.referrer != null ? paramPage.referrer : "null");
      localDataOutputStream.writeInt(paramPage.buffer.size());
      localDataOutputStream.write(paramPage.buffer.toByteArray(), 0, paramPage.buffer.size());
      this.file1.writeBytes(localByteArrayOutputStream.toByteArray());
      localDataOutputStream.close();
      localByteArrayOutputStream.close();
    }

    Object[] arrayOfObject = new Object[4];
    arrayOfObject[0] = paramString;
    arrayOfObject[1] = paramPage.entry;
    arrayOfObject[2] = paramPage.states;
    arrayOfObject[3] = new int[] { paramPage.cView.scrollY, paramPage.cView.scrollX, paramPage.cView.focusOffset, paramPage.cView.focusIndex };

    for (int j = 0; j < this.index.size(); j++) {
      Object[] arrayOfObject1 = (Object[])this.index.elementAt(j);
      if (arrayOfObject1[0].equals(paramString)) {
        this.index.removeElementAt(j);
        break;
      }
    }

    while (this.index.size() >= App.maxIndexEntries) {
      this.index.removeElement(this.index.firstElement());
    }

    this.index.addElement(arrayOfObject);
    return true;
  }

  /**
   * Fields are read in the order writeRecord writes them. The int[] maps as [0] to flags, [2] to
   * length and [3] to offset; [1] is not read.
   */
  private synchronized ItemData readRecord(Object[] paramArrayOfObject) throws Exception {
    if (paramArrayOfObject == null) return null;

    String str = (String)paramArrayOfObject[0];
    ItemData localItemData = null;
    this.file1.setPath(new StringBuffer().append(prefix).append(str).toString());

    DataInputStream localDataInputStream = new DataInputStream(this.file1.openInputStream());
    try {
      localItemData = new ItemData();
      localItemData.label = str;
      int i = localDataInputStream.readUnsignedShort();
      byte[] arrayOfByte = new byte[i];
      localDataInputStream.readFully(arrayOfByte);
      char[] arrayOfChar = new char[i];
      int j = App.decodeChars(arrayOfByte, 0, arrayOfByte.length, arrayOfChar, 0);
      localItemData.name = new String(arrayOfChar, 0, j);
      localItemData.title = localDataInputStream.readUTF();
      if ("null".equals(localItemData.title)) localItemData.title = null;
      localItemData.description = localDataInputStream.readUTF();
      if ("null".equals(localItemData.description)) localItemData.description = null;
      int k = localDataInputStream.readInt();
      byte[] arrayOfByte2 = new byte[k];
      localDataInputStream.readFully(arrayOfByte2);
      localItemData.buffer.write(arrayOfByte2);
    } finally {
      localDataInputStream.close();
      this.file1.closeConnection();
    }

    int m = -1;
    int size = this.index.size();
    for (int i1 = 0; i1 < size; i1++) {
      Object[] arrayOfObject = (Object[])this.index.elementAt(i1);
      if (arrayOfObject[0].equals(str))
      {
        m = i1;
        localItemData.payload = ((Object[])arrayOfObject[1]);
        localItemData.segments = ((GameState[])arrayOfObject[2]);
        localItemData.flags = ((int[])arrayOfObject[3])[0];
        localItemData.length = ((int[])arrayOfObject[3])[2];
        localItemData.offset = ((int[])arrayOfObject[3])[3];
        break;
      }
    }
    // Without index metadata a nine-slot payload is built, holding the full URL at 0, the decoded
    // text at 1 and the original URL at 4.
    if (m == -1) {
      localItemData.payload = new Object[9];
      localItemData.payload[0] = paramArrayOfObject[1];
      localItemData.payload[1] = localItemData.name;
      localItemData.payload[4] = paramArrayOfObject[2];
    }

    return localItemData;
  }

  public final Object[] findEntryByKey(String paramString) {
    if ((this.entries != null) && (!this.entries.isEmpty())) {
      int i = this.entries.size();
      for (int j = 0; j < i; j++) {
        Object[] arrayOfObject = (Object[])this.entries.elementAt(j);
        String str = (String)arrayOfObject[0];
        if ((str != null) && (str.equals(paramString))) {
          return arrayOfObject;
        }
      }
    }
    return null;
  }

  /**
   * Null URLs are compared as "". An exact match of a full URL returns at once. Otherwise the first
   * entry with an empty full URL and a matching original URL is used. A match's timestamp is
   * refreshed and dirty is set, but the index is not saved here.
   */
  private Object[] findEntry(String paramString1, String paramString2) {
    if (paramString1 == null) paramString1 = "";
    if (paramString2 == null) paramString2 = "";

    if (App.normalizeUrls) {
      paramString1 = App.formatUrl(paramString1, true);
      paramString2 = App.formatUrl(paramString2, true);
    }
    String str1 = null;
    String str2 = null;

    Object[] arrayOfObject = null;
    int i = 0;
    for (int j = this.entries.size(); i < j; i++) {
      Object[] arrayOfObject1 = (Object[])this.entries.elementAt(i);
      str1 = (String)arrayOfObject1[1];
      str2 = (String)arrayOfObject1[2];
      if (App.normalizeUrls) {
        str1 = App.formatUrl(str1, true);
        str2 = App.formatUrl(str2, true);
      }

      if (paramString1.length() > 0 && str1.equals(paramString1)) {
        arrayOfObject1[3] = new Long(System.currentTimeMillis());
        this.entries.setElementAt(arrayOfObject1, i);
        this.dirty = true;
        return arrayOfObject1;
      }
      // Fall back to an entry without a full URL whose original URL matches.
      if ((str2.equals(paramString2)) && (arrayOfObject == null) && (str1.length() == 0))
      {
        arrayOfObject1[3] = new Long(System.currentTimeMillis());
        this.entries.setElementAt(arrayOfObject1, i);
        this.dirty = true;
        arrayOfObject = arrayOfObject1;
      }
    }
    return arrayOfObject;
  }

  private String findName(String paramString1, String paramString2) {
    Object[] arrayOfObject;
    if ((arrayOfObject = findEntry(paramString1, paramString2)) != null) {
      return (String)arrayOfObject[0];
    }
    return null;
  }

  /**
   * Bytes to KB by shifting: 150000 >> 10 = 146.
   */
  private long getUsageKb() {
    this.file1.setPath(prefix);
    return this.file1.getDirectorySize(true) >> 10;
  }

  /**
   * The search starts from the current time, so an entry stamped now or later is never picked.
   */
  private synchronized boolean evictOldest() {
    int i = this.entries.size();
    long l2 = System.currentTimeMillis();
    Object[] arrayOfObject = null;
    for (int j = 0; j < i; j++) {
      Object[] arrayOfObject2 = (Object[])this.entries.elementAt(j);
      if (arrayOfObject2 == null)
        continue;

      long l3 = ((Long)arrayOfObject2[3]).longValue();
      if (l2 > l3) {
        l2 = l3;
        arrayOfObject = arrayOfObject2;
      }
    }
    if ((arrayOfObject != null) && (removeRecord((String)arrayOfObject[1], (String)arrayOfObject[2], true)))
    {
      return true;
    }
    return false;
  }

  public final synchronized boolean deleteFile(String paramString)
  {
    return this.file1.deletePath(new StringBuffer().append(prefix).append(paramString).toString());
  }

  /**
   * With true, every cache file and the index file are deleted first. In both cases memory is
   * cleared, an empty index file is created if missing, and entries are reloaded from disk.
   */
  public final synchronized void clear(boolean paramBoolean) {
    if (paramBoolean) {
      int i = this.entries.size();

      while (--i >= 0) {
        Object[] arrayOfObject = (Object[])this.entries.elementAt(i);
        deleteFile((String)arrayOfObject[0]);
      }
      this.file1.deletePath(new StringBuffer(prefix).append("dcache4.url").toString());
    }

    this.entries.removeAllElements();
    this.index.removeAllElements();
    this.file1.setPath(new StringBuffer(prefix).append("dcache4.url").toString());
    if (!this.file1.exists2()) {
      this.file1.createFile();
    }
    loadIndex();
  }

  public final long getLastModified(String paramString) {
    this.file1.setPath(new StringBuffer().append(prefix).append(paramString).toString());

    return this.file1.getLastModified();
  }

  public final void run()
  {
    try
    {
      // Initialisation runs once: state becomes 0 afterwards even on failure. The thrown Error is
      // caught below and only skips the rest of the setup.
      switch (this.state) {
       case 1:
        this.file1 = App.obtainFile(this.file1);
         if (this.file1 == null) {
          BrowserScreen.diskCacheEnabled = false;
          App.onStorageFailure();
           throw new Error();
         }

         this.file1.setPath(new StringBuffer(prefix).append("dcache4.url").toString());
         if (!this.file1.exists2()) {
          this.file1.createFile();
         }
         this.entries = new Vector(0);
         this.index = new Vector(0);
         loadIndex();
         break;
       default:
         break;
       }
     } catch (Throwable localThrowable) {
    }
    this.state = 0;

    // A deferred action requested before loading finished runs once here, then is cleared.
    switch (pendingAction) {
     case 1:
      App.browserScreen.display.callSerially(App.browserScreen);
      break;
     case 2:
      App.browserScreen.show(App.startScreen);
      break;
     case 3:
      App.browserScreen.view.refresh(false);
      break;
     default:
      break;
     }

    pendingAction = 0;
  }
}
