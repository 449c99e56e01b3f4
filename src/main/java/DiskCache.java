/*
 * Keeps page records as files under a prefix directory, with a list of entries saved to an index
 * file and a second list held in memory. Construction starts a thread whose run, on its first
 * pass, gets a FileAccess, creates the index file if it is missing and loads it into entries, then
 * performs any pendingAction. storeRecord finds the entry's file name, or picks a free one, and
 * writes the record through writeRecord. It then adds and saves a new entry and evicts
 * least-recently-used entries while usage exceeds maxSizeKb. findRecord and getRecord locate an
 * entry, and readRecord rebuilds an ItemData from the record file and the in-memory index. Every
 * file operation goes through the one shared FileAccess, and each method sets its path before
 * using it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Each entries element is {file name, full URL, original URL, Long last-use millis}; only entries
 * is saved to dcache4.url. Each index element is {file name, entry, states, int[4]} and lives in
 * memory only, capped at App.maxIndexEntries, with the oldest insertion dropped first.
 */
public final class DiskCache
  implements Runnable
{
  /**
   * Put in front of every record and index file name, and also the directory that getUsageKb
   * measures.
   */
  public static String prefix = "";

  /**
   * Limit in KB checked after each storeRecord. Eviction stops early if no entry can be removed.
   */
  public static int maxSizeKb = 100;

  /**
   * The only FileAccess used here. Its path is shared state, so each method sets it right before
   * use.
   */
  private FileAccess file;

  public Vector entries;

  private Vector index;

  /**
   * Set when findEntry refreshes a timestamp and cleared only by a successful saveIndex. The
   * refreshed time is not written until something calls saveIndex.
   */
  public boolean dirty;

  public int firstRow;

  /**
   * Read once by run after loading. 1 calls the browser screen serially, 2 shows the start screen
   * and 3 refreshes the view. It is then reset to 0.
   */
  public static int pendingAction;

  /**
   * 1 until run has finished once, then 0, so a later run skips loading and only handles
   * pendingAction.
   */
  private int state = 1;

  /**
   * entries and index stay null until the started thread's run has completed its first pass.
   */
  public DiskCache()
  {
    App.startThread(this);
  }

  /**
   * The layout is an int count, then for each entry three UTF strings and a long. Parsed entries
   * are appended, so clear empties the vector first. A freshly created empty file gives a
   * zero-length array, readInt then fails, the exception is swallowed, and entries stays empty.
   */
  private synchronized void loadIndex() {
    try {
      this.file.setPath(new StringBuffer().append(prefix).append("dcache4.url").toString());
      byte[] data = this.file.readBytes();

      ByteArrayInputStream bytes = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(bytes);
      int count = in.readInt();
      for (int j = 0; j < count; j++) {
        Object[] entry = new Object[4];
        entry[0] = in.readUTF();
        entry[1] = in.readUTF();
        entry[2] = in.readUTF();
        entry[3] = new Long(in.readLong());

        this.entries.addElement(entry);
      }

      in.close();
      bytes.close();

    } catch (Throwable e) {
    }
  }

  /**
   * Writes exactly the layout that loadIndex reads. Null strings are written through App.nonNull.
   * Returns true, and clears dirty, only when no exception occurs.
   */
  public final synchronized boolean saveIndex() {
    try {
      this.file.setPath(new StringBuffer().append(prefix).append("dcache4.url").toString());

      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      int count = this.entries.size();
      out.writeInt(count);
      for (int j = 0; j < count; j++) {
        Object[] entry = (Object[])this.entries.elementAt(j);
        out.writeUTF(App.nonNull((String)entry[0]));
        out.writeUTF(App.nonNull((String)entry[1]));
        out.writeUTF(App.nonNull((String)entry[2]));
        out.writeLong(((Long)entry[3]).longValue());
      }
      this.file.writeBytes(bytes.toByteArray());
      out.close();
      bytes.close();

      this.dirty = false;
      return true;
    } catch (Throwable e) {
    }
    return false;
  }

  /**
   * Updates only the in-memory index; no file is written. An existing entry with the same name is
   * replaced in place, so it keeps its position.
   */
  public final boolean putRecord(Page page) {
    try {
      String name = findName(page.getFullUrl(false), page.getOriginalUrl());
      Object[] indexEntry = new Object[4];
      indexEntry[0] = name;
      indexEntry[1] = page.entry;
      indexEntry[2] = page.states;
      indexEntry[3] = new int[] { page.view.scrollY, page.view.scrollX, page.view.focusOffset, page.view.focusIndex };

      int found = -1;
      for (int j = 0; j < this.index.size(); j++) {
        Object[] existing = (Object[])this.index.elementAt(j);
        if (existing[0].equals(name)) {
          found = j;
          this.index.setElementAt(indexEntry, found);
          break;
        }
      }

      // Only runs when nothing was replaced. With maxIndexEntries 3 and three entries, one removal
      // leaves 2, and the add brings it back to 3.
      while (found == -1 && this.index.size() >= App.maxIndexEntries) {
        this.index.removeElement(this.index.firstElement());
      }

      if (found == -1) this.index.addElement(indexEntry);

      return true; } catch (Exception e) {
    }
    return false;
  }

  /**
   * An entry that already exists gets its record rewritten under the same name. Otherwise a new
   * name is taken and, once the file is written, an entry is added and the index saved. The result
   * reflects storing only, not eviction.
   */
  public final boolean storeRecord(Page page)
  {
    boolean stored = false;
    try {
      String url = page.getFullUrl(false);
      String originalUrl = page.getOriginalUrl();
      String name;
      if ((name = findName(url, originalUrl)) != null) {
        stored = writeRecord(page, name);
      } else {
        name = nextFreeName();

        if (writeRecord(page, name))
          stored = addEntry(name, url, originalUrl);
      }
      // Usage covers everything in the prefix directory, including the index file. If the size is
      // unknown, getDirectorySize gives -1, -1 >> 10 is -1, and the loop does not run. A false
      // from evictOldest ends the loop.
      while (getUsageKb() > maxSizeKb)
      {
        if (!evictOldest()) {
          break;
        }
      }
      return stored; } catch (Exception e) {
    }
    return false;
  }

  /**
   * exact is not used. findEntry refreshes the matched entry's timestamp, so every lookup counts
   * as a use for eviction. Returns null when nothing matches or reading fails.
   */
  public final ItemData findRecord(String url, String originalUrl, boolean exact)
  {
    try
    {
      return readRecord(findEntry(url, originalUrl)); } catch (Exception e) {
    }
    return null;
  }

  /**
   * position is an index into entries, in load and insertion order. Out-of-range values, or
   * entries not yet loaded, give null.
   */
  public final ItemData getRecord(int position) {
    if ((position >= 0) && (this.entries != null) && (position < this.entries.size())) {
      Object[] entry = (Object[])this.entries.elementAt(position);
      return findRecord((String)entry[1], (String)entry[2], true);
    }

    return null;
  }

  /**
   * With fromDisk, the file is deleted only if the entry was in entries, and the index is saved
   * only if that delete succeeds. Matching in-memory index entries are dropped whether or not
   * fromDisk is set. Returns true if the save succeeded or any index entry was removed.
   */
  public final boolean removeRecord(String url, String originalUrl, boolean fromDisk) {
    boolean removed = false;
    Object[] entry;
    if ((entry = findEntry(url, originalUrl)) != null) {
      if ((fromDisk) && (
        (this.entries.removeElement(entry)) && (deleteFile((String)entry[0]))))
      {
        removed = saveIndex();
      }

      for (int j = 0; j < this.index.size(); j++) {
        Object[] indexEntry = (Object[])this.index.elementAt(j);
        String name = (String)indexEntry[0];
        if (name.equals(entry[0])) {
          this.index.removeElementAt(j);
          removed = true;
        }
      }
    }
    return removed;
  }

  /**
   * The new entry starts with the current time as last use. The result is saveIndex's, so a failed
   * save makes storeRecord report false even though the record file was written.
   */
  private boolean addEntry(String name, String url, String originalUrl) {
    Object[] entry = new Object[4];
    entry[0] = name;
    entry[1] = url;
    entry[2] = originalUrl;
    entry[3] = new Long(System.currentTimeMillis());

    this.entries.addElement(entry);

    return saveIndex();
  }

  // Finds the first cache file name of the form "opr" + four hex digits + ".omc" not yet in use.
  private String nextFreeName() {
    StringBuffer name = new StringBuffer();
    int taken = 0;
    int j = 0;
    StringBuffer hex = new StringBuffer();
    do {
      hex.setLength(0);
      // For j = 26 the buffer holds "0001a". Deleting length-4 = 1 leading char leaves "001a",
      // giving "opr001a.omc".
      hex.append("000").append(Integer.toHexString(j).toLowerCase());
      hex = hex.delete(0, hex.length() - 4);
      name.setLength(0);
      name.append("opr").append(hex).append(".omc");
      taken = findEntryByKey(name.toString()) != null ? 1 : 0;
    }
    while ((taken != 0) && (++j < 65535));
    return name.toString();
  }

  /**
   * The record file is written only when forceReload is set or the file is missing, so an existing
   * file is otherwise reused as is. The in-memory index entry is always rebuilt and moved to the
   * end, which makes the first element the least recently written.
   */
  private synchronized boolean writeRecord(Page page, String name) throws Exception {
    this.file.setPath(new StringBuffer().append(prefix).append(name).toString());
    if ((page.forceReload) || (!this.file.pathExists()))
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      // Empty text falls back to entry[1].
      if ((page.text == null) || (page.text.length() == 0)) page.text = ((String)page.entry[1]);

      char[] chars = page.text.toCharArray();
      // encodeChars is called twice: first with a null target and its return used as the byte
      // count, then to fill the array of that size.
      int encodedLength = App.encodeChars(chars, 0, chars.length, null, 0, true);
      byte[] encoded = new byte[encodedLength];
      App.encodeChars(chars, 0, chars.length, encoded, 0, false);
      // The length goes out as 16 bits, and readRecord reads it back with readUnsignedShort.
      out.writeShort(encodedLength);

      out.write(encoded);
      // "null" marks a missing anchor or referrer; readRecord turns it back into null.
      out.writeUTF(page.anchor != null ? page.anchor : "null");
      out.writeUTF(page.referrer != null ? page.referrer : "null");
      out.writeInt(page.buffer.size());
      out.write(page.buffer.toByteArray(), 0, page.buffer.size());
      this.file.writeBytes(bytes.toByteArray());
      out.close();
      bytes.close();
    }

    Object[] indexEntry = new Object[4];
    indexEntry[0] = name;
    indexEntry[1] = page.entry;
    indexEntry[2] = page.states;
    indexEntry[3] = new int[] { page.view.scrollY, page.view.scrollX, page.view.focusOffset, page.view.focusIndex };

    for (int j = 0; j < this.index.size(); j++) {
      Object[] existing = (Object[])this.index.elementAt(j);
      if (existing[0].equals(name)) {
        this.index.removeElementAt(j);
        break;
      }
    }

    while (this.index.size() >= App.maxIndexEntries) {
      this.index.removeElement(this.index.firstElement());
    }

    this.index.addElement(indexEntry);
    return true;
  }

  /**
   * Fields are read in the order writeRecord writes them. The int[] maps as [0] to scrollY, [2] to
   * focusOffset and [3] to focusIndex; [1] is not read.
   */
  private synchronized ItemData readRecord(Object[] entry) throws Exception {
    if (entry == null) return null;

    String name = (String)entry[0];
    ItemData record = null;
    this.file.setPath(new StringBuffer().append(prefix).append(name).toString());

    DataInputStream in = new DataInputStream(this.file.openInputStream());
    try {
      record = new ItemData();
      record.fileName = name;
      int encodedLength = in.readUnsignedShort();
      byte[] encoded = new byte[encodedLength];
      in.readFully(encoded);
      // Sized to the byte count, so decoding can produce at most that many chars; charCount trims
      // the string to what was decoded.
      char[] chars = new char[encodedLength];
      int charCount = App.decodeChars(encoded, 0, encoded.length, chars, 0);
      record.pageTitle = new String(chars, 0, charCount);
      record.anchor = in.readUTF();
      if ("null".equals(record.anchor)) record.anchor = null;
      record.referrer = in.readUTF();
      if ("null".equals(record.referrer)) record.referrer = null;
      int streamLength = in.readInt();
      byte[] recordBytes = new byte[streamLength];
      in.readFully(recordBytes);
      record.buffer.write(recordBytes);
    } finally {
      in.close();
      this.file.closeConnection();
    }

    int found = -1;
    int size = this.index.size();
    for (int i = 0; i < size; i++) {
      Object[] indexEntry = (Object[])this.index.elementAt(i);
      if (indexEntry[0].equals(name))
      {
        found = i;
        record.payload = ((Object[])indexEntry[1]);
        record.states = ((GameState[])indexEntry[2]);
        record.scrollY = ((int[])indexEntry[3])[0];
        record.focusOffset = ((int[])indexEntry[3])[2];
        record.focusIndex = ((int[])indexEntry[3])[3];
        break;
      }
    }
    // With no in-memory index entry, for instance after a restart since the index is not saved, a
    // nine-slot payload is built. It holds the full URL in [0], the title in [1] and the original
    // URL in [4]. The scroll and focus fields keep their defaults.
    if (found == -1) {
      record.payload = new Object[9];
      record.payload[0] = entry[1];
      record.payload[1] = record.pageTitle;
      record.payload[4] = entry[2];
    }

    return record;
  }

  /**
   * Linear search by file name. Returns null when entries is not loaded or empty.
   */
  public final Object[] findEntryByKey(String name) {
    if ((this.entries != null) && (!this.entries.isEmpty())) {
      int count = this.entries.size();
      for (int j = 0; j < count; j++) {
        Object[] entry = (Object[])this.entries.elementAt(j);
        String entryName = (String)entry[0];
        if ((entryName != null) && (entryName.equals(name))) {
          return entry;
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
  private Object[] findEntry(String url, String originalUrl) {
    if (url == null) url = "";
    if (originalUrl == null) originalUrl = "";

    // Both the query and each stored URL are formatted, so matching compares formatted forms only.
    if (App.normalizeUrls) {
      url = App.formatUrl(url, true);
      originalUrl = App.formatUrl(originalUrl, true);
    }
    String entryUrl = null;
    String entryOriginalUrl = null;

    Object[] fallback = null;
    int i = 0;
    for (int count = this.entries.size(); i < count; i++) {
      Object[] entry = (Object[])this.entries.elementAt(i);
      entryUrl = (String)entry[1];
      entryOriginalUrl = (String)entry[2];
      if (App.normalizeUrls) {
        entryUrl = App.formatUrl(entryUrl, true);
        entryOriginalUrl = App.formatUrl(entryOriginalUrl, true);
      }

      // An empty query URL never matches by full URL, so such lookups rely only on the fallback
      // rule.
      if (url.length() > 0 && entryUrl.equals(url)) {
        entry[3] = new Long(System.currentTimeMillis());
        this.entries.setElementAt(entry, i);
        this.dirty = true;
        return entry;
      }
      // Fall back to an entry without a full URL whose original URL matches.
      if ((entryOriginalUrl.equals(originalUrl)) && (fallback == null) && (entryUrl.length() == 0))
      {
        entry[3] = new Long(System.currentTimeMillis());
        this.entries.setElementAt(entry, i);
        this.dirty = true;
        fallback = entry;
      }
    }
    return fallback;
  }

  private String findName(String url, String originalUrl) {
    Object[] entry;
    if ((entry = findEntry(url, originalUrl)) != null) {
      return (String)entry[0];
    }
    return null;
  }

  /**
   * Shifting right by 10 divides by 1024, so 205000 bytes gives 200 KB.
   */
  private long getUsageKb() {
    this.file.setPath(prefix);
    return this.file.getDirectorySize(true) >> 10;
  }

  /**
   * Picks the entry with the smallest last-use time strictly earlier than now; an entry stamped
   * now or later is never chosen. Removal goes through removeRecord by URL, so what is removed is
   * whatever findEntry matches for those URLs.
   */
  private synchronized boolean evictOldest() {
    int count = this.entries.size();
    long oldestTime = System.currentTimeMillis();
    Object[] oldest = null;
    for (int j = 0; j < count; j++) {
      Object[] entry = (Object[])this.entries.elementAt(j);
      if (entry == null)
        continue;

      long lastUse = ((Long)entry[3]).longValue();
      if (oldestTime > lastUse) {
        oldestTime = lastUse;
        oldest = entry;
      }
    }
    if ((oldest != null) && (removeRecord((String)oldest[1], (String)oldest[2], true)))
    {
      return true;
    }
    return false;
  }

  /**
   * Uses deletePath, which opens its own connection rather than the shared one.
   */
  public final synchronized boolean deleteFile(String name)
  {
    return this.file.deletePath(new StringBuffer().append(prefix).append(name).toString());
  }

  /**
   * With deleteFiles, every record file and the index file are deleted, so the reload finds a
   * newly created empty index. Without it, entries are reloaded from disk while the in-memory
   * index is simply emptied.
   */
  public final synchronized void clear(boolean deleteFiles) {
    if (deleteFiles) {
      int i = this.entries.size();

      while (--i >= 0) {
        Object[] entry = (Object[])this.entries.elementAt(i);
        deleteFile((String)entry[0]);
      }
      this.file.deletePath(new StringBuffer(prefix).append("dcache4.url").toString());
    }

    this.entries.removeAllElements();
    this.index.removeAllElements();
    this.file.setPath(new StringBuffer(prefix).append("dcache4.url").toString());
    if (!this.file.pathExists()) {
      this.file.createFile();
    }
    loadIndex();
  }

  /**
   * -1 when the file cannot be opened.
   */
  public final long getLastModified(String name) {
    this.file.setPath(new StringBuffer().append(prefix).append(name).toString());

    return this.file.getLastModified();
  }

  public final void run()
  {
    try
    {
      switch (this.state) {
       case 1:
        // When no file is obtained, the cache is disabled and the thrown Error is caught below.
        // state still becomes 0 and the pending action still runs, but entries and index stay
        // null.
        this.file = App.obtainFile(this.file);
         if (this.file == null) {
          BrowserScreen.diskCacheEnabled = false;
          App.onStorageFailure();
           throw new Error();
         }

         this.file.setPath(new StringBuffer(prefix).append("dcache4.url").toString());
         if (!this.file.pathExists()) {
          this.file.createFile();
         }
         this.entries = new Vector(0);
         this.index = new Vector(0);
         loadIndex();
         break;
       default:
         break;
       }
     } catch (Throwable e) {
    }
    this.state = 0;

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
