import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;

public final class Page extends OutputStream implements Runnable
{
  public ByteArrayOutputStream buffer;
  public String text = "";
  public int cursor;
  public int depth;
  public int cursorIndex;
  public boolean documentLoaded = false;
  public boolean dirty = false;
  public boolean error = false;
  public boolean leftJump = false;
  public boolean rightJump;
  public boolean downJump;
  public boolean closed;
  public boolean dataLength;
  public boolean paused;
  public static boolean debugMode;
  public boolean ready;
  private BrowserScreen screen;
  public BrowserView page;
  public boolean aborted;
  private HttpConnection httpConnection;
  private StreamConnection connection;
  private static HttpConnection keepAlive = null;
  private static DataInputStream reuseReader = null;
  private DataOutputStream bodyStream;
  public int pageIndex;
  private int lastLength;
  public int bodyLength;
  public byte[] data;
  public int[] lineOffsets;
  public short[] lineLengths;
  public short[] lineAlign;
  public int[] breakPositions;
  public boolean[] flags;
  public int[] groupStart;
  public int[] groupEnd;
  public int flagCount;
  public int top;
  public short currentLine;
  private ByteArrayOutputStream bufferStream;
  public int imageCount;
  public Image[] images;
  private int[] imageIds;
  public ImageConsumer[] lineConsumers;
  private int styleOffset;
  private int styleIndex;
  private ImageConsumer lineConsumer;
  private short lastStyle;
  private short lastAttr;
  public String[] labels;
  public short[] codes;
  public int[] ids;
  public int[] offsets;
  public short[] attrs;
  public short[] attrWidths;
  public GameState[] states;
  private byte[] scratch;
  public Object[] items;
  private String savedUrl;
  private int requestCount;
  public int contentWidth;
  public int columnCount;
  private long lastUpdate;
  public int lastIndex;
  private int focusPos;
  public String focusName;
  public int status;
  public int anchor;
  public String baseUrl;
  public boolean fast;
  public boolean hidden;
  public boolean partial;
  public SoftKey rightCommand;
  public boolean authMode;
  public String referrer;
  private int redirects;
  public boolean completed;
  public Image icon;
  private byte encoding;
  private int styleCount;
  public int code;
  public String errorText;
  public int retryCount;
  public boolean waiting;
  public boolean interactive;
  public int progress;
  private String values;
  public int downloaded;
  public boolean fitWidth;
  public static boolean sharedFlag;
  public boolean compressed;
  public boolean loaded;
  public String mimeType;
  public static String[] headerNames = null;
  public int sendTotal = -1;
  public int sendPos = -1;

  private static String readLine(InputStream in) throws IOException
  {
    StringBuffer buf = new StringBuffer();
    int ch;
    int len;
    while ((ch = in.read()) != -1)
    {
      switch (ch)
      {
        default:
          buf.append((char) ch);
          break;
        case 10:
          Globals.receivedChars += len = buf.length();
          Globals.totalBytes += len;
          return (buf.toString());
        case 13:
          break;
      }
    }
    Globals.receivedChars += len = buf.length();
    Globals.totalBytes += len;
    return buf.toString();
  }

  private int writeHeaders(String url)
  {
    int contentLen = 0;
    if (Globals.jpegFirst || !Globals.supportsJpeg)
    {
      appendAttribute('k', "image/jpeg");
    }
    if (!debugMode)
    {
      // compact form: one letter per parameter
      ready = false;
      appendAttribute('o', String.valueOf(280));
      appendAttribute('u', Globals.buildUrl(new StringBuffer().append("/obml/").append(url).toString(), false, true));
      appendAttribute('q', Globals.clientVersion);
      appendAttribute('v', Globals.serverVersion);
      appendAttribute('i', Globals.userAgent);
      appendAttribute('s', String.valueOf(Globals.networkId));
      if (Globals.imageId != -1)
      {
        appendAttribute('G', Globals.pageName);
      }
      if (Globals.loadError)
      {
        appendAttribute('H', "1");
      }
      if (Globals.showPageNumbers)
      {
        appendAttribute('n', "1");
      }
      if (Globals.compressionOn)
      {
        appendAttribute('m', "1");
      }
      appendAttribute('A', Globals.deviceCode);
      appendAttribute('B', Globals.deviceSubCode);
      appendAttribute('C', Globals.profileMode);
      appendProperty('D', "microedition.locale");
      appendProperty('E', "microedition.encoding");
      if (Globals.pixelScale != 0)
      {
        appendAttribute('z', String.valueOf(Globals.pixelScale));
      }
      appendAttribute('d', new StringBuffer().append("w:").append(((this.screen.width != 0) ? this.screen.width : BrowserScreen.getScreenWidth())).append(";h:").append(((this.screen.height != 0) ? this.screen.height : BrowserScreen.getScreenHeight())).append(";c:").append(this.screen.display.numColors()).append(";m:").append(Globals.memoryTotal - Globals.memoryUsed).append(";i:").append((((this.page.fitWidth) || (this.fitWidth)) ? 1 : 2)).append(";q:").append((((this.page.fitWidth) && (Globals.imagesEnabled)) || (this.fitWidth) ? 1 : 0)).append(";f:").append((Globals.fullScreenFlag ? 1 : 0)).append(";j:").append((Globals.jsEnabled ? 1 : 0)).append(";l:").append(this.screen.display.numAlphaLevels()).toString());
      appendAttribute('c', Globals.pointerMode);
      appendAttribute('h', Globals.touchMode);
      appendAttribute('a', Globals.platformMode);
      appendAttribute('f', this.referrer);
      appendAttribute('g', "1");
      appendAttribute('b', "mod2.06");
      appendAttribute('y', Globals.clientVersion);
      appendAttribute('t', String.valueOf(Globals.sessionMode));
      appendAttribute('w', new StringBuffer().append((Globals.sendingEnabled ? "1" : "0")).append(";").append((Globals.sendingPending ? "1" : "0")).toString());
      if (Globals.resetHeaders)
      {
        appendAttribute('r', "1");
        Globals.resetHeaders = false;
      }
      appendAttribute('e', "def");
      contentLen = this.values.length();
      appendAttribute('j', this.getSuffix());
    }
    else
    {
      // header form: named x-* headers
      ready = true;
      appendHeader("x-o", Integer.toString(13));
      appendHeader("x-u", Globals.buildUrl(new StringBuffer().append("/obml/").append(url).toString(), false, true));
      appendHeader("x-l", Globals.clientVersion);
      appendHeader("x-v", new StringBuffer().append("Opera Mini/1.2.3214/hifi/norrisbrage/").append(Globals.clientVersion).toString());
      appendHeader("x-ua", Globals.userAgent);
      appendHeader("x-si", String.valueOf(Globals.networkId));
      if (Globals.showPageNumbers)
      {
        appendHeader("x-np", "foo");
      }
      if (Globals.compressionOn)
      {
        appendHeader("x-d-m", "1");
      }
      appendHeader("x-m-c", Globals.deviceCode);
      appendHeader("x-m-ps", Globals.deviceSubCode);
      appendHeader("x-m-pm", Globals.profileMode);
      appendHeaderProperty("x-m-l", "microedition.locale");
      appendHeaderProperty("x-m-e", "microedition.encoding");
      if (Globals.pixelScale != 0)
      {
        appendHeader("x-ps", String.valueOf(Globals.pixelScale));
      }
      appendHeader("x-dp", new StringBuffer().append("w:").append(((this.screen.width != 0) ? this.screen.width : BrowserScreen.getScreenWidth())).append(";h:").append(((this.screen.height != 0) ? this.screen.height : BrowserScreen.getScreenHeight())).append(";c:").append(this.screen.display.numColors()).append(";m:").append(Globals.memoryTotal).append(";i:").append((((this.page.fitWidth) || (this.fitWidth)) ? 1 : 2)).append(";q:").append((((this.page.fitWidth) && (Globals.imagesEnabled)) || (this.fitWidth) ? 1 : 0)).append(";f:").append((Globals.fullScreenFlag ? 1 : 0)).append(";j:").append((Globals.jsEnabled ? 1 : 0)).append(";l:").append(this.screen.display.numAlphaLevels()).toString());
      appendHeader("x-c", Globals.pointerMode);
      appendHeader("x-h", Globals.touchMode);
      appendHeader("x-sc", Globals.platformMode);
      appendHeader("x-rr", this.referrer);
      appendHeader("x-ug", "1");
      appendHeader("x-b", "mod2.06");
      appendHeader("x-co", Globals.clientVersion);
      appendHeader("x-mf", String.valueOf(Globals.sessionMode));
      appendHeader("x-sn", new StringBuffer().append((Globals.sendingEnabled ? "1" : "0")).append(';').append((Globals.sendingPending ? "1" : "0")).toString());
      if (Globals.resetHeaders)
      {
        appendHeader("x-r", "1");
        Globals.resetHeaders = false;
      }
      appendHeader("x-e", "gzip");
      contentLen = this.values.length();
      appendHeader("x-var", this.getSuffix());
    }

    return contentLen;
  }

  private int writeFormPart(DataOutputStream out, int splitPos, boolean compact)
      throws Throwable
  {
    int length = this.values.length();
    int end = -1;
    String path = null;
    boolean hadFile = Globals.pendingFile != null;
    try
    {
      if (splitPos != -1 && splitPos != length)
      {
        int markerPos;
        if ((markerPos = this.values.indexOf(Globals.fileMarker, splitPos)) != -1)
        {
          end = markerPos != -1 ? this.values.indexOf("&", markerPos) : -1;
          path = this.values.substring(markerPos + Globals.fileMarker.length(), end != -1 ? end : this.values.length());
          length -= Globals.fileMarker.length() + path.length();
        }

        if (out != null)
        {
          this.writeBytes(out, this.values.substring(0, splitPos).getBytes(), compact);
        }

        if (markerPos != -1 && path != null && path.length() > 0)
        {
          if (out != null)
          {
            this.writeBytes(out, this.values.substring(splitPos, markerPos).getBytes(), compact);
          }

          Globals.pendingFile = Globals.openFile(Globals.pendingFile);
          Globals.pendingFile.setPath(path);
          byte[] fileData = Globals.pendingFile.readBytes();
          if (this.resumeIfAborted())
          {
            return -1;
          }

          if (fileData.length > 0)
          {
            if (out != null)
            {
              this.writeBytes(out, "file=".getBytes(), compact);
            }

            length += 5;
            byte[] encoded = MediaUtil.copyRange(fileData, 0, fileData.length);
            length += encoded.length;
            if (out != null && !this.writeBytes(out, encoded, compact))
            {
              return -1;
            }
          }

          if (end != -1 && out != null)
          {
            this.writeBytes(out, this.values.substring(end).getBytes(), compact);
          }
        }
        else if (out != null)
        {
          this.writeBytes(out, this.values.substring(splitPos).getBytes(), compact);
        }
      }
      else if (out != null)
      {
        this.writeBytes(out, this.values.getBytes(), compact);
      }

      if (out != null)
      {
        out.flush();
      }
    }
    catch (OutOfMemoryError oome)
    {
      this.setState(9);
      this.closeConnections();
      return -1;
    }
    catch (Throwable e)
    {
      this.errorText = new StringBuffer().append(this.errorText).append(e.toString()).toString();
      this.code = 6;
      throw e;
    }
    finally
    {
      Globals.closeStream(out);
      if (!hadFile)
      {
        Globals.pendingFile = null;
      }
      // a dry run without a stream only measures and keeps the data
      if (out != null)
      {
        this.values = null;
      }
    }
    return length;
  }

  private static void enableFlags()
  {
    Globals.sendingPending = true;
    if (!Globals.sendingEnabled)
    {
      Globals.sendingEnabled = true;
      Globals.saveState();
    }
  }

  private boolean writeBytes(DataOutputStream out, byte[] data, boolean compact) throws IOException
  {
    if (data == null || data.length == 0)
    {
      return false;
    }
    else
    {
      this.sendTotal = data.length;

      int i;
      if (compact)
      {
        this.sendPos = this.sendTotal;
        this.screen.flushScreen();
        out.write(data);
      }
      else
      {
        // byte by byte, pausing every 1024 bytes so progress can be drawn
        for (i = 0; i < this.sendTotal; ++i)
        {
          out.writeByte(data[i]);
          this.sendPos = i;
          if (i % 1024 == 0)
          {
            this.screen.flushScreen();
            try
            {
              Thread.sleep(30L);
            }
            catch (InterruptedException e)
            {
            }
            if (this.resumeIfAborted()) return false;
          }
        }
      }
      Globals.bytesSent += this.sendTotal;
      Globals.totalBytes += (long) this.sendTotal;
      this.sendTotal = -1;
      this.sendPos = -1;
      this.screen.flushScreen();

      return true;
    }
  }

  public final void setState(int newAnchor)
  {
    if (!fitWidth && !this.compressed ||
        newAnchor == 1 || newAnchor == 10)
    {
      if (getUrl() != null &&
          getUrl().equals(Globals.homeUrl) &&
          (newAnchor == 10 || newAnchor == 8 ||
           newAnchor == 6 || newAnchor == 9))
      {
        Globals.showTitle = false;
      }

      this.anchor = newAnchor;
      if (this.page != null)
      {
        this.page.onPage(this);
      }
    }
  }

  private void finishBuffer()
  {
    int total = 0;
    for (int i = 0; i <= currentLine; i++)
    {
      if (this.isRangeEnabled(i))
      {
        total += this.lineLengths[i];
      }
      this.breakPositions[i] = total;
    }
    this.bodyLength = breakPositions[currentLine];
    this.data = this.bufferStream.toByteArray();

    if (this.page != null)
    {
      if (this.page.navMode == 1)
      {
        this.page.pendingScrollTo = this.lastIndex;
      }
      else if (this.page.navMode == 2)
      {
        this.page.pendingScrollTo = this.focusPos;
      }
    }

    if (this.screen != null)
    {
      this.screen.onPage(this.page);
    }
    this.lastUpdate = System.currentTimeMillis();
  }

  public final int getAttribute(int index)
  {
    return index <= this.lastAttr && index >= 0 ?
        this.attrWidths[index] : -1;
  }

  public final int getSecondaryAttribute(int index)
  {
    return index <= this.lastAttr && index >= 0 ?
        this.attrs[index] : -1;
  }

  private void readStatusPacket(DataInput in)
  {
    String errorName;
    byte errorCode;
    byte[] errorData;
    int textCount;

    try
    {
      errorName = in.readUTF();
      errorCode = in.readByte();
      textCount = in.readUnsignedShort();
      errorData = new byte[textCount];
      in.readFully(errorData, 0, textCount);
      Globals.errorRecord = Globals.mergeBytes(Globals.errorRecord,
          errorData, textCount);
      if (Globals.errorRecord == -1)
      {
        return;
      }

      Globals.errorName = errorName;
      Globals.errorCode = errorCode;
      Globals.saveState();

      this.screen.clearView();
      this.screen.repaint();
      this.screen.updateView();
    }
    catch (Throwable e)
    {
      Globals.errorRecord = -1;
    }
  }

  private static void readImagePacket(DataInput in)
  {
    String url;
    byte slot;
    byte[] data;
    int imageIdCount;
    int slotCount;

    try
    {
      url = in.readUTF();
      slot = in.readByte();

      slotCount = in.readUnsignedShort();
      data = new byte[slotCount];
      in.readFully(data, 0, slotCount);
      Globals.imageSlot = Globals.mergeBytes(Globals.imageSlot,
          data, slotCount);

      imageIdCount = in.readUnsignedShort();
      if (imageIdCount > data.length)
      {
        data = new byte[imageIdCount];
      }
      in.readFully(data, 0, imageIdCount);
      Globals.imageId = Globals.mergeBytes(Globals.imageId, data, imageIdCount);

      if (Globals.imageId == -1 || Globals.imageSlot == -1)
      {
        throw new Exception();
      }

      Globals.pageName = url;
      Globals.imageKind = slot;
      Globals.saveState();
      Globals.loadError = false;
      Globals.bitmapCache[0] = null;
    }
    catch (Throwable e)
    {
      Globals.loadError = true;
      Globals.imageId = -1;
      Globals.imageSlot = -1;
      return;
    }
  }

  private void finishPacket(RecordReader recordReader) throws Exception
  {
    recordReader.tag = (char) 86;
    recordReader.nested = false;
    this.writeCommand(recordReader);
  }

  private void processResponse(RecordReader reader, boolean lenient, boolean eager) throws Exception
  {
    if (!lenient)
    {
      boolean f = false;
      // skip records until the document body starts
      while (f == false)
      {
        switch (reader.readRecord().tag)
        {
          case '0':
            this.columnCount = reader.type;
            break;
          case '1':
          case '2':
          case '3':
            f = true;
            break;
          default:
            break;
        }

        if (this.resumeIfAborted())
        {
          return;
        }
      }

      reader.readHeader();
      if (this.paused && reader.name != null &&
          reader.name.length() > 0)
      {
        this.setUrl(reader.name);
      }
      if (!this.dataLength)
      {
        this.setState(5);
      }
      if (reader.limit == 0)
      {
        this.authMode = false;
      }
      if (!this.fitWidth)
      {
        this.baseUrl = reader.name;
      }
      this.setFragment(this.baseUrl);
      this.pageIndex = reader.dataOffset;
      if (!this.fast && !this.documentLoaded)
      {
        this.ensureFreeMemory(this.dataLength ? reader.length : reader.length << 1);
        this.lastLength = reader.length;
      }

      if (!this.fast && !this.dataLength)
      {
        this.setState(6);
      }

      boolean allocated = false;
      for (int mp = 0; mp <= 3 && !(allocated = this.allocateBuffers(reader)); mp++)
      {
        this.releaseBuffers();
        if (this.screen != null)
        {
          this.screen.onStage(mp, this.page);
        }
      }

      if (!allocated)
      {
        throw new OutOfMemoryError();
      }
      if (!this.dataLength)
      {
        this.screen.onPage(this.page);
        this.lastUpdate = System.currentTimeMillis();
      }
      if (!this.hidden && !this.partial && !this.interactive)
      {
        this.finishPacket(reader);
      }
    }

    while (reader.hasNext)
    {
      RecordReader nextReader;
      try
      {
        nextReader = reader.readRecord();
        if (this.resumeIfAborted())
        {
          return;
        }
      }
      catch (OutOfMemoryError oome)
      {
        this.setState(9);
        continue;
      }
      catch (Exception e)
      {
        if (!this.dataLength)
        {
          Globals.saveState();
          if (this.aborted)
          {
            this.screen.showError(Globals.message(40));
          }
          else if (e instanceof EOFException)
          {
            this.screen.showError(Globals.message(41));
          }
          else if (!this.paused)
          {
            this.screen.showError(Globals.message(42));
          }
        }
        break;
      }

      if (nextReader.nested && nextReader.tag == 84)
      {
        String title = new String(nextReader.chars, 0, nextReader.size);
        this.setTitle(title);
        if (Globals.titleEnabled && this.screen.currentPage == this.page)
        {
          this.screen.setTitle(title);
        }
        continue;
      }

      if (nextReader.tag == 110)
      {
        this.readStatusPacket((DataInput) nextReader.input);
        continue;
      }

      if (nextReader.tag == 119)
      {
        readImagePacket(nextReader.input);
        continue;
      }

      if (nextReader.tag == 126)
      {
        this.screen.busy = true;
        this.page.skipHistory = true;
        this.page.goBack(false);
        continue;
      }

      if (nextReader.tag == 45)
      {
        continue;
      }

      try
      {
        this.writeCommand(nextReader);
      }
      catch (OutOfMemoryError oome)
      {
        if (this.screen != null)
        {
          this.screen.onStage(0, this.page);
        }

        this.setState(9);
        break;
      }

      // refresh the partly loaded page at most every 500 ms
      if (!eager && System.currentTimeMillis() - this.lastUpdate > 500L && !this.fast && !this.error)
      {
        Thread.sleep(30L);
        this.finishBuffer();
        this.lastUpdate = System.currentTimeMillis();
      }
    }

    if (eager)
    {
      return;
    }

    if (!this.hidden)
    {
      this.finishPacket(reader);
    }

    this.finishBuffer();
    this.lineOffsets[this.currentLine + 1] = this.bufferStream.size();
    this.bufferStream = null;
    int keycode = Globals.encodeKey(this.getUrl());

    if ((Globals.homeKey.length() > 0 && keycode == 26189 || Globals.leftKey.length() > 0 && keycode == 61441) && keycode != 53262
        || Globals.rightKey.length() > 0 && keycode == 97 || keycode == 98 || Globals.downKey.length() > 0 && keycode == 53265
        || Globals.okKey.length() > 0 && keycode == 53269)
    {
      this.page.content.jumpToLink(this.error ? Globals.homeKey
          : this.leftJump ? Globals.leftKey
          : keycode == 53269 ? Globals.okKey
          : this.rightJump ? (Globals.endsWithChar(Globals.rightKey, '/') ? Globals.rightKey.substring(0, Globals.rightKey.length() - 1) : Globals.rightKey)
          : (Globals.endsWithChar(Globals.downKey, '/') ? Globals.downKey.substring(0, Globals.downKey.length() - 1) : Globals.downKey), 0, true, true);
      this.page.scrollBy(0, this.page.height >> 1, true);

      if (this.error)
      {
        Globals.homeKey = "";
      }
      else if (this.rightJump)
      {
        Globals.rightKey = "";
      }
      else if (this.downJump)
      {
        Globals.downKey = "";
      }
      else if (this.leftJump)
      {
        Globals.leftKey = "";
      }
      else if (keycode == 53269)
      {
        Globals.okKey = "";
      }

      this.screen.currentPage.needsRepaint = true;
      this.screen.repaint();
    }

    if (this.page.content.bodyLength <= this.page.height)
    {
      this.page.scrollOffset = 0;
    }

    if (!this.fitWidth && !this.closed)
    {
      this.setState(8);
      if (!this.fast)
      {
        if (BrowserScreen.showProgress || Globals.progressEnabled)
        {
          this.text = this.getTitleWithCount(true);
        }

        if (!this.paused)
        {
          BrowserScreen.needRefresh = true;
        }
      }
    }
  }

  public final void setFragment(String fragment)
  {
    if (fragment == null)
    {
      return;
    }

    if (Globals.startsWithChar(fragment, '#'))
    {
      this.focusName = fragment.substring(1);
      if (this.page != null)
      {
        this.page.navMode = 2;
      }
    }
  }

  public final void releaseBuffers()
  {
    this.bufferStream = null;
    this.bodyStream = null;
    this.offsets = null;
    this.attrs = null;
    this.attrWidths = null;
    this.labels = null;
    this.codes = null;
    this.states = null;
    this.images = null;
    this.imageIds = null;
    this.lineOffsets = null;
    this.lineLengths = null;
    this.breakPositions = null;
    this.flags = null;
    this.buffer = null;
    Globals.reset();
  }

  private boolean allocateBuffers(RecordReader recordReader)
  {
    boolean allocated = false;

    if (recordReader != null)
    {
      try
      {
        this.bufferStream = new ByteArrayOutputStream(recordReader.length);
        this.bodyStream = new DataOutputStream(this.bufferStream);

        int count = recordReader.count + recordReader.attributes;
        this.ids = new int[count];
        this.offsets = new int[count];
        this.attrs = new short[count];
        this.attrWidths = new short[count];
        this.encoding = recordReader.mode;
        this.states = new GameState[recordReader.attributes];

        this.imageCount = recordReader.imageCount;

        if (Globals.cacheImages)
        {
          this.images = new Image[this.imageCount];
        }
        this.imageIds = new int[this.imageCount];

        this.labels = new String[recordReader.labelCount];
        this.codes = new short[recordReader.labelCount];

        this.lineOffsets = new int[recordReader.lineCount];
        this.lineLengths = new short[recordReader.lineCount];
        this.lineAlign = new short[recordReader.lineCount];
        this.breakPositions = new int[recordReader.lineCount];

        this.flagCount = recordReader.size;
        this.flags = new boolean[this.flagCount];
        for (int i = 0; i < this.flagCount; i++)
        {
          this.flags[i] = false;
        }

        if (!Globals.cacheDisabled &&
            getUrl().equals(Globals.homeUrl))
        {
          this.flags[0] = Globals.cacheHit;
          this.flags[1] = Globals.cacheMiss;
        }

        this.groupStart = new int[this.flagCount];
        this.groupEnd = new int[this.flagCount];

        this.items[7] = new Short((short) recordReader.type);
        this.items[8] = new Short((short) recordReader.index);
        this.styleCount = recordReader.styleCount;

        this.initStyles(recordReader.styleCount + 13);

        if (recordReader.styleCount > 0)
        {
          this.styleOffset = 0;
        }
        else
        {
          this.styleOffset = 13;
        }

        if (this.lineOffsets.length > 0)
        {
          this.lineOffsets[0] = this.bufferStream.size();
        }

        this.lastStyle = -1;
        this.scratch = new byte[1536];
        allocated = true;
      }
      catch (OutOfMemoryError oome)
      {
        if (this.screen != null)
        {
          this.screen.onStage(0, this.page);
        }

        allocated = false;
      }
    }

    return allocated;
  }
}
