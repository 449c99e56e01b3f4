import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

/**
 * Represents one browser page - either from network or local.
 */
public final class Page extends OutputStream implements Runnable {

    public ByteArrayOutputStream byteBuffer;
    public String content = "";
    public int mode;
    public int code;
    public int cursorIndex;
    public boolean dirty = false;
    public boolean loaded2 = false;
    public boolean failed = false;
    public boolean closed = false;
    public boolean inCache;
    public boolean canDraw;
    public boolean animating;
    public boolean dataLength;
    public boolean paused;
    public static boolean globalFlag;
    public boolean ready;
    public static boolean busy = false;
    private BrowserScreen owner;
    public PageView page;
    private HttpConnection httpConnection;
    private StreamConnection streamConnection;
    private static HttpConnection cachedConnection = null;
    private static DataInputStream cachedInput = null;
    private InputStream inputStream;
    private DataOutputStream dataOut;
    private DecompressingInputStream reader;
    public int pageIndex;
    private int lastLength;
    public int bodyLength;
    public int breakPositions[];
    public int count;
    public int currentIndex;
    private short recordType;
    public String[] labels;
    public short codes[];
    public int offsets[];
    public Object[] items;
    private String errorLine;
    private int lastItem;
    private int fontDepth;
    public boolean noCache;
    public boolean secure;
    public int firstItem;
    public int anchor;
    public String baseUrl;
    public boolean inputEnabled;
    public SoftKey leftCommand;
    public SoftKey rightCommand;
    private byte encoding;
    public int phase;
    public int errorCode;
    public String errorText;
    public int responseCode;
    private String contentType;
    public int startPos;
    private boolean debug = false;
    public boolean rawMode;
    public boolean compressed;
    public String currentName;
    public String currentValue;
    public String currentLabel;
    private boolean connecting;
    public static int globalCount;

    private RecordReader buildInfoPage() throws IOException {
        phase = 2;
        this.leftCommand = App.okKey;
        this.rightCommand = BrowserScreen.backKey;
        writeOptionGroup(App.text(49), null);
        writeLink(App.text(129), null);
        writeKeyValue(new StringBuffer().append("<imgs>").append(page.document.getDisplayUrl()).toString(), App.text(128));
        writeLink(App.text(78), null);
        writeLabeledField(App.text(94), (String) page.document.items[1]);
        String s = App.text(87);
        writeStringField(new StringBuffer().append(s).append(": ").toString(), 1);
        writeNamedPair(0, "", currentValue = App.normalizeUrl(page.document.getDisplayUrl(), false));
        writeEnd();

        writeStringField(new StringBuffer().append(App.text(79)).append(": ").toString(), 1);
        byte image[] = (byte[]) (byte[]) page.document.items[2];
        if (image != null) {
            writeImageData(image, 12, 12, 0);
        } else {
            writeStringField("-", 0);
        }
        writeEnd();
        writeLabeledField(App.text(80), new StringBuffer().append(App.formatSize((long) page.document.pageIndex)).append('/').append(App.formatSize((long) page.document.lastLength)).toString());
        writeLabeledField(App.text(81),
        		new StringBuffer().append(page.document.items[7]).append("/").append(page.document.items[8]).toString());

        // cursorIndex is -1 when no page matches. The name stays empty unless names are enabled
        // and a page was found.
        Page pp = owner.findPage(page, page.document.getUrl(), page.document.getDisplayUrl(), false);
        cursorIndex = pp != null ? pp.cursorIndex : -1;
        currentName = BrowserScreen.namesEnabled && pp != null ? pp.currentName : "";
        writeLabeledField(App.text(577), cursorIndex + "(" + currentName + ")");
        if (BrowserScreen.namesEnabled &&
                owner.visitLog != null && currentName != null && currentName.length() > 0) {
              long lastClosed = owner.visitLog.getTime(currentName);
              // time zone offset in milliseconds
              long navSessionStart = App.timeZoneHours * 60 * 60 * 1000 + App.timeZoneMinutes * 60 * 1000;
              lastClosed += navSessionStart;
              writeLabeledField(App.text(282), App.formatDate(lastClosed, true));
        }
        writeLink(App.text(82), null);
        writeLabeledField(App.text(83), App.text(12));
        return toResponse();
    }

    private RecordReader buildErrorPage(String s) throws IOException {
        dirty = true;
        writeOptionGroup(App.text(372), null);
        initStyles(13);
        writeNumericRef(App.colors[7]);
        writeStringField(App.text(372), 6);
        writeEnd();
        writeNumericRef(15132390);
        writeStringField(App.text(373), 3);
        writeEnd();
        writeTypedEntry(s, s, 8);
        return toResponse();
    }

    private RecordReader handleSearchForm() throws IOException {
        phase = 2;
        if (BrowserScreen.searchKey == null) BrowserScreen.searchKey = new SoftKey(App.text(158), 1, 1);
        this.leftCommand = BrowserScreen.searchKey;
        this.rightCommand = App.cancelKey;
        // A non-null suffix means the form was submitted. The options are applied, the search runs
        // and no page is built. Otherwise the form is built.
        String hotkey = getSuffix();
        if (hotkey != null) {
            page.searchText = App.decode(getQueryParam(hotkey, "S"), false, false);
            page.matchCase = hasQueryParam(hotkey, "C");
            page.wholeWord = hasQueryParam(hotkey, "f");
            page.fromStart = getQueryParam(hotkey, "O").equals("s");

            page.goBack(false);
            // An empty search text only closes the form.
            if (page.searchText.length() > 0) {
                page.document.jumpToLink(page.searchText, page.fromStart ? 0 : page.searchStart, page.matchCase, page.wholeWord);
            }
            return null;
        }

        writeLabeledOption(158, 29556);
        writeLink(App.text(158), null);
        writeNamedPair(0, "S", page.searchText);
        writeEnd();
        writeCheckbox("C", 316, page.matchCase);
        writeCheckbox("f", 480, page.wholeWord);
        writeLink(App.text(317), null);
        writeTextField("O", "c", 318, !page.fromStart);
        writeTextField("O", "s", 319, page.fromStart);
        // The next search starts at the cursor, or at the document start when there is no cursor.
        page.searchStart = page.cursorPos >= 0 ? page.cursorPos : page.document.startPos;
        return toResponse();
    }

    private RecordReader handleReplaceForm() throws IOException {
        phase = 2;
        if (BrowserScreen.searchKey == null) BrowserScreen.searchKey = new SoftKey(App.text(158), 1, 1);
        this.leftCommand = BrowserScreen.searchKey;
        this.rightCommand = App.cancelKey;
        String hotkey = getSuffix();
        if (hotkey != null) {
            page.searchText = App.decode(getQueryParam(hotkey, "S"), false, false);
            boolean flag2 = hasQueryParam(hotkey, "r");
            page.replaceText = App.decode(getQueryParam(hotkey, "R"), false, false);
            page.matchCase = hasQueryParam(hotkey, "C");
            page.fromStart = getQueryParam(hotkey, "O").equals("s");
            // Replacing happens only when the "r" box was ticked and both texts and the page text
            // are present. Otherwise the form only searches.
            if (flag2 && page.searchText != null && page.searchText.length() > 0 && page.replaceText != null && page.text != null && page.text.length > 0) {
                int replaced = 0;
                StringBuffer sb = new StringBuffer().append(page.text);
                // Scans left to right from the chosen start. After a replacement the scan skips
                // past the inserted text, so it is never matched again.
                for (int j = page.fromStart ? 0 : page.searchStart; j < sb.length(); j++) {
                    if (App.charsMatch(page.searchText.charAt(0), sb.charAt(j), page.matchCase) == false) {
                        continue;
                    }
                    boolean matchFlag = true;
                    for (int k = 0; k < page.searchText.length() && j + k < sb.length(); k++) {
                        if (App.charsMatch(page.searchText.charAt(k), sb.charAt(j + k), page.matchCase) == false) {
                            matchFlag = false;
                            break;
                        }
                    }
                    if (matchFlag) {
                        sb.delete(j, j + page.searchText.length());
                        if (page.replaceText.length() > 0) {
                            sb.insert(j, page.replaceText);
                        }
                        j += page.replaceText.length();
                        replaced++;
                    }
                }
                // The page text is rebuilt from the buffer even when nothing matched.
                page.text = null;
                page.text = new char[sb.length()];
                sb.getChars(0, sb.length(), page.text, 0);
                if (replaced > 0) {
                    page.modified = true;
                    owner.showMessage(null, new StringBuffer().append(App.text(532)).append(replaced).toString(), null, 0);
                }
            }
            page.searchPos = page.searchStart;
            owner.showNotice(30323);
            // A successful jump clears searchPos so the scroll below is skipped.
            if (!(flag2) && page.searchText.length() > 0 && page.document.jumpToLink(page.searchText, page.fromStart ? 0 : page.searchStart, page.matchCase, page.wholeWord)) {
                page.searchPos = 0;
            }
            if (page.searchPos > 0) {
                page.document.page.scrollTo(page.document.lineOf(page.searchPos));
            }
            // searchPos is always left at 0 when this returns.
            page.searchPos = 0;
            return null;
        }
        writeLabeledOption(158, 53251);
        writeLink(App.text(158), null);
        writeNamedPair(0, "S", page.searchText);
        writeCheckbox("r", 530, false);
        writeNamedPair(0, "R", page.replaceText);
        writeEnd();
        writeCheckbox("C", 316, page.matchCase);
        writeLink(App.text(317), null);
        writeTextField("O", "c", 318, !page.fromStart);
        writeTextField("O", "s", 319, page.fromStart);
        page.searchStart = page.cursorPos >= 0 ? page.cursorPos : page.document.startPos;
        return toResponse();
    }

    private RecordReader writeImages(short s) throws IOException {
        if (page.text != null) {
            int len = page.text.length;
            if (len >= 0) {
                phase = 2;
                inputEnabled = false;
                leftCommand = App.okKey;
                rightCommand = BrowserScreen.closeKey;
                beginPacket(len, s);
                // With no title, the base name of the current file's path is used.
                String title = page.title == null || page.title.length() <= 0 ? MediaUtil.baseName(App.file.getPath())
                        : page.title;
                writeStringRecord(title);
                // Page links are written both above and below the text.
                writePageLinks(true, s);
                writeRef(0, App.colors[52]);
                writeRef(0, 18858);
                writeByteValue((byte) 0);
                writeNumericRef(App.colors[53]);
                writeText(page.text);
                writeEnd();
                writeNumericRef(16777215);
                writePageLinks(false, s);
                return toResponse();
            }
        }
        return null;
    }

    /**
     * Record layout: tag 83, media type byte, resolved id as a short, then a zero byte.
     */
    private void writeRef(int mediaType, int key) throws IOException {
        dataOut.write(83);
        dataOut.writeByte(mediaType & 0xFF);
        dataOut.writeShort(App.resolveId(key));
        dataOut.writeByte(0);
    }

    /**
     * Record layout: tag 89 followed by the one byte value.
     */
    private void writeByteValue(byte b) throws IOException {
        dataOut.write(89);
        dataOut.writeByte(b);
    }

    private void writeText(char data[]) throws IOException {
        int off;
        if (data != null && (off = data.length) != 0) {
            int end;
            // Splits the text into runs of at most 512 chars, cut before the first link found in
            // each run, so a link always starts its own run and is written as a single entry.
            for (int i = 0; i < off; i = end) {
                int len;
                if (i + 512 > off) {
                    len = App.chunkSize(off - i);
                } else {
                    len = 512;
                }
                String chunk = new String(data, i, len);
                // Links are found regardless of case, and the positions found in the lowered copy
                // are used as offsets into data.
                String lc_chunk = App.lowerCase(chunk);
                boolean isUrl = false;
                int k1 = lc_chunk.indexOf("http://");
                if (k1 == -1) {
                    k1 = Integer.MAX_VALUE;
                }
                k1 = App.min(Integer.MAX_VALUE, k1);

                int k2 = lc_chunk.indexOf("https://");
                if (k2 == -1) {
                    k2 = Integer.MAX_VALUE;
                }
                k2 = App.min(k1, k2);

                int k3;
                k3 = lc_chunk.indexOf("ftp://");
                if (k3 == -1) {
                    k3 = Integer.MAX_VALUE;
                }
                k3 = App.min(k2, k3);

                int p3;
                p3 = lc_chunk.indexOf("tel://");
                if (p3 == -1) {
                    p3 = Integer.MAX_VALUE;
                }
                p3 = App.min(k3, p3);

                int m3;
                m3 = lc_chunk.indexOf("file:///");
                if (m3 == -1) {
                    m3 = Integer.MAX_VALUE;
                }
                m3 = App.min(p3, m3);

                // a chunk starting with a link is written as a link,
                // otherwise it is cut just before the first link
                if (m3 == 0) {
                    isUrl = true;
                } else if (m3 < len) {
                    len = m3;
                }

                int start2 = i;
                end = i;
                // In plain mode each newline closes a line entry and is skipped. In link mode the
                // first char that isUrlChar rejects ends the link, and the next run starts at that
                // char.
                for (int l = i; l < i + len; l++) {
                    if (data[l] != '\n' && !isUrl || isUrl && isUrlChar(data[l])) {
                        end = l + 1;
                    } else {
                        writeIntValue(start2);
                        String s = new String(data, start2, end - start2);
                        if (isUrl) {
                            writeTypedEntry(s, s, 1);
                            start2 = l;
                            end = l;
                            break;
                        }

                        writeStringField(s, 0);
                        writeEnd();
                        // Moves past the newline so it never ends up in the next segment.
                        end = start2 = l + 1;
                    }
                }
                // Writes the tail left after the loop. A line end is written only if the char
                // after it is '\n' or '\r', so text that runs on into the next run stays on one
                // line.
                if (end > start2) {
                    writeIntValue(start2);
                    String token = new String(data, start2, end - start2);
                    if (!isUrl) {
                        writeStringField(token, 0);
                    } else {
                        writeTypedEntry(token, token, 1);
                    }
                    if (end < data.length && (data[end] == '\n' || data[end] == '\r')) {
                        writeEnd();
                    }
                }
            }
            return;
        }
    }

    /**
     * Only ASCII letters, digits and the listed punctuation belong to a link. A space, quote,
     * bracket or non-ASCII char ends it.
     */
    private static boolean isUrlChar(char c) {
        if (('0' <= c && c <= '9') || ('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z')
                || "$-_.+!*,~;/?:@&=#%".indexOf(c) != -1) {
            return true;
        }
        return false;
    }

    private void writePageLinks(boolean top_start, short s) throws IOException {
        // Rounds up to whole pages. With cursor 250 and pageSize 100, 250/100 = 2, and 200 < 250
        // makes it 3.
        int number = page.cursor / App.pageSize;
        if (App.pageSize * number < page.cursor) {
            number++;
        }
        // Nothing is written for a single page.
        if (number > 1) {
            if (!top_start) {
                writeSeparator();
            }
            // Lists every page number. The page whose first index equals lastIndex is plain text,
            // and the others are entries carrying the page number after a '\000' separator.
            if (page.rows != 2) {
                for (int i = 1; i <= number; i++) {
                    if (App.pageSize * (i - 1) != page.lastIndex) {
                        String parameters = new StringBuffer(App.command(29798)).append('\000')
                                .append(String.valueOf(i)).toString();
                        writeTypedEntry(parameters, new StringBuffer().append(String.valueOf(i))
                                .append('.').toString(), 7 + s);
                    } else {
                        writeStringField(new StringBuffer(String.valueOf(i)).append('.').toString(),
                                s);
                    }
                }

            } else if (page.rows == 2) {
                if (page.lastIndex > 0) {
                    String parameters = new StringBuffer(App.command(29798)).append('\000').append("<<").toString();
                    writeTypedEntry(parameters, "<<", 7 + s);
                }
                if (page.lastIndex + ((Integer) page.items.lastElement()).intValue() < page.cursor) {
                    String parameters = new StringBuffer(App.command(29798)).append('\000').append(">>").toString();
                    writeTypedEntry(parameters, ">>", 7 + s);
                }
            }
            // The separator goes under the links at the top of the page and above them at the
            // bottom.
            if (top_start) {
                writeSeparator();
            }
        }
    }

    private static RecordReader openStream(String res) throws IOException {
        InputStream is = App.openResource(res);
        if (is == null) {
            return null;
        }
        return new RecordReader(is, true);
    }

    public final RecordReader loadPage(final String s, boolean tryAgain, final boolean uiEnabled, String sX) throws Throwable, IOException {
        String s2 = s;
        String s3 = App.normalizeUrl(s, false);
        if (s3.startsWith("file:///")) {
            paused = true;
            App.file = App.ensureFile(App.file);
            App.file.setPath(s3.substring(8));
        }

        if (!paused) {
            connecting = true;
            // The ping connection is static and opened at most once until it is released. A
            // failure only releases it and does not stop the page load.
            if (App.pingEnabled && (cachedConnection == null || cachedInput == null)) {
                try {
                    cachedConnection = (HttpConnection) Connector.open(App.pingUrl, 3, App.useTimeouts);
                    cachedInput = cachedConnection.openDataInputStream();
                    // Traffic counters use fixed estimates for headers and replies, not measured
                    // sizes.
                    int sent = App.pingUrl.length() + 220;
                    App.bytesSent += sent;
                    App.totalBytes += (long) sent;
                    App.bytesReceived += 150;
                    App.totalBytes += 150L;

                } catch (Exception e) {
                    releaseStreams();
                }
            }

            String url = sX;
            try {
                if (App.useProxy) {
                    url = new StringBuffer("socket://").append(App.proxyHost).append(":")
                            .append(App.parseInt(App.proxyPort, -1)).toString();
                    streamConnection = (StreamConnection) Connector.open(url, 3, App.useTimeouts);
                } else {
                    httpConnection = (HttpConnection) Connector.open(url, 3, App.useTimeouts);
                }
                int urlLength = url.length();
                App.bytesSent += urlLength;
                App.totalBytes += (long) urlLength;
            } catch (SecurityException e) {
                errorCode = 1;
                throw e;
            } catch (ConnectionNotFoundException e) {
                errorCode = 2;
                throw e;
            } catch (IOException e) {
                errorText = new StringBuffer().append(errorText).append(e.toString()).toString();
                errorCode = 3;
                throw e;
            } catch (IllegalArgumentException e) {
                errorCode = 4;
                throw e;
            } catch (Throwable e) {
                errorText = new StringBuffer().append(errorText).append(e.toString()).toString();
                errorCode = 5;
                return null;
            }

            if (uiEnabled) {
                setState(1);
            } else {
                setState(11);
            }
            contentType = null;
            String header = "";

            int out_len;
            try {
                out_len = writeHeaders(s);
                if (App.useProxy) {
                    // the proxy gets a hand-built HTTP request over the socket
                    int contentLength = writeBody((DataOutputStream) null, out_len, App.useProxy);
                    String s5 = new StringBuffer().append("POST ").append(sX).append(" HTTP/1.1\r\n").toString();
                    s5 = new StringBuffer(s5).append("Host: ").append(App.hostOf(sX)).append("\r\n").toString();
                    s5 = new StringBuffer(s5).append("Accept: */*\r\n").toString();
                    s5 = new StringBuffer(s5).append("X-Online-Host: ").append(App.hostOf(sX)).append(
                            "\r\n").toString();
                    s5 = new StringBuffer(s5).append("Proxy-Connection: close\r\n").toString();
                    String s9;
                    // The user and password are joined with ':', so a length over 1 means at least
                    // one of them is set.
                    if ((s9 = new StringBuffer().append(App.proxyUser).append(':').append(App.proxyPassword).toString()).length() > 1) {
                        String s10 = new String(MediaUtil.base64Encode(s9.getBytes(), 0, s9.length()));
                        s5 = new StringBuffer(s5).append("Proxy-Authorization: Basic ").append(s10).append(
                                "\r\n").toString();
                    }
                    s5 = new StringBuffer(s5).append("Connection: close\r\n").toString();
                    s5 = new StringBuffer(s5).append("Content-Type: application/xml\r\n").toString();
                    if (noCache) {
                        s5 = new StringBuffer(s5).append("Pragma: No-cache\r\n").toString();
                    }
                    s5 = new StringBuffer(s5).append("Content-Length: ").append(String.valueOf(contentLength))
                            .append("\r\n").toString();
                    header = new StringBuffer(s5).append("\r\n").toString();
                    App.headerBytes += header.length();
                    App.totalBytes += (long) header.length();
                } else {
                    httpConnection.setRequestMethod(HttpConnection.POST);
                    httpConnection.setRequestProperty("Connection", "close");
                    httpConnection.setRequestProperty("Content-Type", "application/xml");
                    if (noCache) {
                        httpConnection.setRequestProperty("Pragma", "No-cache");
                        App.bytesSent += 18;
                        App.totalBytes += 18L;
                    }
                }
                App.bytesSent += 52;
                App.totalBytes += 52L;
                int sent = 263 + App.deviceInfo.length();
                App.bytesSent += sent;
                App.totalBytes += (long) sent;
            } catch (Exception e) {
                errorCode = 7;
                throw e;
            }
            // Checked after each blocking step. Once it reports true the load gives up with null.
            if (resumeIfAborted()) {
                return null;
            }

            DataOutputStream dataOutputStream2;
            if (App.useProxy) {
                dataOutputStream2 = streamConnection.openDataOutputStream();
                dataOutputStream2.write(header.getBytes());
                dataOutputStream2.flush();
            } else {
                dataOutputStream2 = httpConnection.openDataOutputStream();
            }
            try {
                // The timer is paused only while the body is written and rescheduled afterwards.
                page.cancelTimer();
                writeBody(dataOutputStream2, out_len, App.useProxy);
                page.scheduleRefresh();
            } catch (Throwable e) {
                errorCode = 6;
                throw e;
            }
            contentType = null;
            try {
                if (App.useProxy) {
                    inputStream = streamConnection.openInputStream();
                } else {
                    inputStream = httpConnection.openInputStream();
                }
            } catch (InterruptedIOException e) {
                errorCode = 8;
                closeConnections();
                return null;
            } catch (IOException e) {
                errorText = new StringBuffer().append(errorText).append(e.toString()).toString();
                errorCode = 3;
                // Retries exactly once: the nested call passes tryAgain as false.
                if (tryAgain) {
                    closeConnections();
                    return loadPage(s2, false, uiEnabled, sX);
                }
                throw e;
            }
            items[5] = null;
            items[6] = null;

            try {
                if (App.useProxy) {
                    // Takes the status code from the status line, e.g. "HTTP/1.1 200 OK" gives
                    // "200". Anything unparsable becomes -1 and fails the load.
                    responseCode = App.parseInt(readLine(inputStream).substring(9, 12), -1);
                    if (responseCode == -1) {
                        throw new IOException("bad answer from server");
                    }
                    // skip the response headers
                    while (readLine(inputStream).length() != 0) {
                    }
                } else {
                    responseCode = httpConnection.getResponseCode();
                    App.bytesReceived += 100;
                    App.totalBytes += 100L;
                    // For any status other than 200, up to 127 bytes of the reply body are shown
                    // with the code and nothing is loaded.
                    if (responseCode != 200) {
                        int length = (int) httpConnection.getLength();
                        if (inputStream != null && length > 0) {
                            byte[] b = new byte[2048];
                            new DataInputStream(inputStream).readFully(b, 0, Math.min(length, 127));
                            App.messages.show(new StringBuffer().append(responseCode).append(" ")
                                    .append(new String(b).trim()).toString());
                        }
                        return null;
                    }
                }
            } catch (IOException e) {
                errorText = new StringBuffer().append(errorText).append(e.toString()).toString();
                errorCode = 9;
                throw e;
            }
            enableFlags();
            if (resumeIfAborted()) {
                return null;
            }

            if (uiEnabled) {
                setState(2);
            }
            reader = new DecompressingInputStream(this, inputStream, !rawMode
                    && !compressed, true);
        } else {
            if (uiEnabled) {
                setState(1);
            }
            if (resumeIfAborted()) {
                return null;
            }
            enableFlags();
            if (resumeIfAborted()) {
                return null;
            }
            if (uiEnabled) {
                setState(2);
            }

            byte abyte0[];
            // An .omc file is read as: a short length and that many bytes, two UTF strings, then
            // an int length and that many bytes of page data. Only the page data is kept.
            if (s3.toLowerCase().endsWith(".omc")) {
                DataInputStream local_is = new DataInputStream(App.file.openInputStream());
                byte skipped[] = new byte[local_is.readShort()];
                local_is.readFully(skipped);
                local_is.readUTF();
                local_is.readUTF();
                abyte0 = new byte[local_is.readInt()];
                local_is.readFully(abyte0);
                local_is.close();
            } else {
                abyte0 = App.file.readAll();
            }
            reader = new DecompressingInputStream(this, new ByteArrayInputStream(abyte0),
                    BrowserScreen.localCompressed, false);
        }
        RecordReader l_1;
        try {
            l_1 = new RecordReader(reader, true);
            // For local files ready comes from the reader. In both cases the reader is left
            // pending exactly when the page is not ready.
            if (paused) {
                ready = !l_1.pending;
            }
            l_1.pending = !ready;
        } catch (IOException e) {
            errorCode = 3;
            throw e;
        }
        if (resumeIfAborted()) {
            return null;
        }
        if (uiEnabled) {
            setState(3);
        }
        return l_1;
    }
}
