import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class Page
        extends OutputStream
        implements Runnable {

    public ByteArrayOutputStream buffer;
    public String text = "";
    public int mode;
    public int offset;
    public int cacheIndex;
    public boolean errorPage = false;
    public boolean skipLinkEnd = false;
    public boolean localFileList = false;
    public boolean remoteFileList = false;
    public boolean bookmarkList;
    public boolean quickLinkList;
    public boolean skipDoneState;
    public boolean running;
    public boolean silentLoad;
    public boolean loadedFromFile;
    public static boolean headerRequests;
    public boolean legacyFormat;
    public static boolean reloadFromCache = false;
    private BrowserScreen screen;
    public BrowserView view;
    public boolean cancelled;
    private HttpConnection httpConnection;
    private StreamConnection streamConnection;
    private static HttpConnection sharedConnection = null;
    private static DataInputStream sharedInput = null;
    private InputStream inputStream;
    private DataOutputStream out;
    private DecompressingInputStream decompressor;
    public int progressPercent;
    private int lastLength;
    public int contentHeight;
    public byte[] data;
    public int[] lineOffsets;
    public short[] lineHeights;
    public short[] lineAlign;
    public int[] lineBottoms;
    public boolean[] rangeExpanded;
    public int[] rangeStart;
    public int[] rangeEnd;
    public int rangeCount;
    public int rangeIndex;
    public short currentLine;
    private ByteArrayOutputStream outBuffer;
    public int imageCapacity;
    public Image[] images;
    private int[] imageOffsets;
    public FontStyle[] styles;
    private int nextStyle;
    private int styleIndex;
    private FontStyle currentStyle;
    private boolean styleWritten;
    private short backgroundColor;
    private int lineWidth;
    private short markCount;
    public String[] anchorNames;
    public short[] anchorLines;
    public int[] markStarts;
    public int[] markEnds;
    public short[] markStartLines;
    public short[] markEndLines;
    public GameState[] states;
    private int controlCount;
    private byte[] scratch;
    /** Entry slots: 0 url, 1 title, 2 data, 3 path, 4 original url, 7 part number, 8 part count. */
    public Object[] entry;
    private String formAction;
    private int formMethod;
    private String fontPath;
    private int formCount;
    public int imagesWritten;
    public int byteCount;
    private long lastUpdate;
    public boolean forceReload;
    private short lastMark;
    private short anchorCount;
    public int scrollLine;
    private int fragmentLine;
    public String anchor;
    public boolean menuPage;
    public int focusTextColor;
    public int focusBarColor;
    public int state;
    public String redirectUrl;
    public boolean startUrlChanged;
    public boolean localContent;
    public boolean optionsPage;
    public boolean compact;
    /** A menu page (setupMenuPage): the view keeps no history entry for it. */
    public boolean menuOverlay;
    public boolean wrapDisabled;
    public boolean hidden;
    public boolean partial;
    public boolean ownSoftKeys;
    public boolean inputEnabled;
    public SoftKey leftKey;
    public SoftKey rightKey;
    public boolean callPending;
    public boolean smsPage;
    public byte dialogType;
    public boolean authMode;
    private int maxWidth;
    private int lineSpacing;
    public String referrer;
    private int redirects;
    public boolean completed;
    private GameState lastItem;
    private int openLinkTop;
    private int[] openLinks;
    public Image imageNormal;
    public Image icon;
    private byte leadingMarks;
    private int styleOffset;
    public int connectionMode;
    public int codeAbort;
    public String errorText;
    public int responseCode;
    public boolean hasSelection;
    public boolean finished;
    private boolean keepKeys;
    private boolean spareFlag = false;
    public int imageCount;
    public static boolean lastCheckFailed;
    private String requestParams;
    public int startPos;
    private Vector receivedEngines;
    private String savedText = "";
    private byte[] keyBytes = null;
    private boolean dataIncomplete = false;
    private short checksum;
    private boolean checkConfirmed = false;
    private boolean retried;
    public boolean backgroundCheck;
    public boolean proxyTestInProgress;
    public static boolean browseRequested;
    public static boolean busy;
    public boolean fromTextBox;
    public boolean keepText;
    public String cacheName;
    public String currentValue;
    public String callNumber;
    private boolean notifyWhenLoaded;
    public static int editIndex;
    public static String chosenFolder;
    public static String[] accountDraft = null;
    public int sendLength = -1;
    public int sendPos = -1;
    public int maxLineWidth;
    private int alignment;
    /** The page the last menu was opened over, its focused mark (the list row) and link. */
    private static Page menuFor;
    private static int menuRow = -1;
    private static String menuLink;

    /** Name chosen in the save or open dialog, lower-cased; empty for none or "..". */
    private static String selectedName(boolean saving) {
        String name;
        if ((name = saving ? App.saveDialog.selectedName : App.openDialog.selectedName) != null && !name.equals("..")) {
            return name.toLowerCase();
        }
        return "";
    }

    /**
     * Sets the cancelled flag that closeIfCancelled and run() test, and sets status 10.
     */
    public final void cancelLoad() {
        cancelled = true;
        setState(10);
    }

    private void setUrl(String url) {
        entry[0] = url;
    }

    private void setTitle(String title) {
        entry[1] = title;
    }

    private void setData(byte[] data) {
        entry[2] = data;
    }

    public final String getUrl() {
        return (String) entry[0];
    }

    public final String getOriginalUrl() {
        return (String) entry[4];
    }

    public final String getMark() {
        return App.formatUrl(redirectUrl != null && redirectUrl.length() > 0 ? redirectUrl : getUrl(), false);
    }

    public final String getPath() {
        return (String) entry[3];
    }

    /**
     * The anchor is added before the path is joined. A slash is inserted only when neither side
     * supplies one. For example, "host/dir" and "page" give "host/dir/page", and a null path
     * returns the URL alone.
     */
    public final String getFullUrl(boolean withAnchor) {
        String url = getUrl();
        if (withAnchor && anchor != null && url != null) {
            url = new StringBuffer().append(url).append("#").append(anchor).toString();
        }
        String path = getPath();
        if (url != null && path != null) {
            if (!App.endsWith(url, '/') && !App.startsWith(path, '/')) {
                url = new StringBuffer().append(url).append('/').toString();
            }
            return new StringBuffer().append(url).append(path).toString();
        }
        return url;
    }

    /**
     * Adds the part suffix only for multi-part entries with a title. For example, "Title" as part
     * 2 of 3 becomes "Title (2/3)". Slot 8 must hold a Short.
     */
    public final String getTitle(boolean withPart) {
        String title = (String) entry[1];
        if (withPart && entry[8] != null && ((Short) entry[8]).shortValue() > 1 && entry[1] != null) {
            return new StringBuffer().append(title).append(" (").append(entry[7]).append("/").append(entry[8]).append(")")
                    .toString();
        }
        return title;
    }

    /**
     * The stream, decompressor and connections are closed by a TimedAction run through App.execute
     * rather than inline here.
     */
    public final void closeConnection() {
        TimedAction action;
        (action = new TimedAction(26)).items.addElement(inputStream);
        action.items.addElement(decompressor);
        action.items.addElement(httpConnection);
        action.items.addElement(streamConnection);
        App.execute(action);
        scratch = null;
        if (backgroundCheck) {
            backgroundCheck = false;
            screen.showMessage(null, App.text(505), null, 0);
        }
        view.cancelTimer();
    }

    public static void closeSharedConnection() {
        App.close(sharedInput);
        App.close(sharedConnection);
        sharedInput = null;
        sharedConnection = null;
    }

    private boolean closeIfCancelled() {
        if (!cancelled) {
            return false;
        }
        closeConnection();
        return true;
    }

    /**
     * A gateway is used only for non-local pages when a non-empty gateway URL is set.
     */
    public final boolean usesGateway() {
        if (!isLocal() && App.gatewayUrl != null && App.gatewayUrl.length() != 0) {
            return true;
        }
        return false;
    }

    /**
     * A page is local if it is flagged as local content, if its redirect or URL is internal, or if
     * its current or original URL starts with "se:" or "sk:".
     */
    public final boolean isLocal() {
        String url = App.nonNull(getUrl());
        String originalUrl = App.nonNull(getOriginalUrl());
        if (!localContent && !App.isInternalUrl(redirectUrl) && !App.isInternalUrl(url) && !url.startsWith("se:")
                && !url.startsWith("sk:") && !originalUrl.startsWith("se:") && !originalUrl.startsWith("sk:")) {
            return false;
        }
        return true;
    }

    /**
     * State 3 is complete and reports 100. State 6 reports the running percentage, and every other
     * state reports 0.
     */
    public final int getProgress() {
        if (state == 3) {
            return 100;
        }
        if (state == 6) {
            return progressPercent;
        }
        return 0;
    }

    /**
     * While loading, the count comes from the decompressor. Once complete, it is the stored byte
     * count.
     */
    public final int getBytesLoaded() {
        if (state == 3) {
            return byteCount;
        }
        if (state == 6 && decompressor != null) {
            return decompressor.bytesRead;
        }
        return 0;
    }

    public final void run() {
        try {
            if (closeIfCancelled()) {
                return;
            }
            String url = getUrl();
            // With no gateway configured, a background check ends at once by cancelling itself,
            // and a normal load switches to connection mode 2.
            if (App.gatewayUrl == null || App.gatewayUrl.length() == 0) {
                if (backgroundCheck) {
                    cancelLoad();
                    return;
                }
                connectionMode = 2;
            }
            running = true;
            try {
                App.stopRequested = false;
                RecordReader in;
                // A pending reload rebuilds the page from its formatted URL instead of fetching
                // it. Scroll and focus are reset to -1 so the view does not restore the old
                // position.
                if (!backgroundCheck && isBuiltIn(url)) {
                    in = buildPage(url);
                } else if (view.reloadPending && reloadFromCache && !App.isInternalUrl(url)) {
                    proxyTestInProgress = false;
                    view.scrollX = view.scrollY = -1;
                    view.focusOffset = view.focusIndex = -1;
                    in = readCachedCopy(App.formatUrl(getFullUrl(false), false));
                } else {
                    proxyTestInProgress = true;
                    in = loadPage(url, App.reconnect, true, App.proxyUrl);
                }
                // The pending reload is consumed whichever path built the reader.
                view.reloadPending = false;
                // A null reader is turned into an exception so that the outer handler reports it
                // through codeAbort.
                if (in == null) {
                    throw new Exception();
                }
                showPage(in, isBuiltIn(getUrl()), false);
                if (App.vibrateEnabled && notifyWhenLoaded && !cancelled && !backgroundCheck && !fromTextBox) {
                    screen.display.vibrate(500);
                    App.playNotification();
                }
                notifyWhenLoaded = false;
            } catch (OutOfMemoryError e) {
                setState(9);
                if (!backgroundCheck && screen != null) {
                    screen.outOfMemory(1, view);
                }
                cancelLoad();
                closeConnection();
                App.freeMemory();
                screen.repaint();
            }
        } catch (Throwable throwable) {
            if (backgroundCheck) {
                // Only a SecurityException marks the background check as failed. Any other error
                // still back-dates the last check.
                lastCheckFailed = throwable instanceof SecurityException;
                // back-date the last check by 3.5 days
                App.lastCheckTime = System.currentTimeMillis() - 302400000L;
            }
            String detail = describeError(throwable.getMessage());
            StringBuffer sb = new StringBuffer(detail.length() << 1);
            // codeAbort selects the error text. Codes 0 and 8 show no error but still cancel the
            // page below.
            switch (codeAbort) {
                case 0:
                case 8:
                    break;
                case 1:
                    screen.showError(App.text(39));
                    break;
                case 2:
                    screen.showError(sb.append(App.text(68)).append(' ').append(detail).toString());
                    break;
                case 6:
                    screen.showError(new StringBuffer()
                            .append(App.format(109,
                            sb.append(App.text(37)).append(" > ").append(App.text(36)).append(" > ")
                            .append(App.text(63)).append(' ').toString())).append(detail).toString());
                    break;
                case 15:
                    screen.showError(sb.append(App.text(69)).append(' ').append(detail).toString());
                    break;
                default:
                    screen.showError(sb.append(App.text(66)).append(" c:").append(detail).toString());
                    break;
            }
            cancelLoad();
            sb.setLength(0);
            if (App.resetProxyOnError) {
                App.proxyUrl = App.gatewayUrl;
            }
            App.updateStatus();
            return;
        } finally {
            view.cancelTimer();
            running = false;
            // If the load was cancelled, this closes the connection again and re-sets status 10.
            if (closeIfCancelled()) {
                setState(10);
            }
            view.forcePage = false;
            fromTextBox = false;
        }
    }

    /**
     * errorText must not be null. The exception message is included only when errorText is empty.
     * This gives, for example, "(msg: timeout ex= cd=2 resp=0 host=h). ".
     */
    public final String describeError(String message) {
        if (App.proxyUrl != null && App.proxyUrl.length() > 0) {
            return new StringBuffer("(msg: ").append(errorText.length() > 0 ? "" : message).append(" ex=").append(errorText)
                    .append(" cd=").append(codeAbort).append(" resp=").append(responseCode).append(" host=")
                    .append(App.hostOf(App.proxyUrl)).append("). ").toString();
        }
        return "no url proxy";
    }

    /**
     * The URL before the redirect moves to slot 4. The path is cleared so that getFullUrl returns
     * the redirect target alone.
     */
    private void applyRedirect() {
        if (redirectUrl != null && redirectUrl.length() > 0) {
            entry[4] = entry[0];
            entry[0] = redirectUrl;
            entry[3] = null;
        }
    }

    /**
     * With inPlace, the page is re-parsed into the current view, and the local-content flag and
     * the connection are left as they are.
     */
    public final void showPage(RecordReader in, boolean localContent, boolean inPlace) {
        if (!inPlace) {
            this.localContent = localContent;
        }
        boolean parsed = false;
        try {
            if (in == null) {
                cancelLoad();
                return;
            }
            processResponse(in, false, false);
            applyRedirect();
            parsed = true;
            if (cancelled) {
                return;
            }
            if (view != null) {
                view.pageLaidOut();
            }
        } catch (Throwable throwable) {
            // Out-of-memory is rethrown after freeing memory so that the caller's handler in run()
            // sets status 9 and shuts the load down.
            if (throwable instanceof OutOfMemoryError) {
                App.freeMemory();
                throw (OutOfMemoryError) throwable;
            }
            if (!inPlace) {
                if (backgroundCheck) {
                    return;
                }
                screen.showError(new StringBuffer(App.text(66)).append(" b:").append(throwable).toString());
                // An IOException whose message mentions SymbianOS makes the whole load start again
                // through run() on this same thread, once.
                if (!retried && throwable instanceof IOException && throwable.getMessage() != null
                        && throwable.getMessage().indexOf("SymbianOS") != -1) {
                    closeConnection();
                    retried = true;
                    run();
                    retried = false;
                    return;
                }
                // the load ended with the error: the view drops it (else it waits for the timeout)
                cancelLoad();
            }
            return;
        } finally {
            if (!inPlace) {
                if (backgroundCheck) {
                    lastCheckFailed = App.updateCheckFailed;
                    cancelLoad();
                    // The last check time advances only when the response parsed and the update
                    // check did not fail. Without confirmation it is back-dated 3.5 days at 384.
                    if (!App.updateCheckFailed && parsed) {
                        App.lastCheckTime = System.currentTimeMillis();
                        if (!App.bookmarks.loading) {
                            App.loadBookmarks();
                            App.refreshMenu();
                        }
                    }
                    if (!App.updateCheckFailed && !checkConfirmed) {
                        App.lastCheckTime = System.currentTimeMillis() - 302400000L;
                    }
                } else if (fromTextBox) {
                    cancelLoad();
                    if (!keepText && screen.display.getCurrent() instanceof PagedTextBox
                            && ((PagedTextBox) screen.display.getCurrent()).mode == 1) {
                        ((PagedTextBox) screen.display.getCurrent()).setText("");
                    }
                    keepText = false;
                }
                closeConnection();
            } else {
                // An in-place redisplay leaves the connection open and closes only the
                // decompressor.
                screen.show(true, view);
                App.close(decompressor);
            }
            screen.updateView();
        }
    }

    /**
     * Starts a fresh request buffer and writes the page header. A capacity of -1 gives the fixed
     * small header with an object limit of 20. A capacity of 0 sizes the limit from the list shown
     * plus 20; for example, 40 bookmarks give channels 40 and a limit of 60. Any other capacity is
     * used as the limit unchanged.
     */
    private void writeHeader(int capacity) throws IOException {
        String url;
        if ((url = getUrl()) == null) {
            url = "";
        }
        int pageId = App.pageId(url);
        outBuffer = new ByteArrayOutputStream(6000);
        out = new DataOutputStream(outBuffer);
        // DataOutputStream.write(int) keeps only the low eight bits, so 280 goes out as the byte
        // 24.
        out.write(280);
        out.write(51);
        out.writeInt(10000);
        out.writeInt(3000);
        int objectLimit;
        if (capacity == -1) {
            out.writeShort(30);
            out.writeShort(0);
            out.writeShort(0);
            out.writeShort(20);
            out.writeShort(3000);
            out.writeInt(15000);
            objectLimit = 20;
        } else {
            int channels = 30;
            int objects = 180;
            // Bookmark pages 97 and 98 size to the bookmark list only when it has entries.
            // Otherwise the cache, history or list view may set the size, and the defaults of 30
            // and 180 apply.
            if (pageId != 98 && pageId != 97 || App.bookmarks == null || App.bookmarks.entries == null) {
                if (pageId == 53265 && App.quickLinks != null && App.quickLinks.entries != null) {
                    objects = channels = App.quickLinks.entries.size();
                } else if (pageId == 87 && App.history != null && App.history.size() > 180) {
                    objects = channels = App.history.size();
                } else if (pageId == 53269) {
                    objects = channels = screen.cache.entries.size();
                }
            } else {
                objects = channels = App.bookmarks.entries.size();
            }
            out.writeShort(channels);
            out.writeShort(5);
            out.writeShort(20);
            out.writeShort(channels);
            out.writeShort(3000);
            out.writeInt(15000);
            objectLimit = capacity != 0 ? capacity : objects + 20;
        }
        out.writeShort(objectLimit);
        out.writeShort(1);
        out.writeShort(1);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        int features = 0;
        // leadingMarks is a field that nothing here clears, so once a compact home header sets it,
        // every later header from this page carries it too.
        if (!App.customHome && url.equals(App.homeUrl)) {
            features = 2;
            if (App.compactHome) {
                leadingMarks = 1;
            }
        } else if (pageId == 29518 || pageId == 29810 || pageId == 25392 || pageId == 25393) {
            features = 1;
        }
        out.write(leadingMarks);
        out.writeShort(0);
        out.writeShort(features);
        out.writeShort(0);
    }

    /**
     * The buffer is sized at one sixth above size. For example, 6000 gives a buffer of 7000.
     */
    private void beginTextPage(int size, short partCount) throws IOException {
        outBuffer = new ByteArrayOutputStream(size + size / 6);
        out = new DataOutputStream(outBuffer);
        out.write(280);
        out.write(51);
        out.writeInt(size);
        out.writeInt(size + size / 6);
        out.writeShort(0);
        out.writeShort(5);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeInt(0);
        out.writeShort(2000);
        out.writeShort(1);
        out.writeShort(1);
        out.writeShort(0);
        out.writeShort(partCount);
        out.writeShort(0);
        out.write(0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
    }

    /**
     * A null string is written as the text "null". writeUTF throws UTFDataFormatException when the
     * encoded text exceeds 65535 bytes.
     */
    private void writeStyledText(String content, int style) throws IOException {
        out.write(89);
        out.write(style + styleOffset);
        out.write(84);
        if (content == null) {
            content = "null";
        }
        out.writeUTF(content);
    }

    private void writeLiteralText(String content, int style) throws IOException {
        out.write(89);
        out.write(style + styleOffset);
        out.write(85);
        if (content == null) {
            content = "null";
        }
        out.writeUTF(content);
    }

    private void writeStringId(int value) throws IOException {
        out.write(68);
        out.writeShort(App.mapId(value));
    }

    private void writeColor(int color) throws IOException {
        out.write(12);
        out.writeInt(color);
    }

    /**
     * Decodes image bytes into the view's image cache under their name once. The first 100 images
     * are then written as cache references by index. After that, or with no cache, a known icon is
     * used, and otherwise the raw bytes are written inline.
     */
    private void writeImg(String name, byte[] bytes, boolean builtIn) throws IOException {
        if (!builtIn && name != null && (view.imageCache == null || !view.imageCache.containsKey(name))) {
            // A name with no bytes becomes a placeholder icon, and nothing is cached for it.
            if (bytes == null || bytes.length == 0) {
                writeIcon(App.iconIndex(name, -1) == 17 ? 17 : 11, 12, 12, 0, 32666);
                return;
            }
            if (view.imageCache != null) {
                view.imageCache.put(name, Image.createImage(bytes, 0, bytes.length));
            }
        }
        if (!builtIn && view.imageCache != null && imageCount < 100) {
            view.imageNames[imageCount] = name;
            writeIcon(imageCount, 12, 12, 0, 32766);
            imageCount++;
            return;
        }
        int iconId;
        if ((iconId = App.iconIndex(name, -1)) != -1) {
            writeIcon(iconId, 12, 12, 0, 32666);
            return;
        }
        writeImgdata(bytes, 12, 12, 0);
    }

    /**
     * The id is stored as base + imageIndex - 100 in a short. For example, image index 5 with base 32766 is
     * written as 32671.
     */
    private void writeIcon(int imageIndex, int w, int h, int imageFlags, int base) throws IOException {
        out.write(75);
        out.writeShort(w);
        out.writeShort(h);
        out.writeShort(base + imageIndex - 100);
        out.writeByte(imageFlags);
    }

    private void writeImgdata(byte[] bytes, int w, int h, int imageFlags) throws IOException {
        out.write(73);
        out.writeShort(w);
        out.writeShort(h);
        out.writeShort(bytes.length);
        out.writeShort(0);
        out.writeByte(imageFlags);
        out.write(bytes);
    }

    private void writeByte(int value) throws IOException {
        out.write(value);
    }

    private void writeShort(short value) throws IOException {
        out.writeShort(value);
    }

    private void writeUtf(String value) throws IOException {
        out.writeUTF(value);
    }

    private void linkTag(String url, String label) throws IOException {
        writeStyledLink(url, label, 7);
    }

    /**
     * A link is written as byte 76, then the target, the styled text and byte 69.
     */
    private void writeStyledLink(String url, String label, int style) throws IOException {
        writeByte(76);
        writeUtf(url);
        writeStyledText(label, style);
        writeByte(69);
    }

    /**
     * Closes the record with 66 and 81 and returns the buffered bytes as a reader.
     */
    private RecordReader endPage() throws IOException {
        writeByte(66);
        writeByte(81);
        return new RecordReader(new ByteArrayInputStream(outBuffer.toByteArray(), 0, outBuffer.size()), true);
    }

    private void writeLineBreak() throws IOException {
        writeByte(66);
    }

    private void writeSpacer(int width) throws IOException {
        writeByte(122);
        writeByte(0);
        writeByte(width);
    }

    private void writeTextInput(int inputMode, String name, String value) throws IOException {
        writeByte(120);
        writeByte(inputMode);
        writeUtf(name);
        writeUtf(value);
    }

    /**
     * Writes one list entry. Entries without a URL or title produce nothing. In tree mode, only
     * entries whose folder equals the current path are listed.
     */
    private void writeListEntry(FileBrowser list, Object[] item, boolean flatList, boolean choosing,
            int position, char separator, boolean showPart) throws IOException {
        String url;
        String title;
        if (item != null && (url = (String) item[0]) != null && (title = (String) item[1]) != null) {
            if (showPart && item[8] != null && ((Short) item[8]).shortValue() > 1) {
                title = new StringBuffer().append(title).append(" (").append(item[7]).append('/').append(item[8]).append(')')
                        .toString();
            }
            byte[] iconBytes = (byte[]) item[2];
            String folder = (String) item[4];
            if (!choosing && !flatList) {
                // The ".." item is written once per listing, because parentRowPending is cleared as soon
                // as it is emitted.
                if (list.parentRowPending && !list.currentPath.equals("/")) {
                    list.parentRowPending = false;
                    writeIconLink(App.pageUrl(25700), "..", 1, null, -1, false, 7, false);
                    writeLineBreak();
                }
                if (folder != null && folder.equals(list.currentPath)) {
                    if (position != -1) {
                        list.indexMap.addElement(new Integer(position));
                    }
                    boolean isFolder = App.pageUrl(26210).equals(url) || App.entryType(item) == 4;
                    if (isFolder) {
                        // drop the trailing separator from folder names
                        title = title.substring(0, title.length() - 1);
                    }
                    int markIcon = list.selectedItems != null && list.selectionPath != null && list.selectedItems.contains(item)
                            && list.selectionPath.equals(list.currentPath) ? 23 : -1;
                    if (list == App.bookmarks) {
                        writeIconLink(url, title, isFolder ? 2 : -1, iconBytes, markIcon, !isFolder, markIcon != -1 ? 8 : 7, false);
                        return;
                    }
                    if (list == App.quickLinks) {
                        if (!isFolder) {
                            // Cache files are keyed by their list position rather than their URL.
                            url = String.valueOf(position);
                        }
                        writeIconLink(url, title, isFolder ? 2 : -1, null, markIcon, false, markIcon != -1 ? 8 : 7, true);
                    }
                }
                return;
            }
            writeLinkItem(title, url, iconBytes, separator, flatList, -1);
            return;
        }
    }

    private void writeTitle(String title) throws IOException {
        writeByte(43);
        out.write(84);
        out.writeUTF(title);
    }

    /**
     * If the path encodes to a non-null value, its "t" parameter becomes the login name and no
     * page is built. The login page opens only for names longer than two characters. Otherwise a
     * form with fields "t" and "_s_" is built.
     */
    private RecordReader buildCredentialsPage() throws IOException {
        leftKey = BrowserScreen.okKey;
        rightKey = BrowserScreen.backKey;
        String query;
        if ((query = App.encode(getPath(), true, false)) != null) {
            screen.loginName = getQueryParam(query, "t");
            screen.loginToken = null;
            view.invalidate(false);
            if (screen.loginName != null && screen.loginName.length() > 2) {
                view.loadUrl(App.pageUrl(517), false, true, App.pageUrl(517), null);
            }
            return null;
        }
        writeFormPageStart(111, 88);
        StringBuffer sb = new StringBuffer(0);
        writeStyledText(App.text(385), 0);
        writeLineBreak();
        writeStyledText(sb.append(App.text(114)).append(": ").toString(), 2);
        writeTextInput(2, "t", App.nonNull(screen.loginName));
        writeLineBreak();
        sb.setLength(0);
        writeStyledText(sb.append(App.text(384)).append(": ").toString(), 2);
        writeTextInput(4, "_s_", App.nonNull(screen.loginSecret));
        return endPage();
    }

    private RecordReader buildMenuPage() throws IOException {
        menuPage = true;
        focusTextColor = App.colors[10];
        focusBarColor = App.colors[12];
        leftKey = BrowserScreen.selectKey;
        rightKey = BrowserScreen.backKey;
        writePageStart(App.text(36), null);
        lineSpacing = 4;
        optionsPage = true;
        linkTag(App.pageUrl(75), App.text(63));
        writeLineBreak();
        linkTag(App.pageUrl(76), App.text(30));
        writeLineBreak();
        if (App.portalUrl != null && App.portalUrl.length() > 0) {
            linkTag(App.portalUrl, App.text(19));
            writeLineBreak();
        }
        if (App.infoUrl != null && App.infoUrl.length() > 0) {
            new StringBuffer(0);
            linkTag(new StringBuffer(App.infoUrl).append("?w=").append(BrowserScreen.screenWidth()).append("&h=")
                    .append(BrowserScreen.screenHeight()).append("&m=").append(App.memoryUsed - App.memoryBase)
                    .append("&ma=").append(App.memoryTotal).append("&pl=").append(App.encode(App.platformName, true, true))
                    .append("&url=")
                    .append(App.formatUrl(App.encode(view.urlOf(view.currentEntry), true, true), false))
                    .append("&mv=").append("v.2.06_20080205").append("&fs=").append(App.fontSize).append("&rs=")
                    .append(App.scaleFactor).toString(),
                    App.text(84));
            writeLineBreak();
        }
        if (App.showExtras) {
            linkTag(App.pageUrl(88), App.text(383));
            writeLineBreak();
        }
        linkTag(App.pageUrl(89), App.text(2));
        return endPage();
    }

    /**
     * A page to load url: title is shown until the server sends one, path is the data of a
     * submitted form (sent as parameter 'j'), and reload asks for a fresh copy (no-cache, saved
     * copy replaced, position kept).
     */
    public Page(BrowserScreen owner, BrowserView view, String url, String title, String path, boolean reload) {
        screen = owner;
        this.view = view;
        entry = new Object[9];
        setUrl(url);
        setTitle(title);
        entry[3] = path;
        forceReload = reload;
        errorText = "";
    }

    /**
     * Rebuilds the page from its saved copy in the disk cache, read as loadPage reads a saved .omc
     * file; null when there is no copy.
     */
    private RecordReader readCachedCopy(String url) throws IOException {
        ItemData saved;
        if (screen.cache == null || (saved = screen.cache.findRecord(url, getOriginalUrl(), true)) == null) {
            return null;
        }
        return readSaved(saved.buffer.toByteArray());
    }

    /** Reads a saved copy of this page (the record stream as it was received) back through its streams. */
    final RecordReader readSaved(byte[] bytes) throws IOException {
        decompressor = new DecompressingInputStream(this, new ByteArrayInputStream(bytes), BrowserScreen.localCompressed, false);
        RecordReader in = new RecordReader(decompressor, true);
        legacyFormat = !in.modern;
        in.pending = !legacyFormat;
        return in;
    }

    /**
     * The load is over: finished (state 8), out of memory (9) or cancelled (10).
     */
    public final boolean isFinished() {
        return state == 8 || state == 9 || state == 10;
    }

    /** Built here, not fetched: internal pages, the pseudo-URLs of their links and forms, list row keys. */
    private boolean isBuiltIn(String url) {
        return App.isInternalUrl(url) || url.startsWith("goto:") || url.startsWith("search:") || url.startsWith("setsrh:")
                || url.startsWith("setfac:") || url.startsWith("server:") || url.startsWith("tel:") || url.startsWith("sms:")
                || url.indexOf(':') < 0 && view.currentPage != null && view.currentPage.isLocal();
    }

    /** The list page code shows: the bookmarks (97, 98) or the second list (53265), else null. */
    private static FileBrowser listOf(int code) {
        return code == 97 || code == 98 ? App.bookmarks : code == 53265 ? App.quickLinks : null;
    }

    /** A paged list's first row after a step of one page forward or back from start, not below 0. */
    private static int turn(int start, boolean forward) {
        return App.max(0, start + (forward ? App.pageSize : -App.pageSize));
    }

    /** Shows url in place of this page: built here when it is built-in, else fetched. */
    private RecordReader go(String url) throws Throwable {
        setUrl(url);
        setTitle(null);
        entry[3] = null;
        return isBuiltIn(url) ? buildPage(url) : loadPage(url, App.reconnect, true, App.proxyUrl);
    }

    /** The address engine {@code index} searches {@code query} at: the query replaces "%s", else ends it. */
    private static String searchUrl(int index, String query) {
        String url = (String) App.searchEngineField(index, 0);
        int at = url.indexOf("%s");
        query = App.encode(query, true, true);
        return at < 0 ? url + query : url.substring(0, at) + query + url.substring(at + 2);
    }

    /**
     * The dispatcher: builds the internal page of url (its builder applies a form posted to it and
     * returns null) or does what a pseudo-URL of a built-in page means. Null: nothing to show. A
     * menu or a dialog shown now stands for the page the menu was opened over (menuFor, menuRow).
     */
    private RecordReader buildPage(String url) throws Throwable {
        initStyles(13);
        maxWidth = view.right - view.left - (view.marginX << 1);
        String path = getPath();
        String query = App.encode(getQueryParam(path, "q"), true, false);
        Page shown = view.currentPage;
        boolean fromMenu = shown != null && (shown.menuOverlay || shown.dialogType != 0);
        Page under = fromMenu ? menuFor : shown;
        int underCode = under == null ? -1 : App.pageId(under.getUrl());
        int row = fromMenu ? menuRow : shown == null ? -1 : shown.findMarkIndex(view.selected);
        FileBrowser list = listOf(underCode);
        FilePane pane = FilePane.of(underCode);
        int code = App.pageId(url);
        // the focused row's entry, for the row actions and row keys (the list page is built as shown)
        Object[] item = list == null || (code < 281 || code > 284) && url.indexOf(':') >= 0 ? null : list.getItem(row);
        if (url.startsWith("goto:")) {
            return App.isEmpty(query) ? null : go(App.completeUrl(query));
        }
        if (url.startsWith("search:")) {
            // no engine given, or nothing to search: the engines to choose from, the query kept
            int engine = App.findSearch(url);
            if (engine >= 0 && !App.isEmpty(query)) {
                return go(searchUrl(engine, query));
            }
            setUrl(App.pageUrl(287));
            return buildPage(getUrl());
        }
        if (url.startsWith("setsrh:")) {
            App.searchEngine = App.parseInt(url.substring(10), 0);
            App.saveSettings();
            query = shown == null ? null : App.encode(getQueryParam(shown.getPath(), "q"), true, false);
            if (!App.isEmpty(query) && App.findSearch(url) >= 0) {
                return go(searchUrl(App.searchEngine, query));
            }
            view.goBack(false);
            return null;
        }
        if (url.startsWith("setfac:")) {
            FtpSession.connect(App.parseInt(url.substring(10), 0));
            return null;
        }
        if (url.startsWith("server:")) {
            return buildLicensePage();
        }
        if (url.startsWith("tel:")) {
            return showCallLink();
        }
        if (url.startsWith("sms:")) {
            return showSmsLink();
        }
        if (url.indexOf(':') < 0) {
            // a row key: a note opens in its editor, a file list follows the name
            if (list == App.quickLinks && item != null) {
                return go(App.pageUrl(282));
            }
            FilePane.follow(shown.getUrl(), url);
            return null;
        }
        if (url.startsWith(App.pageUrl(29798) + '\0')) {
            // a page link of the text viewer: the page number follows the '\0'
            return openText(App.file.readBytes(), App.parseInt(url.substring(url.indexOf('\0') + 1), 1));
        }
        switch (code) {
            case 75:
                return buildInfoTextPage();
            case 76:
                return buildKeyHelp();
            case 80:
                return buildLicensePage();
            case 87:
                return buildHistory();
            case 88:
                return buildCredentialsPage();
            case 89:
                return buildAboutPage();
            case 97:
            case 98:
                return buildListing(App.bookmarks, false);
            case 53265:
                App.loadQuickLinks();
                return buildListing(App.quickLinks, false);
            case 101:
            case 53266:
                App.loadQuickLinks();
                // a new bookmark is of the page shown, or of the link a menu was opened for
                item = code != 101 || path != null || list != null ? null : fromMenu && menuLink != null
                        ? new Object[] {menuLink, null, null, null} : under == null || under.isLocal() ? null : under.entry;
                return buildEntryEditor(code == 101 ? App.bookmarks : App.quickLinks, item, -1);
            case 153:
            case 53267:
                App.loadQuickLinks();
                return buildFolderEditor(code == 153 ? App.bookmarks : App.quickLinks, null, -1);
            case 25700:
            case 26210:
                // ".." and a folder row: the list shows the other folder in place of this one
                if (list == null) {
                    return null;
                }
                if (code == 26210) {
                    list.enterDirectory(row);
                } else if (list == App.bookmarks) {
                    App.jumpRight = list.goToParent();
                } else {
                    App.jumpDown = list.goToParent();
                }
                view.loadUrl(under.getUrl(), false, false, null, null);
                return null;
            case 53269:
                return buildFileList();
            case 53270:
            case 53271:
                screen.cache.firstRow = turn(screen.cache.firstRow, code == 53270);
                view.loadUrl(App.pageUrl(53269), false, false, null, null);
                return null;
            case 26189:
            case 61441:
                return showFileList(code == 26189);
            case 61472:
            case 61473:
                if (underCode == 26189) {
                    App.localListStart = turn(App.localListStart, code == 61472);
                } else {
                    App.remoteListStart = turn(App.remoteListStart, code == 61472);
                }
                view.loadUrl(under.getUrl(), false, false, null, null);
                return null;
            case 53262:
                return showFileInfo();
            case 17456:
            case 61456:
                return showSettingsMenu(code == 61456);
            case 17462:
                return showDeviceInfo();
            case 61446:
                return accountList();
            case 61448:
                // a new account; with a folder taken in the chooser (chosenFolder), the draft at its editIndex
                RecordReader draft = chosenFolder == null ? buildAccountPage(null, -1) : buildAccountPage(accountDraft, editIndex);
                chosenFolder = null;
                return draft;
            case 24889:
                App.showLocalFiles(15);
                return null;
            case 298:
            case 17461:
                // "Browse...": the form is sent, and its builder opens the folder chooser; "Save"
                // (298) of the menu over an options page sends that page's form
                Page form = code == 298 ? under : shown;
                for (int i = 0; form.states != null && i < form.states.length; i++) {
                    if (form.states[i] != null && form.states[i].url != null) {
                        browseRequested = code == 17461;
                        screen.submit(form, form.states[i]);
                        break;
                    }
                }
                return null;
            case 28739:
                // "Choose folder..." opens the local list as the storage page's folder chooser; on a chooser's
                // menu it takes the folder shown into the account's draft (mode 20) or the storage folder, and
                // that form comes back in the chooser's place (back from the menu, then the form without a step)
                if (underCode != 26189) {
                    App.showLocalFiles(3);
                    return null;
                }
                if (view.mode == 20) {
                    chosenFolder = App.localFiles.getPath();
                } else {
                    DiskCache.prefix = App.localFiles.getPath();
                }
                view.goBack(false);
                view.loadUrl(App.pageUrl(view.mode == 20 ? 61448 : 29518), false, false, null, null);
                return null;
            case 17235:
                screen.show(new OptionsScreen());
                return null;
            case 17458:
            case 28786:
                // these two forms mark their settings changed, which are saved here; the connection
                // form sent from the menu goes back to its page, as the other forms do
                RecordReader built = code == 17458 ? showNetworkSettings() : buildRefreshSettings();
                boolean sent = App.settingsChanged;
                if (sent || App.intervalChanged) {
                    App.settingsChanged = App.intervalChanged = false;
                    App.saveSettings();
                    if (sent && fromMenu) {
                        view.goBack(false);
                    }
                }
                return built;
            case 290:
                return buildDisplaySettings();
            case 29518:
                return buildStorageSettings();
            case 29509:
                return buildServerPage();
            case 29524:
                return buildGeneralSettings();
            case 29508:
                return buildAdvancedSettings();
            case 25392:
                App.totalSent = App.totalReceived = 0;
                App.saveSettings();
                return showSystemInfo();
            case 25393:
                if (screen.cache != null && screen.cache.entries != null) {
                    screen.cache.clear(true);
                }
                App.cacheBytes = 0;
                return showSystemInfo();
            case 25394:
                App.memoryLimit = 0;
                App.timeout = 60;
                App.applyMemoryLimit();
                view.loadUrl(App.pageUrl(29810), false, false, null, null);
                return null;
            case 29810:
                return showSystemInfo();
            case 53251:
                // sent without "Replace with", the form finds as the page find does (back to the viewer, then the jump)
                return path != null && !hasQueryParam(path, "r") ? handleSearchForm() : handleReplaceForm();
            case 30323:
                // the text viewer again, drawn from its text as it is now (after a replace)
                return buildTextPage((short) 0);
            case 285:
            case 29556:
                // both read the page shown: from a menu, that page comes back first
                if (fromMenu && shown.menuOverlay) {
                    view.goBack(false);
                    if (view.currentPage == under) {
                        view.loadUrl(url, false, true, null, null);
                    }
                    return null;
                }
                return code == 285 ? buildInfoPage() : handleSearchForm();
            case 115:
                return buildStartPage();
            case 270:
            case 272:
            case 288:
            case 289:
            case 294:
            case 295:
                return buildMenu(code, shown);
            case 273:
                return buildMenuPage();
            case 281:
                // open the entry or link
                if (underCode == 61446) {
                    FtpSession.connect(row);
                    return null;
                }
                if (list == App.quickLinks && item != null) {
                    return go(App.pageUrl(282));
                }
                if (item != null && App.entryType(item) == 4) {
                    list.enterDirectory(row);
                    view.goBack(false);
                    return null;
                }
                return item != null ? go((String) item[0]) : menuLink != null && list == null ? go(menuLink) : null;
            case 282:
                // edit the entry
                if (underCode == 61446) {
                    return row < 0 || row >= App.accounts.size() ? null : buildAccountPage((String[]) App.accounts.elementAt(row), row);
                }
                return item == null ? null : App.entryType(item) == 4 ? buildFolderEditor(list, item, row) : buildEntryEditor(list, item, row);
            case 283:
                // delete: asked first (the answer comes to 286)
                if (underCode == 87 || underCode == 53269) {
                    dialogType = (byte) (underCode == 87 ? 8 : 9);
                } else if (underCode == 61446 && row >= 0) {
                    dialogType = 11;
                } else if (pane != null) {
                    dialogType = 7;
                    entry[3] = pane.multiSelect ? pane.selected.size() + App.text(450) : pane.current;
                } else if (item != null) {
                    dialogType = (byte) (list == App.bookmarks ? 2 : 3);
                    entry[3] = list.describeItem(row);
                } else {
                    return null;
                }
                return buildDialog();
            case 284:
                // move: the first call takes the entry, the next puts it at the focused row
                if (list != null && list.hasSelection) {
                    list.moveSelection(row);
                    App.saveState(false, true);
                } else if (item != null) {
                    list.selectItem(row);
                }
                view.goBack(false);
                return null;
            case 286:
                // the dialog's yes
                switch (shown == null ? 0 : shown.dialogType) {
                    case 2:
                    case 3:
                        list.deleteItems(row);
                        break;
                    case 7:
                        pane.delete(); // the job shows its progress, then the list
                        return null;
                    case 8:
                        App.history.removeAllElements();
                        break;
                    case 9:
                        if (screen.cache.entries != null) {
                            screen.cache.clear(true);
                        }
                        break;
                    case 11:
                        App.accounts.removeElementAt(row);
                        App.saveAccounts();
                        break;
                    default:
                        return null;
                }
                App.saveState(false, true);
                view.goBack(false);
                return null;
            case 61442:
            case 61443:
            case 61452:
                // download, upload, disconnect
                App.activeSession.start(code == 61442 ? FtpSession.DOWNLOAD : code == 61443 ? FtpSession.UPLOAD : FtpSession.QUIT, null);
                return null;
            case 61444:
                pane.mark(pane.current);
                view.goBack(false);
                return null;
            case 61445:
                pane.rename(null);
                return null;
            case 61447:
                pane.mkdir(null);
                return null;
            case 61449:
            case 61450:
                // copy or move the marked files here
                App.localFiles.paste(code == 61450);
                return null;
            case 61451:
                App.activeSession.showInfo();
                return null;
            case 287:
                // the chooser, also before there are engines: its "se:" link fetches them, and the list goes back past it
                if (App.searchEngines == null) {
                    App.searchEngines = new Vector();
                }
                return buildSearchEngines();
            case 296:
                return buildStartChoicePage();
            case 297:
                screen.exit();
                return null;
            case 33:
            case 61:
                // key actions (numbered by their label): go to an address, full screen
                screen.perform(code);
                return null;
            case 30568:
                screen.rotated = !screen.rotated;
                view.goBack(false);
                return null;
            case 43690:
                return go(App.homeUrl);
            case 43691:
                return App.history == null || App.history.isEmpty() ? null : go((String) ((Object[]) App.history.lastElement())[0]);
            default:
                return null;
        }
    }

    /**
     * The options menu (270, and 289 for a focused item that is no link) with the actions of the
     * focused list entry first, those actions alone for a focused link or entry (288, 294, 295 an account), and the
     * settings menu (272); all for the page they are opened over. Over an options page with a form
     * the menu offers to send it (298).
     */
    private RecordReader buildMenu(int code, Page shown) throws IOException {
        if (shown != null && !shown.menuOverlay) {
            menuFor = shown;
            menuRow = shown.findMarkIndex(view.selected);
            menuLink = code == 288 || code == 294 ? shown.getStringAt(view.selected) : null;
            FilePane.focus(shown.getUrl(), shown.getStringAt(view.selected));
        }
        setupMenuPage();
        leftKey = BrowserScreen.selectKey;
        rightKey = BrowserScreen.backKey;
        if (code == 272) {
            writeMenuItem(290, 125, false);
            writeMenuItem(29518, 147, false);
            writeMenuItem(29509, 168, false);
            writeMenuItem(29524, 169, false);
            writeMenuItem(29508, 170, false);
            if (App.connection != null) {
                writeMenuItem(17458, 171, false);
            }
            writeMenuItem(28786, 189, false);
            writeMenuItem(287, 44, false);
            writeMenuItem(29810, 162, false);
            writeMenuItem(61, 61, false);
            writeMenuItem(30568, 255, false);
            return endPage();
        }
        int underCode = menuFor == null ? -1 : App.pageId(menuFor.getUrl());
        FileBrowser list = listOf(underCode);
        boolean accounts = underCode == 61446;
        if (list != null || accounts) {
            if (accounts ? menuRow >= 0 && menuRow < App.accounts.size() : list.getItem(menuRow) != null) {
                writeMenuItem(281, 601, false);
                writeMenuItem(282, 609, false);
                writeMenuItem(283, 15, false);
            }
            if (list != null && (list.hasSelection || list.getItem(menuRow) != null)) {
                writeMenuItem(284, 184, false);
            }
            writeMenuItem(list == App.bookmarks ? 101 : accounts ? 61448 : 53266, list == App.bookmarks ? 154 : accounts ? 501 : 414, false);
            if (list != null) {
                writeMenuItem(list == App.bookmarks ? 153 : 53267, 116, false);
            }
        } else if (underCode == 26189 || underCode == 61441) {
            boolean remote = underCode == 61441;
            if (remote) {
                writeMenuItem(61442, 28, false);
                writeMenuItem(61443, 606, false);
            }
            if (!remote && (view.mode == 2 || view.mode == 3 || view.mode == 20)) {
                writeMenuItem(28739, 362, false);
            }
            writeMenuItem(61444, 616, false);
            writeMenuItem(61445, 609, false);
            writeMenuItem(283, 15, false);
            writeMenuItem(61447, 116, false);
            if (!remote) {
                writeMenuItem(61449, 173, false);
                writeMenuItem(61450, 184, false);
            }
            writeMenuItem(53262, 257, false);
            if (remote) {
                writeMenuItem(61451, 287, false);
                writeMenuItem(61452, 604, false);
            }
        } else if (menuLink != null) {
            writeMenuItem(281, 601, false);
            writeMenuItem(101, 154, false);
        } else if (menuFor != null && menuFor.optionsPage && menuFor.states != null) {
            writeMenuItem(298, 600, false);
        }
        if (underCode == 87 || underCode == 53269) {
            writeMenuItem(283, 15, false);
        }
        if (code == 270 || code == 289) {
            boolean web = menuFor != null && !menuFor.isLocal();
            writeSeparator();
            writeMenuItem(296, 185, false);
            writeMenuItem(33, 33, false);
            writeMenuItem(98, 7, false);
            if (web) {
                writeMenuItem(101, 154, false);
                writeMenuItem(29556, 158, false);
                writeMenuItem(285, 49, false);
            }
            writeMenuItem(87, 17, false);
            writeMenuItem(53265, 414, false);
            writeMenuItem(53269, 578, false);
            writeMenuItem(61446, 495, false);
            writeFileManagerItem();
            writeMenuItem(272, 9, false);
            writeMenuItem(273, 36, false);
            writeMenuItem(297, 607, false);
        }
        return endPage();
    }

    /** Lists the actions bound to the number keys and the key combinations. */
    private RecordReader buildKeyHelp() throws IOException {
        leftKey = BrowserScreen.okKey;
        rightKey = BrowserScreen.backKey;
        writePageStart(App.text(30), null);
        StringBuffer buffer = new StringBuffer(0);
        // Codes 48 to 57 are the characters '0' to '9'. The cast below prints the digit itself.
        for (int key = 48; key < 58; key++) {
            String label;
            // with navigation keys on, keys 2, 4, 5, 6 and 8 are not listed
            if ((!App.navKeys || App.navKeys && "24568".indexOf(key) == -1) && (label = App.keyLabel(screen.keyAction(key, false))) != null && label.length() != 0) {
                writeStyledText(buffer.append((char) key).append(": ").toString(), 3);
                // The buffer is reused for each key, so it is emptied after every prefix.
                buffer.setLength(0);
                writeStyledText(label, 0);
                writeLineBreak();
            }
        }
        writeLineBreak();
        writeSeparator();
        // The second pass lists "#" followed by a digit, using the bindings returned for the
        // second flag.
        for (int key = 48; key < 58; key++) {
            String label;
            if ((label = App.keyLabel(screen.keyAction(key, true))) != null && label.length() != 0) {
                writeStyledText(buffer.append("#").append((char) key).append(": ").toString(), 3);
                buffer.setLength(0);
                writeStyledText(label, 0);
                writeLineBreak();
            }
        }
        // Cleared only once both key passes have been written.
        screen.keysChanged = false;
        writeLineBreak();
        writeSeparator();
        writeStyledText("#, #: ", 3);
        writeStyledText(App.text(33), 0);
        writeLineBreak();
        writeStyledText("*, *: ", 3);
        writeStyledText(App.text(61), 0);
        writeLineBreak();
        writeStyledText("*, #: ", 3);
        writeStyledText(App.text(154), 0);
        writeLineBreak();
        writeStyledText("#, *: ", 3);
        writeStyledText(App.text(153), 0);
        writeLineBreak();
        writeStyledText("#, <-o->: ", 3);
        writeStyledText(App.text(386), 0);
        return endPage();
    }

    private RecordReader buildInfoTextPage() throws IOException {
        leftKey = BrowserScreen.okKey;
        rightKey = BrowserScreen.backKey;
        writePageStart(App.text(63), null);
        licenseBlock();
        return endPage();
    }

    private RecordReader buildStartPage() throws Exception {
        writePageStart(App.appName, "goto:///");
        finished = true;
        writeHeading(App.text(572), new StringBuffer().append(App.sectionPrefix).append("0").toString());
        writeByte(40);
        writeTextInput(3, "q", "");
        writeByte(102);
        writeByte(86);
        short lineHeight = App.fontHeight(BrowserScreen.font, compact);
        // The logo is resolved once and cached in logos[0]. Later start pages reuse it and skip
        // the engine index check below.
        if (App.logos[0] == null) {
            Image logo = null;
            if (App.logoId != -1) {
                int logoId = App.logoId;
                if (lineHeight > 16) {
                    logoId = App.largeLogoId;
                }
                // When the logo fails to load, both ids are set to -1 so later builds skip loading
                // and fall back to icon 18. logoChanged flags the new logo setting.
                if ((logo = App.loadLogo(logoId)) == null) {
                    App.largeLogoId = -1;
                    App.logoId = -1;
                    App.logoName = "default";
                    App.logoFailed = true;
                }
            }
            if (logo == null) {
                logo = App.icons[18];
            }
            App.logos[0] = logo;
            // An engine index past the end of the list, e.g. 3 with three engines, falls back to
            // 0.
            if (App.searchEngines == null || App.searchEngine >= App.searchEngines.size()) {
                App.searchEngine = 0;
            }
        }
        // Engine -1 makes the first form carry no hidden "q" field (see writeSearchForm).
        writeSearchForm(-1, false);
        writeByte(86);
        writeSearchForm(App.searchEngine, true);
        writeByte(118);
        writeByte(41);
        writeHeading(App.text(65), new StringBuffer().append(App.sectionPrefix).append("1").toString());
        writeByte(40);
        writeLinkItem(App.appName, App.homeUrl, null, ' ', false, 19);
        writeLineBreak();
        writeLinkItem(new StringBuffer().append(App.appName).append(App.appSuffix).toString(), App.excerpt(App.credits, 72, 30, true), null, ' ', false, 20);
        writeBookmarks(true);
        if (App.history != null) {
            int size = App.history.size();
            // At most three entries are shown. With 10 entries, indices 9, 8 and 7 are listed.
            int count = App.min(3, size);
            if (size > 0) {
                writeByte(118);
                writeByte(118);
                writeByte(118);
                writeHeading(new StringBuffer().append(App.text(17)).append("...").toString(), App.pageUrl(87));
                // the most recent entries come first
                for (int index = size - 1; index >= size - count; index--) {
                    writeListEntry(null, (Object[]) App.history.elementAt(index), true, false, -1, ' ', true);
                    writeLineBreak();
                }
                writeLineBreak();
            }
        }
        return endPage();
    }

    /**
     * Writes the bookmarks. With {@code pinnedOnly} set, the preset entries
     * come first and only pinned bookmarks follow, numbered 1 to 9.
     */
    private void writeBookmarks(boolean pinnedOnly) throws Exception {
        // Loading is retried when either list is missing. Only a still-missing preset list ends
        // the method here.
        if (App.bookmarks == null || App.presetBookmarks == null) {
            App.loadBookmarks();
        }
        if (App.presetBookmarks == null) {
            return;
        }
        if (pinnedOnly) {
            if (!App.presetBookmarks.isEmpty()) {
                writeSeparator();
                for (int index = 0; index < App.presetBookmarks.size(); index++) {
                    Object[] entry;
                    if ((entry = (Object[]) App.presetBookmarks.elementAt(index)) != null && entry[1] != null
                            && !entry[1].equals(App.excerpt(App.credits, 10, 1, true))) {
                        writeListEntry(null, entry, false, true, -1, ' ', false);
                    }
                    // A break is written for every preset entry, including the one skipped because
                    // it matches setting 10.
                    writeLineBreak();
                }
            }
            // Pairs with the tag 40 that buildStartPage writes after its section heading. It is
            // written only in pinned mode.
            writeByte(41);
        }
        if (App.bookmarks.entries == null) {
            return;
        }
        if (pinnedOnly) {
            writeHeading(new StringBuffer().append(App.text(7)).append("...").toString(), App.pageUrl(98));
        }
        writeLineBreak();
        int shortcut = 0;
        int size = App.bookmarks.entries.size();
        for (int index = 0; index < size; index++) {
            Object[] entry;
            boolean pinned = (App.entryType(entry = (Object[]) App.bookmarks.entries.elementAt(index)) & 1) != 0;
            // In the full list every entry is written. In pinned mode only entries with flag bit 1
            // are written, and they are passed index -1.
            if (!pinnedOnly || pinnedOnly && pinned) {
                // 49 + shortcut gives the keys '1' to '9'. Only pinned entries advance the count,
                // so a tenth pinned entry and any later ones get a blank key.
                writeListEntry(App.bookmarks, entry, false, pinnedOnly, pinnedOnly ? -1 : index, pinned && shortcut < 9 ? (char) (49 + shortcut) : ' ', false);
                if (pinned) {
                    shortcut++;
                }
                writeLineBreak();
            }
        }
    }

    private void writeQuickLinks() throws IOException {
        if (App.quickLinks == null) {
            App.loadQuickLinks();
        }
        if (App.quickLinks == null) {
            return;
        }
        int size = App.quickLinks.entries.size();
        for (int index = 0; index < size; index++) {
            Object[] entry = (Object[]) App.quickLinks.entries.elementAt(index);
            writeListEntry(App.quickLinks, entry, false, false, index, ' ', false);
            writeLineBreak();
        }
    }

    /** Writes one menu line; some actions get a checked or an arrow mark. */
    private void writeMenuItem(int action, int labelId, boolean plain) throws IOException {
        // Icon tags are offset by 128.
        writeByte(App.iconFor(labelId) + 128);
        if (!plain) {
            // Action 65 links to the current URL instead of an action URL.
            String url = action != 65 ? App.pageUrl(action) : App.currentUrl;
            writeByte(76);
            writeUtf(url);
        }
        writeStyledText(App.text(labelId), plain ? 5 : 2);
        switch (action) {
            case 272:
            case 273:
            case 274:
            case 275:
            case 276:
            case 277:
            case 278:
            case 279:
            case 280:
            case 291:
            case 292:
            case 299:
                writeIcon(21, 4, 7, 20, 32666);
                writeIcon(22, 4, 7, 24, 32666);
                break;
            case 288:
            case 289:
            case 293:
            case 21325:
                writeIcon(21, 4, 7, 68, 32666);
                writeIcon(22, 4, 7, 72, 32666);
                break;
            case 24886:
                if (App.smallScreen) {
                    writeCheckMark();
                }
                break;
            case 24889:
                writeIcon(7, 12, 12, 32, 32666);
                break;
            case 30568:
                if (screen.rotated) {
                    writeCheckMark();
                }
                break;
            case 30576:
                if (App.vibrateEnabled) {
                    writeCheckMark();
                }
                break;
            // These five display-mode entries check modes 0, 1, 2, 3 and 6 in turn.
            case 53253:
                if (App.displayMode == 0) {
                    writeCheckMark();
                }
                break;
            case 53254:
                if (App.displayMode == 1) {
                    writeCheckMark();
                }
                break;
            case 53255:
                if (App.displayMode == 2) {
                    writeCheckMark();
                }
                break;
            case 53256:
                if (App.displayMode == 3) {
                    writeCheckMark();
                }
                break;
            case 53257:
                if (App.displayMode == 6) {
                    writeCheckMark();
                }
                break;
            case 53258:
                if (App.nightMode) {
                    writeCheckMark();
                }
                break;
            case 61490:
                if (App.autoLoad) {
                    writeCheckMark();
                }
                break;
            default:
                break;
        }
        // Tag 69 is written only when tag 76 opened a link above, keeping the two paired.
        if (!plain) {
            writeByte(69);
        }
        writeLineBreak();
    }

    private void writeCheckMark() throws IOException {
        writeIcon(23, 5, 5, 132, 32666);
        writeIcon(24, 5, 5, 136, 32666);
    }

    private void writeFileManagerItem() throws IOException {
        if (App.localFiles != null) {
            writeMenuItem(24889, 112, false);
            writeSeparator();
        }
    }

    private void setupMenuPage() throws IOException {
        writeHeader(-1);
        connectionMode = 2;
        menuPage = true;
        compact = true;
        menuOverlay = true;
        focusTextColor = App.colors[7];
        focusBarColor = App.colors[9];
        lineSpacing = 2;
        wrapDisabled = true;
        optionsPage = true;
        writeColor(15132390);
    }

    private void writeSearchForm(int engine, boolean framed) throws IOException {
        writeByte(70);
        writeUtf(new StringBuffer().append("search:///").append(engine).toString());
        writeByte(0);
        writeUtf("");
        if (framed) {
            writeByte(62);
        }
        writeTextInput(4, "q", "");
        if (engine != -1) {
            writeByte(37);
            writeUtf("q");
            writeUtf("");
        }
        writeByte(102);
    }

    private RecordReader buildSearchEngines() throws IOException {
        // With keepKeys set, the soft keys, colors and layout already on the page are kept.
        if (!keepKeys) {
            leadingMarks = (byte) App.searchEngine;
            leftKey = BrowserScreen.selectKey;
            rightKey = BrowserScreen.backKey;
            menuPage = true;
            optionsPage = true;
            focusTextColor = App.colors[10];
            focusBarColor = App.colors[12];
            lineSpacing = 4;
        }
        writePageStart(App.text(45), null);
        for (int index = 0; index < App.searchEngines.size(); index++) {
            writeIconLink(new StringBuffer().append("setsrh:///").append(index).toString(), (String) App.searchEngineField(index, 1), -1,
                    (byte[]) App.searchEngineField(index, 2), -1, true, 0, false);
        }
        writeLineBreak();
        writeByte(86);
        linkTag("se:", App.text(124));
        return endPage();
    }

    private void writeLinkItem(String title, String url, byte[] icon, char accessKey, boolean markVisited, int iconIndex) throws IOException {
        // A missing URL writes nothing, not even the indent.
        if (url == null) {
            return;
        }
        writeSpacer(1);
        // File URLs show the file manager's icon for the file, then tag 122 with -9 followed by
        // image 17.
        if (url.startsWith("file:///")) {
            writeImg(String.valueOf(App.fileIcon(url, false)), null, true);
            writeByte(122);
            writeShort((short) -9);
            writeImg(String.valueOf(17), null, true);
            writeSpacer(3);
        } else {
            // With no icon index, the URL serves as the image key together with the given icon
            // bytes.
            writeImg(iconIndex == -1 ? url : String.valueOf(iconIndex), icon, iconIndex != -1);
        }
        writeSpacer(5);
        // style 8 marks a link that is already open
        int style = 7;
        if (markVisited && screen.findVisited(view, url, null, false) != null) {
            style = 8;
        }
        // The access key is stored offset by 192. The default ' ' becomes 224, and '1' becomes
        // 241.
        writeByte(accessKey + 192);
        String text = App.displayText(title != null && title.length() != 0 ? title : url);
        if (!markVisited || markVisited && !App.fullTitles) {
            // Text is cut to the page width minus 28, e.g. 240 gives 212. Only visited-marked
            // links with full titles enabled are left whole.
            text = App.fitText(styles[style + styleOffset].font, text, maxWidth - 28, false, true);
        }
        writeStyledLink(url, text, style);
    }

    private void writeIconLink(String url, String text, int iconIndex, byte[] icon, int prefixIcon, boolean customIcon, int style, boolean iconOnly) throws IOException {
        writeByte(76);
        writeUtf(url);
        if (prefixIcon != -1) {
            writeImg(String.valueOf(prefixIcon), null, true);
            writeSpacer(2);
        } else {
            writeSpacer(1);
        }
        if (iconOnly) {
            if (iconIndex != -1) {
                writeImg(String.valueOf(iconIndex), null, true);
                writeSpacer(5);
            }
        } else {
            if (url.startsWith("file:///")) {
                writeImg(String.valueOf(App.fileIcon(url, false)), null, true);
                writeByte(122);
                writeShort((short) -9);
                writeImg(String.valueOf(17), null, true);
            } else {
                writeImg(iconIndex == -1 ? url : String.valueOf(iconIndex), icon, !customIcon);
            }
            writeSpacer(5);
        }
        writeLiteralText(text, style);
        writeByte(69);
        writeLineBreak();
    }

    private RecordReader buildHistory() throws IOException {
        if (!keepKeys) {
            leftKey = BrowserScreen.openKey;
            rightKey = BrowserScreen.backKey;
            optionsPage = true;
        }
        if (!App.keepScroll) {
            connectionMode = 2;
        }
        writeFormPageStart(17, 87);
        // Nothing is listed without a tab. Entries run from newest to oldest.
        if (view != null && App.history != null) {
            for (int index = App.history.size() - 1; index >= 0; index--) {
                writeListEntry(null, (Object[]) App.history.elementAt(index), true, false, -1, ' ', true);
                writeLineBreak();
            }
        }
        return endPage();
    }

    /** Lists the stored files, one page at a time when paging is on. */
    private RecordReader buildFileList() throws IOException {
        leftKey = BrowserScreen.openKey;
        rightKey = BrowserScreen.backKey;
        optionsPage = true;
        Vector files;
        int size;
        if ((files = screen.cache.entries) != null && (size = files.size()) > 0) {
            // An offset beyond the list, e.g. after files were removed, restarts paging at the
            // first file.
            if (screen.cache.firstRow > size) {
                screen.cache.firstRow = 0;
            }
            // The argument grows by 2048 per file shown. A page size of 10 gives 10 << 11 = 20480.
            writeHeader((App.paged ? App.pageSize : size) << 11);
            int first = App.paged ? screen.cache.firstRow : 0;
            // With offset 20, page size 10 and 25 files, entries 20 to 24 are listed and the title
            // reads "[21/25]".
            int end = App.min(App.paged ? screen.cache.firstRow + App.pageSize : size, size);
            writeTitle(new StringBuffer(App.text(578)).append(" [").append(first + 1).append("/").append(end).append("]").toString());
            // ">>" appears only when files remain after this page. "<<" below appears only when
            // the offset is past the start.
            if (App.paged && screen.cache.firstRow + App.pageSize < size) {
                linkTag(App.pageUrl(53270), ">>");
                writeSeparator();
            }
            Object[] entry;
            // Listing stops early at the first null entry.
            for (int index = first; index < end && (entry = (Object[]) files.elementAt(index)) != null; index++) {
                writeByte(76);
                writeUtf(new StringBuffer().append("file:///").append(DiskCache.prefix).append(entry[0]).toString());
                writeStyledText(new StringBuffer().append(index + 1).append(".").toString(), 0);
                writeStyledText(String.valueOf(entry[0]), 0);
                writeByte(69);
                writeLineBreak();
                // a record holds at most 512 chars: a long address (a form's data) is cut
                String url = App.formatUrl((String) entry[1], false);
                url = url.substring(0, App.chunkSize(url.length()));
                writeByte(76);
                writeUtf(url);
                writeStyledText(url, 7);
                writeByte(69);
                writeSeparator();
            }
            if (App.paged && screen.cache.firstRow > 0) {
                linkTag(App.pageUrl(53271), "<<");
            }
        } else {
            writeHeader(0);
        }
        return endPage();
    }

    /** Builds the confirmation dialog chosen by {@link #dialogType}. */
    private RecordReader buildDialog() throws IOException {
        connectionMode = 2;
        leftKey = BrowserScreen.yesKey;
        rightKey = BrowserScreen.noKey;
        writeHeader(0);
        String data;
        // A submitted type 5 dialog builds no page. It only records whether the "r" checkbox was
        // set, then returns null.
        if ((data = getPath()) != null && dialogType == 5) {
            App.confirmed = hasQueryParam(data, "r");
            return null;
        }
        // two-part messages hold their parts separated by a '\0'
        if (dialogType == 1) {
            writeTitle(App.text(344));
            writeHeading(new StringBuffer().append(App.text(15)).append(' ').append(App.text(345)).toString(), null);
        } else if (dialogType != 2 && dialogType != 3) {
            if (dialogType == 4) {
                writeTitle(App.text(59));
                writeHeading(App.text(369), null);
                // The data must contain a '\0'. Without one, indexOf returns -1 and substring(0,
                // -1) throws.
                writeStyledText(data.substring(0, data.indexOf(0)), 1);
                writeLineBreak();
                writeStyledText(data.substring(data.indexOf(0) + 1), 8);
            } else if (dialogType == 5) {
                writeTitle(App.text(59));
                writeHeading(App.text(60), null);
                writeCheckbox("r", 67, false);
            } else if (dialogType != 6 && dialogType != 10) {
                if (dialogType == 7) {
                    writeTitle(App.text(344));
                    writeHeading(new StringBuffer().append(App.text(15)).append("? ").toString(), null);
                    writeStyledText(data, 1);
                } else if (dialogType == 8) {
                    writeTitle(App.text(344));
                    writeHeading(App.text(533), null);
                } else if (dialogType == 9) {
                    writeTitle(App.text(344));
                    writeHeading(App.text(537), null);
                } else if (dialogType == 11 || dialogType == 12) {
                    writeTitle(App.text(344));
                    writeHeading(new StringBuffer().append(App.text(15)).append("? ").toString(), null);
                }
            } else {
                writeTitle(App.text(28));
                writeHeading(App.text(28), null);
                writeStyledText(data.substring(0, data.indexOf(0)), 1);
                writeLineBreak();
                writeStyledText(data.substring(data.indexOf(0) + 1), 8);
            }
        } else {
            // Types 2 and 3 write both parts in style 1 with no break between them.
            writeTitle(App.text(344));
            writeHeading(new StringBuffer().append(App.text(15)).append("? ").toString(), null);
            writeStyledText(data.substring(0, data.indexOf(0)), 1);
            writeStyledText(data.substring(data.indexOf(0) + 1), 1);
        }
        return endPage();
    }

    /**
     * Builds the form that adds or edits an entry of a bookmark or quick link
     * list; once the form has been submitted, stores the entry instead.
     */
    private RecordReader buildEntryEditor(FileBrowser list, Object[] entry, int index) throws IOException {
        // The list's filter and search state are reset whenever the editor opens or submits.
        list.rootMode = false;
        list.editName = "";
        list.sorted = false;
        boolean isBookmark;
        if (isBookmark = list == App.bookmarks) {
            bookmarkList = true;
        } else if (list == App.quickLinks) {
            quickLinkList = true;
        }
        connectionMode = 2;
        leftKey = BrowserScreen.submitKey;
        rightKey = BrowserScreen.cancelKey;
        String data;
        if ((data = getPath()) != null) {
            String position = getQueryParam(data, "i");
            String title = getQueryParam(data, "t");
            String url = getQueryParam(data, "u");
            boolean favorite = hasQueryParam(data, "f");
            if (url != null && url.length() != 0) {
                String value = App.encode(url, isBookmark, false);
                if (isBookmark) {
                    value = App.completeUrl(value);
                }
                String label;
                if (title != null && title.length() != 0) {
                    label = App.encode(title, true, false);
                } else {
                    // without a title, the quoted start of the value is used
                    int length = App.min(32, value.length());
                    StringBuffer buffer;
                    (buffer = new StringBuffer(length + 2)).append('"');
                    for (int i = 0; i < length; i++) {
                        if (value.charAt(i) > '\u001f') {
                            buffer.append(value.charAt(i));
                        }
                    }
                    if (value.length() > 32) {
                        buffer.append("...");
                    }
                    buffer.append('"');
                    label = buffer.toString();
                }
                Object[] newEntry;
                (newEntry = new Object[5])[0] = value;
                newEntry[1] = label;
                newEntry[2] = isBookmark ? App.pendingIcon : null;
                newEntry[3] = new Byte((byte) (isBookmark && favorite ? 1 : 0));
                newEntry[4] = list.currentPath;
                // The icon set aside in pendingIcon when the form was built (see the end of this
                // method) is moved into the saved entry here and then cleared, so it cannot attach
                // to a later entry.
                App.pendingIcon = null;
                if (position != null) {
                    // The "i" field is written only when an existing entry was edited (index !=
                    // -1), so its presence means replace in place; without it the entry is
                    // appended.
                    list.setItem(list.entries, newEntry, Integer.parseInt(position), true);
                } else {
                    list.entries.addElement(newEntry);
                }
            } else {
                // With an empty URL nothing is stored, but the list is still saved below.
                screen.closeView(false, view);
                screen.showMessage("notice", App.text(92), "info", 2500);
            }
            if (isBookmark) {
                App.saveBookmarks();
            } else {
                App.saveQuickLinks();
            }
            list.selectedIndex = -1;
            view.refresh(false);
            return null;
        }
        String label = entry != null && entry[1] != null ? (String) entry[1] : "";
        String url;
        if (isBookmark) {
            url = entry != null && entry[0] != null ? App.formatUrl((String) entry[0], false) : "www.";
        } else {
            url = entry != null ? App.nonNull((String) entry[0]) : "";
        }
        byte[] icon = isBookmark && entry != null && entry[2] != null ? (byte[]) entry[2] : null;
        // The favorite box starts checked only when editing an existing entry whose flag is set.
        boolean favorite = isBookmark && entry != null && entry[3] != null && index != -1 ? App.entryFlag(entry, 1) : false;
        if (isBookmark) {
            writeFormPageStart(93, 101);
        } else {
            writeFormPageStart(414, 53266);
        }
        writeHeading(App.text(94), null);
        if (index != -1) {
            writeByte(104);
            writeUtf("i");
            writeUtf(String.valueOf(index));
        }
        writeTextInput(4, "t", label);
        if (!isBookmark) {
            writeHeading(App.text(414), null);
            writeByte(120);
            writeByte(0);
        } else if (!App.isInternalUrl(url)) {
            writeHeading(App.text(87), null);
            writeByte(120);
            writeByte(3);
        } else {
            writeByte(104);
        }
        writeUtf("u");
        writeUtf(url);
        // The favorite checkbox appears only for bookmarks and only outside lite mode.
        if (!App.liteBuild && isBookmark) {
            writeLineBreak();
            writeByte(86);
            writeStyledText(new StringBuffer().append(App.text(96)).append(": ").toString(), 1);
            writeByte(99);
            writeUtf("f");
            writeUtf("1");
            writeByte(favorite ? 1 : 0);
            writeByte(102);
            writeLineBreak();
            writeByte(86);
            writeStyledText(App.text(25), 4);
            writeLineBreak();
            writeByte(86);
        }
        App.pendingIcon = icon;
        return endPage();
    }

    /**
     * Builds the form that names an entry of a list, or stores the entry
     * when the submitted form comes back.
     *
     * @param list list the entry belongs to
     * @param record entry being edited, or null
     * @param id position of the entry, or -1
     */
    private RecordReader buildFolderEditor(FileBrowser list, Object[] record,
                                     int id)
        throws IOException
    {
        boolean isBookmark = (list == App.bookmarks);
        if (isBookmark) {
            bookmarkList = true;
        } else if (list == App.quickLinks) {
            quickLinkList = true;
        }

        connectionMode = 2;
        leftKey = BrowserScreen.submitKey;
        rightKey = BrowserScreen.cancelKey;

        String query = getPath();
        if (query != null) {
            // This is a request response. Add the entry.
            String position = getQueryParam(query, "i");
            String name = App.encode(
                getQueryParam(query, "t"), 
                true, false);
            if (name == null || name.length() == 0) {
                name = App.text(116);
            }
            name = name.replace('/', '-');
            String entryName = App.folderName(name);
            
            Object[] newEntry = new Object[5];
            newEntry[0] = App.pageUrl(26210);
            newEntry[1] = entryName;
            newEntry[2] = null;
            newEntry[3] = new Byte((byte) 4);
            newEntry[4] = list.currentPath;
            
            if (isBookmark && (App.bookmarks == null)) {
                App.loadBookmarks();
            } else {
                App.loadQuickLinks();
            }

            if (position != null) {
                list.setItem(list.entries, newEntry,
                             Integer.parseInt(position), true);
                list.replacePathPrefix(list.currentPath +
                             list.editName,
                             list.currentPath + entryName);
            } else {
                list.entries.addElement(newEntry);
            }

            if (isBookmark) {
                App.saveBookmarks();
            } else {
                App.saveQuickLinks();
            }

            list.editing = false;
            list.selectedIndex = -1;
            list.editName = "";

            view.refresh(false);
            return null;
        }

        // This is a request form. Make it.
        writePageStart(list.getDisplayName(),
            App.pageUrl(isBookmark? 153: 53267));

        String type = App.text(94);
        String label = record != null && record[1] != null?
                              (String) (record[1]): "";
        writeHeading(type, null);
        if (id != -1) {
            writeByte(104);
            writeUtf("i");
            writeUtf(String.valueOf(id));
        }
        writeTextInput(4, "t", App.folderLabel(label));

        list.editName = label;
        list.editing = true;

        return endPage();
    }

    /**
     * Builds the page listing the entries of a list.
     *
     * @param list list to show, or null for the primary list
     * @param showImages whether the phase is kept in compact mode
     */
    private RecordReader buildListing(
        FileBrowser list, boolean showImages)
        throws Exception
    {
        if (!showImages || !App.compactMode) {
            connectionMode = 2;
        }

        if ((list == null) || (list == App.bookmarks)) {
            App.loadBookmarks();
            list = App.bookmarks;
        } else if (list == App.quickLinks) {
            App.loadQuickLinks();
            quickLinkList = true;
        }

        if (!keepKeys) {
            bookmarkList = (list == App.bookmarks);

            menuPage = true;
            focusTextColor = App.colors[10];
            focusBarColor = App.colors[12];

            if (list.restoreItems &&
                    (list == App.bookmarks)) {
                list.restoreItems = false;
                if ((view.currentPage != null) &&
                        !view.currentPage.isLocal()) {
                    view.savedItems =
                        view.currentPage.entry;
                } else {
                    view.savedItems = null;
                }
            }

            leftKey = BrowserScreen.optionsKey;
            rightKey = BrowserScreen.backKey;
        }

        writeHeader(0);
        writeTitle(list.getDisplayName());
        list.indexMap = new Vector(0);
        list.parentRowPending = true;

        if (list == App.bookmarks) { 
            writeBookmarks(false);
        } else if (list == App.quickLinks) { 
            writeQuickLinks();
        }

        // see if the response has anything.
        if (!list.entries.isEmpty()) {
            optionsPage = true;
        }

        return endPage();
    }
    
    /** Builds the page offering to call the number of the selected link. */
    private RecordReader showCallLink()
        throws IOException
    {
        callPending = true;
        leftKey = BrowserScreen.callKey;
        rightKey = BrowserScreen.cancelKey;
        writePageStart(App.callTitle, null);

        if (screen.view.currentPage.callNumber
                .startsWith("tel:")) {
            writeStyledText(App.format(
                                86,
                                screen.view.currentPage.callNumber
                                    .substring(screen.view.currentPage.callNumber
                                        .indexOf(':') + 1)),
                0);
        } else {
            writeStyledText(App
                .text(95), 0);
        }
        return endPage();
    }
    
   	private RecordReader showFileList(boolean local)
        throws Exception
    {
        String path;
        String[] files;
        Vector selected;
        int first;
        String fileUrl;
        menuPage = true;
        localFileList = local;

        if (local &&
                (App.localFiles == null)) {
            App.showLocalFiles(view.mode);
            return null;
        }

        if (remoteFileList = !local) {
            App.listRemoteFiles(false, false);
            
            path = App.remoteFiles.selectionPath;
            fileUrl = App.remotePath = App.remoteFiles.path;
            files = App.remoteFiles.names;
            selected = App.remoteFiles.selected;
            first = App.remoteListStart;
        } else {
            if (!App.compactMode ||
                    (view.mode == 1) ||
                    (view.mode == 15) ||
                    (view.mode == 20)) {
                connectionMode = 2;
            }

            files = App.localFiles.names;
            selected = App.localFiles.selected;
            path = App.localFiles.selectionPath;
            first = App.localListStart;
            fileUrl = App.localFiles.getPath();
        }

        focusTextColor = App.colors[10];
        focusBarColor = App.colors[12];
        rightKey = BrowserScreen.backKey;

        int count;
        if ((files != null) &&
                ((count = files.length) > 0)) {
            // Files are available.
            if (first > count) {
                first = 0;
            }

            writeHeader((App.paged?
                                       App.pageSize: count) + 10);
            if (App.paged &&
                    ((first + App.pageSize) <
                         count)) {
                linkTag(App
                    .pageUrl(61472), ">>");
                writeSeparator();
            }

            writeTitle(fileUrl);
            boolean atRoot = (fileUrl.length() == 0);
            optionsPage = true;
            writeLineBreak();

            int listItem = (App.paged?
                                   first: 0);
            while ((listItem < (App.paged?
                                            (first + App.pageSize):
                                            count)) &&
                       (listItem < count)) {
                String file = files[listItem];

                // Marked entries of the selection's own folder are highlighted.
                int highlight = (((selected != null) &&
                                                (path != null) &&
                                                selected.contains(file) &&
                                                path.equals(fileUrl))?
                                           23: (-1));

                // a remote file's row shows its size and date too
                writeIconLink(file, remoteFileList && !App.endsWith(file, '/') && !file.equals("..") ? file + "  " + App.formatSize(App.remoteFiles.sizeOf(file))
                        + "  " + App.remoteFiles.getDate(file) : file, App.fileIcon(
                    file, atRoot), null,
                    highlight, false,
                    (highlight != -1)? 8: 7,
                    false);
                writeLineBreak();

                listItem++;
            }

            if (App.paged &&
                    (first > 0)) {
                writeSeparator();
                linkTag(App.pageUrl(61473),
                    "<<");
            }

            leftKey = (local && atRoot)?
                                     BrowserScreen.emptyKey: BrowserScreen.optionsKey;
        } else {
            // No files are available. Create an empty request.
            writeHeader(0);
            writeTitle(fileUrl);

            leftKey = this.localFileList?
                                    BrowserScreen.emptyKey: BrowserScreen.optionsKey;
        }

        App.browserScreen.busy = false;

        return endPage();
    }

    /**
     * Builds the properties page of the selected file or files, or
     * applies the changes submitted from it.
     */
    private RecordReader showFileInfo()
        throws IOException
    {
        boolean remote = !(view.currentPage.menuOverlay ? menuFor : view.currentPage).localFileList;
        if (!remote &&
                (App.localFiles == null)) {
            return null;
        }

        connectionMode = 2;
        localFileList = !remote;
        remoteFileList = remote;
        int onParent = 
            (remote?
              ((App.remoteFiles.current.equals("..") &&
                (!App.remoteFiles.multiSelect))?
                (1): 0):
            (((App.localFiles.current.equals(
                "..") &&
                (!App.localFiles.multiSelect))?
                (1): 0)));

        if (remote) {
            App.lastRemoteName = App.remoteFiles.current;
        } else {
            App.lastLocalName = App.localFiles.current;
        }

        leftKey = (!remote &&
            ((App.platform == 4) ||
            (onParent != 0)))?
                    BrowserScreen.emptyKey:
            BrowserScreen.submitKey;

        rightKey = BrowserScreen.cancelKey;

        String query = getPath();
        if (query != null) {
            // This is a request response.
            if (remote) {
                int code = App.parseInt(
                    getQueryParam(query, "c"),
                    -1);
                if (code != -1) {
                    App.remoteFiles
                        .setPermissions(code);
                }
            } else {
                App.localFiles
                    .setAttributes(hasQueryParam(
                           query, "h"),
                        hasQueryParam(
                            query, "w"),
                        hasQueryParam(
                            query, "r"));
                // applied: back to the list (a remote change shows its progress, then the list)
                view.goBack(false);
            }

            return null;
        }

        // This is a request form. Make it.
        writeFormPageStart(257, 53262);

        // write file name
        if (remote) {
            if (App.remoteFiles.multiSelect) {
                writeLabeledValue(App.text(375),
                    App.remotePath +
                        String.valueOf(App
                            .remoteFiles.selected.size()) +
                        App.text(450),
                    false);
            } else {
                writeStyledText(App
                    .text(375) + ": ", 1);
                writeTextInput(0, "",
                    App.remotePath +
                        App.remoteFiles.current);
            }
        } else {
            App.localFile.setPath(
                App.localFiles.getPath() +
                    (onParent != 0?
                              (App.localFiles.multiSelect?
                                        App.localFiles.selected
                                            .elementAt(0): ""):
                            App.localFiles.current));

            if (App.localFiles.multiSelect) {
                writeLabeledValue(App.text(375),
                    App.localFiles.getPath() +
                        String.valueOf(App
                            .localFiles.selected.size()) +
                        App.text(450),
                    false);
            } else {
                writeStyledText(App
                    .text(375) + ": ", 1);
                writeTextInput(0, "",
                    App.localFiles.getPath() +
                        App.localFiles.current);
            }
        }
        writeLineBreak();

        // write file size
        long total = 0L;
        StringBuffer tempBuf = new StringBuffer(0);
        if (remote) {
            if (App.remoteFiles.multiSelect) {
                for (int i = 0; i < App.remoteFiles.selected
                    .size(); i++) {
                    total += App.remoteFiles.sizeOf((String) (App.remoteFiles.selected.elementAt(i)));
                }
            } else {
                total = App.remoteFiles.sizeOf(App.remoteFiles.current);
            }
        } else {
            if (App.localFiles.multiSelect) {
                for (int i = 0; i < App.localFiles.selected
                    .size(); i++) {
                    App.localFile.setPath(
                        tempBuf.append(
                            App
                                .localFiles.getPath())
                            .append(
                                (String) App.localFiles.selected
                                    .elementAt(i))
                            .toString());
                    total += App
                        .sizeOf(tempBuf
                            .toString());
                    tempBuf.setLength(0);
                }
            } else {
                App.localFile.setPath(
                    tempBuf.append(
                        App.localFiles.getPath())
                        .append(
                            App.localFiles.current)
                        .toString());
                total =
                    App.sizeOf(
                        tempBuf.toString());
            }
        }
        tempBuf.setLength(0);
        writeLabeledValue(App.text(80),
            tempBuf.append(App.formatSize(total))
                .append(" (").append(
                total).append(
                App.text(292))
                .append(')').toString(),
            false);
        tempBuf.setLength(0);

        // write permission bits
        if (!remote &&
                (App.platform != 4) &&
                (((onParent == 0) ||
                        ((onParent != 0) &&
                            App.localFiles.multiSelect)))) {
            writeLabeledValue(App.text(376), "",
                false);
            writeLineBreak();

            writeCheckbox("h", 377,
                App.localFile.isHidden());
            writeCheckbox("w", 378,
                App.localFile.canWrite());
            if (App.apiLevel == 3) {
                writeCheckbox(
                    "r", 521,
                    App.localFile.canRead());
            }
        } else if (remote &&
                (((onParent == 0) ||
                        ((onParent != 0) &&
                            App.remoteFiles.multiSelect)))) {
            String permissions = (App.remoteFiles.multiSelect?
                                            "---------":
                                         App.remoteFiles.getField(
                                             App
                                                 .remoteFiles.current,
                                             3));
            writeLabeledValue(App.text(376),
                permissions,
                false);
            writeLineBreak();
            writeTextInput(1, "c",
                App.permissionCode(permissions));

            writeLineBreak();
            writeLabeledValue("Owner",
                (App.remoteFiles.multiSelect?
                          "":
                        App.remoteFiles.getField(
                            App.remoteFiles.current,
                            4)),
                false);

            writeLineBreak();
            writeLabeledValue("Group",
                (App.remoteFiles.multiSelect?
                          "":
                        App.remoteFiles.getField(
                            App.remoteFiles.current,
                            5)),
                false);
        }
        writeLineBreak();

        // write dates
        writeLabeledValue(App.text(282),
            (remote?
                      App.remoteFiles.getDate(
                          App.remoteFiles.current):
                    App.formatDate(
                        App.localFile
                            .getLastModified(), true)),
            false);
        if (!remote) {
            long free = App.localFile.getAvailableSize();
            writeLabeledValue(App.text(379),
                tempBuf.append(App.formatSize(free))
                    .append(" (").append(
                    free >> 10).append(
                    App.text(293))
                    .append(')').toString(),
                false);
            tempBuf.setLength(0);
            long capacity = App.localFile.getTotalSize();
            writeLabeledValue(App.text(380),
                tempBuf.append(App.formatSize(capacity))
                    .append(" (").append(
                    capacity >> 10).append(
                    App.text(293))
                    .append(')').toString(),
                false);
        }

        return endPage();
    }

    /**
     * Builds the information page from the received lines: the lines up
     * to the first one starting with '\u0001' are written as label and
     * value pairs, the rest as plain text below a bar.
     */
    private RecordReader showDeviceInfo()
        throws IOException
    {
        connectionMode = 2;
        skipDoneState = true;

        leftKey = BrowserScreen.emptyKey;
        rightKey = BrowserScreen.backKey;
        writeFormPageStart(287, 17462);
        writeHeading(
            App.text(287), null);

        String[] lines;
        if ((lines = App.split(getPath(), 0, '\0')).length == 0) {
            // There is no information available.
            leftKey = BrowserScreen.emptyKey;
            rightKey = BrowserScreen.closeKey;
        }

        // Write the key-value pairs.
        StringBuffer tempBuf = new StringBuffer(0);
        boolean firstLine = true;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if ((line == null) || (line.length() <= 0)) {
                continue;
            } else if ((line.charAt(0) == '\u0001') ||
                           !firstLine) {
                if (firstLine) {
                    firstLine = false;
                    writeColorBar(false, 5, 2);
                    continue;
                } else {
                    writeStyledText(line, 4);
                }
            } else {
                if (i == 1) {
                    writeStyledLink(line, line, 8);
                } else {
                    if ((i % 2) == 0) {
                        writeStyledText(
                            tempBuf.append(line)
                                .append(": ")
                                .toString(), 0);
                    } else {
                        writeStyledText(line, 1);
                    }
                }
                tempBuf.setLength(0);
            }

            writeLineBreak();
        }

        return endPage();
    }

    /**
     * Builds the status page, or applies the memory limit and timeout
     * submitted from it.
     */
    private RecordReader showSystemInfo()
        throws IOException
    {
        connectionMode = 2;
        optionsPage = true;

        leftKey = BrowserScreen.submitKey;
        rightKey = BrowserScreen.backKey;

        String query;
        if ((query = getPath()) != null) {
            // It was a request. Update the changed information.
            App.memoryLimit = 
                App.parseInt(
                    getQueryParam(query, "m"),
                    (int) App.memoryLimit);
            App.timeout =
                App.parseInt(
                    getQueryParam(query, "t"),
                    App.timeout);
            App.applyMemoryLimit();
            view.refresh(false);
            return null;
        }

        // Create informative form.
        writeFormPageStart(162, 29810);
        writeLabeledValue(
            App.text(106),
            BrowserScreen.version(), true);
        writeLabeledValue(
            App.text(338),
            App.formatSize((long) App.bytesReceived) +
                '/' + App.formatSize(
                (long) App.bytesSent), false);
        writeLabeledValue(
            App.text(339),
            App.formatSize((long) App.totalReceived) +
                '/' + App.formatSize(
                (long) App.totalSent), false);
        linkTag(App
            .pageUrl(25392),
            '[' +
                App.text(20) +
                ']');
        writeLineBreak();
        writeLabeledValue(
            App.text(107) + ' ',
            App.formatSize(App.cacheBytes) +
                " (" + (App.cacheBytes >>
                10) +
                App.text(293) + ')', true);
        linkTag(App
            .pageUrl(25393),
            '[' +
                App.text(20) +
                ']');
        writeSeparator();
        writeLabeledValue(App
            .text(340), "", true);
        writeLabeledValue(App
            .text(262), Runtime
            .getRuntime()
            .freeMemory() +
            App.text(292), false);
        writeLabeledValue(App
            .text(341),
            App.memoryLimit +
                App.text(292) +
                (App.staticMemory?
                              " (Static)": " (Dynamic)"),
            false);
        writeLabeledValue(App
            .text(343), Runtime
            .getRuntime()
            .totalMemory() +
            App.text(292), false);
        writeHeading(
            App.text(16),
            App.sectionPrefix + "0");
        writeByte(40);
        writeStyledText(
            App.text(468), 0);
        writeTextInput(1, "m",
            String.valueOf(App.memoryLimit));
        writeStyledText(
            App.text(469), 0);
        writeTextInput(1, "t",
            String.valueOf(App.timeout));
        writeLineBreak();
        linkTag(App
            .pageUrl(25394),
            App.text(342));
        writeByte(41);

        return endPage();
    }

    private void writeLabeledValue(String key, String value,
                                      boolean boldKey)
        throws IOException
    {
        writeStyledText(key + ':',
            boldKey? 12:
                0);
        writeLineBreak();

        writeStyledText(value, 1);
        writeLineBreak();
    }
    
    private RecordReader showSettingsMenu(boolean profiles)
        throws IOException
    {
        connectionMode = 2;
        keepText = true;

        if (view.state == 0) {
            if (profiles) {
                remoteFileList = true;
                if (App.simpleMenu) {
                    leftKey = BrowserScreen.emptyKey;
                    rightKey = BrowserScreen.doneKey;
                } else {
                    leftKey = BrowserScreen.emptyKey;
                    rightKey = BrowserScreen.exitKey;
                }
            } else {
                skipDoneState = true;
                leftKey = BrowserScreen.editKey;
                rightKey = BrowserScreen.doneKey;
            }
        } else {
            leftKey = BrowserScreen.emptyKey;
            rightKey = BrowserScreen.returnKey;
        }

        if (profiles) {
            writePageStart(ProgressDialog.defaultTitle, 
                App.pageUrl(61456));
        } else {
            writePageStart(App
                .text(171),
                App.pageUrl(17456));
        }

        return endPage();
    }

    /**
     * Builds the connection settings form, or applies the settings
     * submitted from it.
     */
    private RecordReader showNetworkSettings()
        throws IOException
    {
        connectionMode = 2;
        skipDoneState = true;

        leftKey = BrowserScreen.optionsKey;
        rightKey = BrowserScreen.cancelKey;
        optionsPage = true;

        String query;
        if ((query = getPath()) != null) {
            // It was a request. Update the changed settings.
            String url = App.encode(
                getQueryParam(query, "U"),
                true, false);
            if (!url.startsWith("http://")) {
                url = "http://" + url;
            }
            String proxy = App.encode(
                getQueryParam(query, "s"),
                true, false);

            String httpsProxy = App.encode(
                getQueryParam(query, "R"),
                true, false);
            if (!(App.httpsEnabled = hasQueryParam(query, "e"))) {
                httpsProxy = null;
            }

            String socksProxy;
            if (!(App.socksEnabled = hasQueryParam(query, "k"))) {
                socksProxy = null;
            } else {
                socksProxy = App.encode(
                    getQueryParam(query, "K"),
                    true, false);
            }

            App.accessPoint = App.encode(
                getQueryParam(query, "A"),
                true, false);
            App.settingsChanged = true;

            App.confirmDelivery = hasQueryParam(
                query, "u");

            App.autoConnect =
                hasQueryParam(query, "a");

            App.loadImages =
                getQueryParam(query, "l")
                .equals("1");
            App.imagesOnDemand =
                getQueryParam(query, "l")
                .equals("2");

            if (hasQueryParam(query, "w")) {
                App.limitHosts = getQueryParam(
                    query, "W");
                App.limitStrict =
                    hasQueryParam(query, "x");
            } else {
                App.limitHosts = null;
                App.limitStrict = false;
            }

            boolean useCacheNew = hasQueryParam(
                query, "b");
            boolean changeGUI =
                (useCacheNew != App.useCache);
            App.useCache = useCacheNew;

            App.keepAlive =
                hasQueryParam(query, "h");

            App.proxyAddress = App.parseAddress(proxy);

            boolean http11 = "2".equals(
                getQueryParam(query, "V"));
            if (http11 != App.http11) {
                App.http11 = http11;
                changeGUI = true;
            }

            boolean http10 = 
                "3".equals(getQueryParam(query, "V"));
            if (http10 != App.http10) {
                App.http10 = http10;
                changeGUI = true;
            }

            String param = getQueryParam(query, "B");
            if (param != null) {
                int level = App.min(App.nonNegative(
                        App.parseInt(param, 5)), 255);
                if (App.colorLevel != level) {
                    changeGUI = true;
                    App.colorLevel = level;
                }
            }

            if (changeGUI) {
                App.applyTheme();
                App.refreshDisplay();
            }

            String urlOut   = App.nonNull(url);
            String proxyOut    = App.nonNull(proxy);
            String httpsProxyOut    = App.nonNull(httpsProxy);
            String socksProxyOut = App.nonNull(socksProxy);

            if (App.connection != null) {
                if (App.firstRun) {
                    App.firstRun = false;
                    App.connection.configure(
                        urlOut, socksProxyOut, httpsProxyOut, proxyOut, true);
                } else if (browseRequested) {
                    browseRequested = false;
                    App.connection.configure(
                        urlOut, socksProxyOut, httpsProxyOut, proxyOut, false);
                    App.showLocalFiles(1);
                } else {
                    App.connection.configure(
                        urlOut, socksProxyOut, httpsProxyOut, proxyOut, false);
                    App.connection.setProxy(proxyOut);
                }
            }
            return null;
        }

        // It was not a request. Build the settings form.
        App.browserScreen.view.selected = 0;

        if (App.connection == null) {
            return null;
        }

        String urlOut = App.connection.url;
        String httpsProxyOut =
            App.nonNull(App.connection.getHttpsProxy());
        String socksProxyOut =
            App.nonNull(App.connection.socksProxy);

        writePageStart(App
            .text(171),
            App.pageUrl(17458));

        writeHeading(
            App.text(280), null);
        writeTextInput(3, "U",
            urlOut);

        writeLineBreak();
        writeCheckbox("a", 347,
            App.autoConnect);

        writeHeading(
            App.text(305),
            App.pageUrl(17461));
        writeTextInput(3, "s", App
            .proxyFor(App.hostOf(urlOut)));

        writeHeading(
            App.text(461), null);
        writeCheckbox("e", 462,
            App.httpsEnabled);
        writeTextInput(3, "R",
            httpsProxyOut);

        writeCheckbox("u", 423,
            App.confirmDelivery);

        writeTextInput(4, "A",
            App.accessPoint);

        writeCheckbox("k", 573,
            App.socksEnabled);
        writeTextInput(0, "K",
            App.nonNull(socksProxyOut));

        writeCheckbox("w", 526, false);
        writeTextInput(4, "W",
            ((App.limitHosts != null) &&
                         (App.limitHosts
                                  .length() > 0)?
                                   App.limitHosts: "-"));
        writeCheckbox("x", 570,
            App.limitStrict);

        writeHeading(
            App.text(348), null);

        if ((App.platform == 2) ||
                (App.platform == 3)) {
            writeRadioButton("l", "1",
                349,
                App.loadImages && !App
                    .imagesOnDemand);
        }
        writeRadioButton("l", "2",
            485,
            App.imagesOnDemand);
        writeRadioButton("l", "3",
            486,
            !App.loadImages && !App.imagesOnDemand);

        writeHeading(
            App.text(350), null);
        writeCheckbox("b", 351,
            App.useCache);
        writeCheckbox("h", 352,
            App.keepAlive);

        // Write http type selection.
        writeHeading(
            App.text(451), null);
        writeRadioButton("V", "1", 
                            12,
                            !App.http11
                &&!App.http10);
        writeRadioButton("V", "2", 
                            488,
                            App.http11);
        writeRadioButton("V", "3", 
                            489,
                            App.http10);
        writeSeparator();
        writeStyledText(App
            .text(353), 0);
        writeTextInput(1, "B", String
            .valueOf(App.colorLevel));
        
        return endPage();
    }

    /**
     * Shows the stored message if one exists; otherwise it shows the sender line followed by the
     * body.
     */
    private RecordReader buildSmsPage() throws IOException {
        this.smsPage = true;
        this.leftKey = BrowserScreen.sendKey;
        this.rightKey = BrowserScreen.cancelKey;
        this.writePageStart("SMS", null);
        this.writeHeading(App.text(383) + '?', null);
        if (screen.smsMessage == null) {
            this.writeStyledText(screen.smsNumber + ":", 0);
            this.writeStyledText(screen.smsBody, 0);
        } else {
            this.writeStyledText(screen.smsMessage, 0);
        }
        return this.endPage();
    }

    /** The SMS page of an sms: URL, sms:<number>?body=<text> (a link on a page). */
    private RecordReader showSmsLink() throws IOException {
        String url = getUrl();
        int queryStart = url.indexOf('?');
        screen.smsNumber = App.encode(url.substring(4, queryStart < 0 ? url.length() : queryStart), false, false);
        screen.smsBody = App.nonNull(App.encode(queryStart < 0 ? null : getQueryParam(url.substring(queryStart + 1), "body"), false, false));
        screen.smsMessage = null;
        return buildSmsPage();
    }

    private void writeFormPageStart(int title, int page) throws IOException {
        this.writePageStart(App.text(title), App.pageUrl(page));
    }

    /**
     * Every form starts with the request header. The extra record is written only when a second
     * value is given.
     */
    private void writePageStart(String title, String action) throws IOException {
        this.writeHeader(0);
        this.writeTitle(App.nonNull(title));
        if (action != null) {
            this.writeByte(70);
            this.writeUtf(action);
            this.writeByte(0);
            this.writeUtf("");
        }
    }

    /**
     * Field layout: name, the value "1", the checked flag, then the label and an end marker.
     * writeLinkedCheckbox follows the same layout with a typed entry as its label.
     */
    private void writeCheckbox(String name, int label, boolean checked) throws IOException {
        this.writeByte(99);
        this.writeUtf(name);
        this.writeUtf("1");
        this.writeByte(checked ? 1 : 0);
        this.writeStyledText(App.text(label), 0);
        this.writeLineBreak();
    }

    private void writeLinkedCheckbox(String name, int page, int label, boolean checked) throws IOException {
        this.writeByte(99);
        this.writeUtf(name);
        this.writeUtf("1");
        this.writeByte(checked ? 1 : 0);
        this.writeStyledLink(App.pageUrl(page), App.text(label), 8);
        this.writeLineBreak();
    }

    private void writeRadioButton(String name, String value, int label, boolean checked) throws IOException {
        this.writeRadioButtonLabel(name, value, App.text(label), checked);
    }

    /**
     * Same layout as the checkbox, but the value is given by the caller, so several fields with
     * one name can stand for choices.
     */
    private void writeRadioButtonLabel(String name, String value, String label, boolean checked) throws IOException {
        this.writeByte(114);
        this.writeUtf(name);
        this.writeUtf(value);
        this.writeByte(checked ? 1 : 0);
        this.writeStyledText(label, 0);
        this.writeLineBreak();
    }

    private void writeSeparator() throws IOException {
        this.writeByte(82);
        this.out.writeShort(App.packColor(11184810));
    }

    /**
     * Writes before separators first, three shaded bands and then after separators last; the flag
     * only changes the first two shades.
     */
    private void writeColorBar(boolean altShades, int before, int after) throws IOException {
        int i = 0;
        while (i < before) {
            this.writeByte(118);
            ++i;
        }
        if (altShades) {
            this.writeLineBreak();
            this.writeColor(14606046);
            this.writeByte(118);
            this.writeLineBreak();
            this.writeColor(9737364);
            this.writeByte(118);
            this.writeLineBreak();
            this.writeColor(15658734);
            this.writeByte(118);
        } else {
            this.writeLineBreak();
            this.writeColor(11842740);
            this.writeByte(118);
            this.writeLineBreak();
            this.writeColor(14606046);
            this.writeByte(118);
            this.writeLineBreak();
            this.writeColor(15658734);
            this.writeByte(118);
        }
        this.writeColor(16777215);
        i = 0;
        while (i < after) {
            this.writeByte(118);
            ++i;
        }
    }

    /**
     * With a target, the label is written between the target and a closing byte; without one, it
     * is written with style 1. Both forms end with the same bar.
     */
    private void writeHeading(String label, String target) throws IOException {
        this.writeByte(86);
        this.writeLineBreak();
        if (target != null) {
            this.writeByte(160);
            this.writeByte(76);
            this.writeUtf(target);
            this.writeStyledText(label, 8);
            this.writeByte(69);
        } else {
            this.writeStyledText(label, 1);
        }
        this.writeColorBar(false, 0, 2);
    }

    // Refills the half-hour slots of the "Z" select list from the current time.
    public final void fillTimeSlots() {
        if (this.states == null || this.states.length == 0) {
            return;
        }
        Calendar now = App.calendar(false, false);
        Calendar later = App.calendar(true, false);
        for (int i = 0; i < this.states.length; ++i) {
            // Only a "Z" list that already holds all 48 entries is refilled, because the loop
            // writes indices 0 to 47 in place.
            if (this.states[i] == null || this.states[i].name == null || !this.states[i].name.equals("Z") || this.states[i].filledCount != 48 || this.screen == null) continue;
            GameState list = this.states[i];
            String current = App.timeLabel(-1, false, true, null);
            int minute = App.calendar(false, false).get(Calendar.MINUTE);
            int slot = 0;
            // The entries come in pairs for hours 0 to 23, two entries per hour. Which calendar
            // fills the even index and which fills the odd one swaps with the current half hour,
            // so each index keeps meaning the same half hour that the settings form applies.
            while (slot < 48) {
                String label;
                list.keys[0][slot] = label = App.timeLabel(slot >> 1, false, false, minute < 30 ? now : later);
                list.values[0][slot] = String.valueOf(slot);
                list.selected[0][slot] = label.equals(current);
                list.keys[0][slot + 1] = label = App.timeLabel(slot >> 1, false, false, minute < 30 ? later : now);
                list.values[0][slot + 1] = String.valueOf(slot + 1);
                list.selected[0][slot + 1] = label.equals(current);
                slot += 2;
            }
            // The cached text is cleared once the labels have changed; the loop then stops after
            // the first matching list.
            list.cachedText = null;
            break;
        }
    }

    // Gives "" for a key without a value, null when the key is absent.
    public static String getQueryParam(String query, String key) {
        if (query != null && key != null) {
            int start;
            query = '&' + query + '&';
            if (query.indexOf('&' + key + '&') != -1) {
                return "";
            }
            if ((start = query.indexOf('&' + key + '=')) != -1) {
                // Skips the leading '&', the key and the '=' to land on the first character of the
                // value.
                start += key.length() + 2;
                return query.substring(start, query.indexOf(38, start));
            }
        }
        return null;
    }

    private static boolean hasQueryParam(String query, String key) {
        return getQueryParam(query, key) != null;
    }

    private RecordReader buildStartChoicePage() throws IOException {
        this.menuPage = true;
        this.focusTextColor = App.colors[10];
        this.focusBarColor = App.colors[12];
        this.leftKey = BrowserScreen.startPageKey;
        this.rightKey = BrowserScreen.lastPageKey;
        this.writePageStart(App.text(494), null);
        this.lineSpacing = 4;
        this.optionsPage = true;
        this.linkTag(App.pageUrl(43690), App.text(185));
        this.writeLineBreak();
        this.linkTag(App.pageUrl(43691), App.text(186));
        return this.endPage();
    }

    private RecordReader buildDisplaySettings() throws IOException {
        this.connectionMode = 2;
        this.leftKey = BrowserScreen.submitKey;
        this.rightKey = BrowserScreen.cancelKey;
        this.optionsPage = true;
        String query;
        // A query means the form was submitted: settings are applied and no page is returned.
        // Without a query the form itself is built.
        if ((query = this.getPath()) != null) {
            this.view.fitWidth = App.fitWidth = hasQueryParam(query, "I");
            App.showImages = hasQueryParam(query, "M");
            boolean changed = false;
            boolean bold;
            if ((bold = hasQueryParam(query, "B")) != App.boldFont) {
                App.boldFont = bold;
                changed = true;
            }
            String sizeValue;
            if ((sizeValue = getQueryParam(query, "F")) != null) {
                int size = Integer.parseInt(sizeValue);
                // Only 0, 8 and 16 are accepted, matching the MIDP medium, small and large font
                // sizes; any other number falls back to 8.
                int fontSize = size == Font.SIZE_MEDIUM || size == Font.SIZE_SMALL || size == Font.SIZE_LARGE ? size : Font.SIZE_SMALL;
                if (App.fontSize != fontSize) {
                    changed = true;
                    App.fontSize = fontSize;
                }
            }
            App.showTitle = hasQueryParam(query, "h");
            App.compactMode = hasQueryParam(query, "c");
            String slotValue;
            if ((slotValue = getQueryParam(query, "Z")) != null) {
                try {
                    int slot = Integer.parseInt(slotValue);
                    int hour = App.calendar(false, false).get(Calendar.HOUR_OF_DAY);
                    int minute = App.calendar(false, false).get(Calendar.MINUTE);
                    // The slot index halved gives the hour, and the offsets are kept relative to
                    // the current clock. For example, at 13:40 slot 29 gives hourOffset 1 and
                    // minuteOffset 0, while slot 28 gives minuteOffset 30 and hourOffset 0.
                    App.timeZoneHours = (slot >> 1) - hour;
                    if (slot % 2 == 0 && minute < 30 || slot % 2 == 1 && minute >= 30) {
                        App.timeZoneMinutes = 0;
                    } else {
                        App.timeZoneMinutes = 30;
                        if (minute >= 30) {
                            App.timeZoneHours--;
                        }
                    }
                }
                catch (NumberFormatException e) {}
            }
            // While the form is shown, busy is true; it is cleared here before the layout is
            // refreshed in both modes.
            busy = false;
            this.screen.refreshLayout(false);
            this.screen.refreshLayout(true);
            App.highlightLinks = hasQueryParam(query, "H");
            App.smoothScroll = hasQueryParam(query, "S");
            App.updateStyle();
            App.statusBar = hasQueryParam(query, "s");
            App.password = App.nonNull(App.password);
            App.askPassword = hasQueryParam(query, "1");
            App.protectSettings = hasQueryParam(query, "2");
            String newPassword = App.nonNull(getQueryParam(query, "3"));
            // The password is replaced only in two cases: the old one is set, field "4" repeats it
            // and field "3" differs, or no password is set and a non-empty one is given. An empty
            // old password and an empty new one leave it unchanged.
            if (App.password.length() > 0 && App.password.equals(getQueryParam(query, "4")) && !App.password.equals(newPassword) || App.password.length() == 0 && newPassword.length() > 0) {
                App.password = newPassword;
                this.screen.showMessage(null, App.text(585), null, 2500);
            }
            this.screen.applySettings(false);
            App.saveSettings();
            this.screen.updateView();
            // A font or size change invalidates the laid-out pages, so the first cached page is
            // dropped and the home page is reloaded, either right away or through a task delayed
            // by 500 ms.
            if (changed) {
                this.view.currentPage.leftKey = BrowserScreen.startPageKey;
                this.view.currentPage.rightKey = BrowserScreen.startPageKey;
                this.screen.resetPage();
                this.view.scrollY = 0;
                this.view.focusOffset = 0;
                App.logos[0] = null;
                this.screen.reinit();
                this.screen.updateView();
                this.screen.relayout();
                if (App.deferredReload) {
                    App.reloading = true;
                    this.screen.repaint();
                    this.screen.view.needsRepaint = true;
                    TimedAction task = new TimedAction(6);
                    this.screen.timer.schedule(task, 500L);
                } else {
                    this.screen.open(App.homeUrl);
                }
            } else {
                // Without a font change the settings apply in place and the browser just steps
                // back.
                this.view.goBack(false);
            }
            return null;
        }
        busy = true;
        this.screen.refreshLayout(false);
        this.screen.refreshLayout(true);
        this.writeFormPageStart(9, 290);
        this.writeHeading(App.text(125), null);
        this.writeByte(86);
        this.linkTag(App.pageUrl(17235), App.text(122) + "...");
        this.writeLineBreak();
        this.writeByte(86);
        // The box shows as checked if either the page or the global fit-width flag is set.
        this.writeCheckbox("I", 14, this.view.fitWidth || App.fitWidth);
        this.writeByte(86);
        this.writeCheckbox("H", 88, App.highlightLinks);
        this.writeStyledText(App.text(89), 4);
        this.writeByte(86);
        this.writeCheckbox("M", 13, App.showImages);
        if (!App.boldUnsupported) {
            this.writeByte(86);
            this.writeCheckbox("B", 117, App.boldFont);
        }
        // Each byte is a font size; those of 255 are skipped.
        int sizes = 0x10000804 | 0xff;
        if (Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight() == Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight()) {
            sizes |= 0xffff0000;
        }
        // The selector is written only when the small and medium fonts differ in height; otherwise
        // the whole font-size block is left out.
        if (sizes != -63233) {
            this.writeByte(86);
            this.writeStyledText(App.text(127) + ": ", 0);
            this.writeLineBreak();
            this.writeByte(62);
            this.writeByte(115);
            this.writeUtf("F");
            this.writeByte(0);
            this.writeShort((short)4);
            int i = 0;
            while (i < 4) {
                // The low byte is read before each shift, so the four passes take the bytes in
                // order from least to most significant.
                int size = sizes & 255;
                sizes >>= 8;
                if (size != 255) {
                    this.writeByte(111);
                    this.writeUtf(App.text(117 + i));
                    this.writeUtf(String.valueOf(size));
                    this.writeByte(App.fontSize != size ? 0 : 1);
                }
                ++i;
            }
            this.writeLineBreak();
        }
        this.writeByte(86);
        this.writeCheckbox("S", 105, App.smoothScroll);
        if (!App.statusBarFixed) {
            this.writeByte(86);
            this.writeCheckbox("s", 121, App.statusBar);
        }
        this.writeHeading(App.text(126), null);
        this.writeByte(86);
        this.writeCheckbox("h", 26, App.showTitle);
        this.writeCheckbox("c", 422, App.compactMode);
        this.writeByte(86);
        this.writeStyledText(App.text(90) + " ", 0);
        // 48 half-hour slots
        this.writeByte(62);
        this.writeByte(115);
        this.writeUtf("Z");
        this.writeByte(0);
        // The count written here must equal the options that follow: 24 hours times two half-hour
        // entries gives 48.
        this.writeShort((short)48);
        String current = App.timeLabel(-1, false, true, null);
        int minute = App.calendar(false, false).get(Calendar.MINUTE);
        Calendar now = App.calendar(false, false);
        Calendar later = App.calendar(true, false);
        int slot = 0;
        while (slot < 48) {
            String evenLabel = App.timeLabel(slot >> 1, false, false, minute < 30 ? now : later);
            this.writeByte(111);
            this.writeUtf(evenLabel);
            this.writeUtf(String.valueOf(slot));
            this.writeByte(evenLabel.equals(current) ? 1 : 0);
            String oddLabel = App.timeLabel(slot >> 1, false, false, minute < 30 ? later : now);
            this.writeByte(111);
            this.writeUtf(oddLabel);
            this.writeUtf(String.valueOf(slot + 1));
            this.writeByte(oddLabel.equals(current) ? 1 : 0);
            slot += 2;
        }
        this.writeByte(86);
        this.writeLineBreak();
        // The label style depends on whether a password is already set.
        this.writeStyledText(App.text(581), App.nonNull(App.password).length() > 0 ? 11 : 1);
        this.writeColorBar(false, 0, 2);
        this.writeTextInput(5, "3", "");
        this.writeStyledText(App.text(584) + " ", 0);
        this.writeLineBreak();
        this.writeTextInput(5, "4", "");
        this.writeCheckbox("1", 582, App.askPassword);
        this.writeCheckbox("2", 583, App.protectSettings);
        return this.endPage();
    }

    private RecordReader buildStorageSettings() throws IOException {
        this.connectionMode = 2;
        this.leftKey = BrowserScreen.submitKey;
        this.rightKey = BrowserScreen.cancelKey;
        this.optionsPage = true;
        String query;
        if ((query = this.getPath()) != null) {
            DiskCache.prefix = App.encode(getQueryParam(query, "p"), true, false);
            if (DiskCache.prefix == null) {
                DiskCache.prefix = "";
            }
            // The prefix length is taken before the '/' is appended; folder mode below needs it to
            // be over 4.
            int prefixLength = DiskCache.prefix.length();
            if (!App.endsWith(DiskCache.prefix, '/')) {
                DiskCache.prefix = DiskCache.prefix + '/';
            }
            DiskCache.maxSizeKb = App.nonNegative(App.parseInt(getQueryParam(query, "r"), 100));
            int reset = 0;
            String listValue = getQueryParam(query, "n");
            if (listValue != null) {
                int listSize;
                // Shrinking the list size, or the cache size below, forces a page reset; the cache
                // is trimmed first when it shrinks.
                if ((listSize = App.parseInt(listValue, 20)) < App.listSize) {
                    reset = 1;
                }
                App.listSize = listSize;
            }
            String cacheValue;
            if ((cacheValue = getQueryParam(query, "h")) != null) {
                int cacheSize;
                if ((cacheSize = App.parseInt(cacheValue, 30)) < App.cacheSize) {
                    this.screen.trimCache();
                    reset = 1;
                }
                App.cacheSize = cacheSize;
            }
            App.autoSaveFiles = hasQueryParam(query, "s");
            boolean fileMode;
            if ((fileMode = getQueryParam(query, "y").equals("2")) != BrowserScreen.fileMode) {
                BrowserScreen.fileMode = fileMode;
                reset = 1;
            }
            boolean folderMode;
            // Folder mode is accepted only with a non-empty prefix. Switching it cancels an active
            // download, and it forces a reset only in file mode.
            if ((folderMode = getQueryParam(query, "l").equals("2") && DiskCache.prefix.length() != 0 && prefixLength > 4) != BrowserScreen.folderMode) {
                BrowserScreen.folderMode = folderMode;
                if (App.activeTransfer != null && App.activeTransfer.active) {
                    App.activeTransfer.close(false);
                }
                if (BrowserScreen.fileMode) {
                    reset = 1;
                }
            }
            App.downloadNotify = hasQueryParam(query, "f");
            reloadFromCache = hasQueryParam(query, "R");
            App.multiDownload = hasQueryParam(query, "m");
            App.confirmDownloads = hasQueryParam(query, "c");
            boolean separate = hasQueryParam(query, "S");
            // Changing the storage mode drops the current directory and both cached listings,
            // since they belong to the previous storage.
            if (App.separateStorage != separate) {
                App.separateStorage = separate;
                if (!separate) {
                    App.storageType = App.defaultStorageType;
                } else {
                    App.storageType = 4;
                }
                App.currentDir = "";
                App.dirList = null;
                App.fileList = null;
            }
            App.saveSettings();
            // After a reset, file mode combined with folder mode and no download opens screen 2
            // instead of the home page. Without a reset, the same condition opens screen 3, and
            // otherwise the browser steps back.
            if (reset != 0) {
                this.screen.resetPage();
                this.view.scrollY = 0;
                this.view.focusOffset = 0;
                if (BrowserScreen.fileMode && BrowserScreen.folderMode && App.activeTransfer == null) {
                    App.showLocalFiles(2);
                } else {
                    this.screen.open(App.homeUrl);
                }
            } else if (BrowserScreen.fileMode && BrowserScreen.folderMode && App.activeTransfer == null) {
                App.showLocalFiles(3);
            } else {
                this.view.goBack(false);
            }
            return null;
        }
        this.writeFormPageStart(147, 29518);
        this.writeStyledText(App.text(360), 0);
        this.writeByte(115);
        this.writeUtf("n");
        this.writeByte(0);
        // Options are 1 to 4 and then every multiple of 5 up to 50, which is 4 + 10 = 14 entries;
        // the count must match the loop.
        this.writeShort((short)14);
        int size = 1;
        while (size < 51) {
            if (size < 5 || size % 5 == 0) {
                this.writeByte(111);
                this.writeUtf(String.valueOf(size));
                this.writeUtf(String.valueOf(size));
                this.writeByte(size == App.listSize ? 1 : 0);
            }
            ++size;
        }
        this.writeStyledText(App.text(361), 4);
        this.writeLineBreak();
        this.writeStyledText(App.text(487), 0);
        this.writeByte(115);
        this.writeUtf("h");
        this.writeByte(0);
        // Options are 1 to 5 and then every multiple of 10 up to 100, which is 5 + 10 = 15
        // entries.
        this.writeShort((short)15);
        size = 1;
        while (size <= 100) {
            if (size <= 5 || size % 10 == 0) {
                this.writeByte(111);
                this.writeUtf(String.valueOf(size));
                this.writeUtf(String.valueOf(size));
                this.writeByte(size == App.cacheSize ? 1 : 0);
            }
            ++size;
        }
        this.writeHeading(App.text(354), null);
        // Both "y" fields share a name and differ only in value; submitting reads "2" as file
        // mode. The "l" pair below works the same way for folder mode.
        this.writeRadioButton("y", "1", 355, !BrowserScreen.fileMode);
        this.writeCheckbox("s", 366, App.autoSaveFiles || BrowserScreen.fileMode);
        this.writeStyledText(App.text(367), 4);
        this.writeLineBreak();
        this.writeSeparator();
        this.writeRadioButton("y", "2", 356, BrowserScreen.fileMode);
        this.writeHeading(App.text(446), App.sectionPrefix + "0");
        this.writeByte(40);
        this.writeStyledText(App.text(357), 0);
        this.writeLineBreak();
        this.writeRadioButton("l", "1", 358, !BrowserScreen.folderMode);
        this.writeRadioButton("l", "2", 359, BrowserScreen.folderMode);
        this.writeLineBreak();
        this.writeHeading(App.text(362) + "...", App.pageUrl(28739));
        this.writeTextInput(3, "p", DiskCache.prefix);
        this.writeLineBreak();
        this.writeStyledText(App.text(363), 0);
        this.writeTextInput(1, "r", String.valueOf(DiskCache.maxSizeKb));
        this.writeByte(41);
        this.writeSeparator();
        this.writeCheckbox("f", 364, App.downloadNotify);
        this.writeLineBreak();
        this.writeCheckbox("R", 365, reloadFromCache);
        this.writeCheckbox("m", 453, App.multiDownload);
        this.writeSeparator();
        this.writeCheckbox("c", 576, App.confirmDownloads);
        this.writeCheckbox("S", 617, App.separateStorage);
        return this.endPage();
    }

    private RecordReader buildServerPage() throws IOException {
        this.connectionMode = 2;
        this.leftKey = BrowserScreen.submitKey;
        this.rightKey = BrowserScreen.cancelKey;
        this.optionsPage = true;
        String query;
        if ((query = this.getPath()) != null) {
            App.persistentConnection = hasQueryParam(query, "S");
            App.connectionUrl = App.encode(getQueryParam(query, "U"), true, false);
            if (App.connectionUrl == null) {
                App.connectionUrl = "";
            }
            App.timeoutEnabled = hasQueryParam(query, "T");
            // The field is in seconds and is stored in milliseconds; the default of 120 gives
            // 120000.
            App.timeoutMs = App.parseInt(getQueryParam(query, "t"), 120) * 1000;
            App.proxyEnabled = hasQueryParam(query, "1");
            App.proxyHost = getQueryParam(query, "2");
            App.proxyPort = getQueryParam(query, "3");
            // The proxy stays off unless the host has at least 7 characters and the port parses to
            // a positive number.
            if (App.proxyHost.length() < 7 || App.parseInt(App.proxyPort, -1) <= 0) {
                App.proxyEnabled = false;
            }
            App.proxyUser = getQueryParam(query, "4");
            App.proxyPassword = getQueryParam(query, "5");
            String address;
            // Only an address longer than 9 characters is taken. It is added to the saved server
            // list once and becomes both the base URL and the server URL.
            if ((address = App.nonNull(App.encode(getQueryParam(query, "a"), true, false))) != null && address.length() > 9) {
                if (!App.servers.contains(address)) {
                    App.servers.addElement(address);
                    App.saveList("servers");
                }
                App.proxyUrl = App.gatewayUrl = "http://" + address + '/';
            }
            App.reconnect = hasQueryParam(query, "r");
            App.fastMode = hasQueryParam(query, "f");
            String param;
            if ((param = getQueryParam(query, "B")) != null) {
                // The value defaults to 5 and is passed through sanitize and then limit with 255
                // before it replaces the level.
                int level = App.min(App.nonNegative(App.parseInt(param, 5)), 255);
                if (App.colorLevel != level) {
                    App.colorLevel = level;
                }
            }
            headerRequests = hasQueryParam(query, "o");
            App.saveSettings();
            App.refreshConnections();
            App.refreshTimers();
            // Without a persistent connection, the shared cached streams are released right after
            // the settings change.
            if (!App.persistentConnection) {
                closeSharedConnection();
            }
            this.view.goBack(false);
            return null;
        }
        this.writeFormPageStart(168, 29509);
        this.writeHeading(App.text(388), null);
        this.writeCheckbox("S", 389, App.persistentConnection);
        this.writeLineBreak();
        this.writeStyledText(App.text(390), 0);
        this.writeTextInput(3, "U", App.connectionUrl);
        this.writeLineBreak();
        // The text index is 391 when a persistent connection has a live cached connection and
        // input, and 392 otherwise.
        this.writeStyledText(App.text(132 + (App.persistentConnection && sharedConnection != null && sharedInput != null ? 259 : 260)), 11);
        this.writeLineBreak();
        this.writeSeparator();
        this.writeCheckbox("T", 393, App.timeoutEnabled);
        this.writeLineBreak();
        this.writeStyledText(App.text(515), 0);
        this.writeTextInput(1, "t", String.valueOf(App.timeoutMs / 1000));
        this.writeHeading(App.text(394), null);
        this.writeStyledText(App.text(552), 0);
        this.writeLineBreak();
        this.writeStyledText(App.systemProperty("microedition.http_proxy"), 0);
        this.writeLineBreak();
        this.writeSeparator();
        this.writeCheckbox("1", 546, App.proxyEnabled);
        this.writeLineBreak();
        this.writeStyledText(App.text(547), 0);
        this.writeTextInput(3, "2", App.nonNull(App.proxyHost));
        this.writeLineBreak();
        this.writeStyledText(App.text(548), 0);
        this.writeTextInput(1, "3", App.nonNull(App.proxyPort));
        this.writeLineBreak();
        this.writeStyledText(App.text(549), 0);
        this.writeTextInput(4, "4", App.nonNull(App.proxyUser));
        this.writeLineBreak();
        this.writeStyledText(App.text(550), 0);
        this.writeTextInput(5, "5", App.nonNull(App.proxyPassword));
        this.writeLineBreak();
        this.writeStyledText(App.text(551), 11);
        this.writeHeading(App.text(395), null);
        this.writeTextInput(3, "a", App.hostOf(App.gatewayUrl));
        this.writeLineBreak();
        this.writeCheckbox("r", 580, App.reconnect);
        this.writeSeparator();
        this.writeCheckbox("f", 569, App.fastMode);
        this.writeSeparator();
        this.writeStyledText(App.text(353), 0);
        this.writeTextInput(1, "B", String.valueOf(App.colorLevel));
        this.writeSeparator();
        this.writeCheckbox("o", 476, headerRequests);
        return this.endPage();
    }

    private RecordReader buildGeneralSettings() throws IOException {
        connectionMode = 2;
        String query;
        String param;

        leftKey = BrowserScreen.submitKey;
        rightKey = BrowserScreen.cancelKey;
        optionsPage = true;

        // submitted form: apply the values and go back
        if ((query = getPath()) != null) {
            // An unchecked box sends no parameter, so a missing key turns the option off.
            App.keepClipboard = hasQueryParam(query, "c");
            // Turning this option off also empties the clipboard right away.
            if (!App.keepClipboard) PagedTextBox.clipboard = "";
            App.keepHistory = hasQueryParam(query, "e");
            // Turning this option off empties the stored history and drops it, so it is null
            // afterwards.
            if (!App.keepHistory && PagedTextBox.history != null) {
                PagedTextBox.history.removeAllElements();
                PagedTextBox.history = null;
            }
            App.generalOptionP = hasQueryParam(query, "p");
            if ((param = getQueryParam(query, "n")) != null) App.firstSizeLimit = App.parseInt(param, 384);
            if ((param = getQueryParam(query, "b")) != null) App.editorSize = App.parseInt(param, 384);
            // Runs after both limits are read, so it sees the new values even when only one of
            // them came in the submit.
            App.applySizeLimits();
            App.generalOptionM = hasQueryParam(query, "m");
            App.generalOptionA = hasQueryParam(query, "A");
            App.generalOptionNine = hasQueryParam(query, "9");
            // The "C" checkbox is only written when deviceClass is not 1, so a submit from such a
            // device always turns this option off.
            App.generalOptionC = hasQueryParam(query, "C");
            App.generalOptionT = hasQueryParam(query, "t");
            App.generalOptionR = hasQueryParam(query, "R");
            App.generalOptionF = hasQueryParam(query, "f");
            App.styleSetting = App.validSetting(App.parseSetting(getQueryParam(query, "S")));
            if ((param = getQueryParam(query, "u")) != null) App.modeChoice = App.parseInt(param, 2);
            App.applySettings();
            App.saveSettings();
            view.goBack(false);
            return null;
        }
        writeFormPageStart(169, 29524);
        writeCheckbox("c", 407, App.keepClipboard);
        writeCheckbox("e", 479, App.keepHistory);
        writeCheckbox("p", 415, App.generalOptionP);
        writeStyledText(App.text(408), 0);
        writeByte(115);
        writeUtf("n");
        writeByte(0);
        // Each option below is written as byte 111, its label, its value and a selected flag of 1
        // or 0, and this count must equal the number of options that follow.
        writeShort((short)24);
        // 64 apart up to 1024, then 1024 apart
        for (int size = 128; size <=10240; size += size >= 1024 ? 1024 : 64) {
            writeByte(111);
            writeUtf(String.valueOf(size));
            writeUtf(String.valueOf(size));
            writeByte(size == App.firstSizeLimit ? 1 : 0);
        }
        writeLineBreak();
        writeStyledText(App.text(409), 0);
        writeByte(115);
        writeUtf("b");
        writeByte(0);
        writeShort((short)24);
        // Same 24 values as the "n" list; keep the two loops and both counts in step.
        for (int size = 128; size <=10240; size += size >= 1024 ? 1024 : 64) {
            writeByte(111);
            writeUtf(String.valueOf(size));
            writeUtf(String.valueOf(size));
            writeByte(size == App.editorSize ? 1 : 0);
        }
        writeLineBreak();
        writeCheckbox("m", 410, App.generalOptionM);
        writeCheckbox("A", 411, App.generalOptionA);
        writeCheckbox("9", 412, App.generalOptionNine);
        if (App.deviceClass != 1) {
            writeByte(99);
            writeUtf("C");
            writeUtf("1");
            writeByte(App.generalOptionC ? 1 : 0);
            writeStyledText(App.text(413), 11);
            writeLineBreak();
        }
        writeLinkedCheckbox("t", 53264, 137, App.generalOptionT);
        writeLineBreak();
        writeCheckbox("R", 416, App.generalOptionR);
        writeSeparator();
        writeCheckbox("f", 417, App.generalOptionF);
        writeSeparator();
        writeStyledText(App.text(571), 0);
        writeTextInput(0, "S", App.nonNull(App.styleSetting));
        writeStyledText(App.text(534), 0);
        writeByte(115);
        writeUtf("u");
        writeByte(0);
        // Three options, choices 0 to 2, with labels taken from texts 330 to 332.
        writeShort((short)3);
        for (int choice = 0; choice <=2; choice++) {
            writeByte(111);
            writeUtf(App.text(330 + choice));
            writeUtf(String.valueOf(choice));
            writeByte(choice == App.modeChoice ? 1 : 0);
        }
        writeLineBreak();
        writeSeparator();
        writeStyledText(App.text(478), 11);

        return endPage();
    }

    private RecordReader buildAdvancedSettings() throws IOException {
        connectionMode = 2;
        String query;
        leftKey = BrowserScreen.submitKey;
        rightKey = BrowserScreen.cancelKey;
        optionsPage = true;
        String param;

        // submitted form: apply the values and go back
        if ((query = getPath()) != null) {
            App.extraOptionG = hasQueryParam(query, "g");
            App.extraOptionI = hasQueryParam(query, "i");
            // Stored inverted: the "t" checkbox shows the opposite of this flag, so a checked box
            // clears it.
            App.extraOptionTDisabled = !hasQueryParam(query, "t");
            App.extraOptionP = hasQueryParam(query, "p");
            App.extraOptionUnderscore = hasQueryParam(query, "_");
            App.extraOptionDash = hasQueryParam(query, "-");
            // Placed after the six options above, so it sees their new values.
            screen.relayout();
            App.extraOptionUpperD = hasQueryParam(query, "D");
            App.extraOptionZero = hasQueryParam(query, "0");
            App.notifyOnLoad = hasQueryParam(query, "a");
            App.extraValueE = App.parseInt(getQueryParam(query, "e"), 10);
            App.extraOptionK = hasQueryParam(query, "k");
            App.extraOptionZ = hasQueryParam(query, "z");
            App.extraValueOne = App.parseInt(getQueryParam(query, "1"), 120);
            App.extraValueTwo = App.parseInt(getQueryParam(query, "2"), 100);
            App.extraOptionY = hasQueryParam(query, "y");
            App.extraOptionLowerV = hasQueryParam(query, "v");
            // Turning "b" on forces direct mode and clears both the default and the pending direct
            // mode. Turning it off restores direct mode from the default.
            if (App.forceDirectMode = hasQueryParam(query, "b")) {
                BrowserScreen.directMode = true;
                BrowserScreen.defaultDirectMode = false;
                BrowserScreen.pendingDirectMode = false;
            } else BrowserScreen.directMode = BrowserScreen.defaultDirectMode;
            App.extraOptionS = hasQueryParam(query, "s");
            // A checked "f" means a scale of 2, and anything else means 1. The form shows the box
            // checked only for 2.
            App.scaleFactor = hasQueryParam(query, "f") ? 2 : 1;
            screen.relayout();
            App.extraOptionUpperV = hasQueryParam(query, "V");
            int rotation;
            // Relayout only when the parsed rotation differs from the current one; an unchanged
            // value costs nothing.
            if ((param = getQueryParam(query, "r")) != null && (rotation = App.parseInt(param, 0)) != BrowserScreen.rotation) {
                BrowserScreen.rotation = rotation;
                screen.relayout();
            }
            boolean previousI = BrowserScreen.layoutOptionI;
            // The "I" and "R" layout flags each trigger a relayout only when they actually change.
            if ((BrowserScreen.layoutOptionI = hasQueryParam(query, "I")) != previousI) screen.relayout();
            boolean previousR = BrowserScreen.layoutOptionR;
            if ((BrowserScreen.layoutOptionR = hasQueryParam(query, "R")) != previousR) screen.relayout();
            App.extraOptionLowerD = hasQueryParam(query, "d");
            App.extraOptionSix = hasQueryParam(query, "6");
            App.extraOptionSeven = hasQueryParam(query, "7");
            App.extraOptionEight = hasQueryParam(query, "8");
            App.extraOptionO = hasQueryParam(query, "o");
            App.extraOptionC = hasQueryParam(query, "c");
            if ((param = getQueryParam(query, "B")) != null) App.extraValueB = App.parseInt(param, 10);
            App.extraOptionTwo = hasQueryParam(query, "3");
            if ((param = getQueryParam(query, "L")) != null) App.extraPercentL = App.parseInt(param, 100);
            App.extraOptionE = hasQueryParam(query, "E");
            App.extraOptionJ = hasQueryParam(query, "j");
            App.extraValueM = App.nonNegative(App.parseInt(getQueryParam(query, "m"), 25));
            // Never below 16, whatever was sent.
            App.extraValueL = App.max(App.nonNegative(App.parseInt(getQueryParam(query, "l"), 32)), 16);
            // custom width and height, kept only when larger than the screen
            if ((param = getQueryParam(query, "w")) != null) {
                String heightValue = getQueryParam(query, "h");
                if (heightValue != null) {
                    int width;
                    if ((width = App.nonNegative(App.parseInt(param, 0))) > BrowserScreen.screenWidth()) {
                        screen.customWidth = width;
                    } else screen.customWidth = 0;
                    int height;
                    if ((height = App.nonNegative(App.parseInt(heightValue, 0))) > BrowserScreen.screenHeight() && screen.customWidth != 0) {
                        screen.customHeight = height;
                    } else {
                        screen.customWidth = 0;
                        screen.customHeight = 0;
                    }
                    // Runs whenever both values were sent, even if nothing changed.
                    screen.relayout();
                }
            }
            App.refreshLayout();
            App.refreshTimers();
            App.refreshConnections();
            App.refreshCaches();
            App.applySettings();
            App.saveSettings();
            // Takes its value from "a", which was read above.
            screen.setNotify(App.notifyOnLoad);

            view.goBack(false);

            return null;
        }
        writeFormPageStart(170, 29508);
        writeCheckbox("g", 560, App.extraOptionG);
        writeCheckbox("i", 452, App.extraOptionI);
        writeCheckbox("t", 398, !App.extraOptionTDisabled);
        writeCheckbox("p", 399, App.extraOptionP);
        writeCheckbox("_", 557, App.extraOptionUnderscore);
        writeCheckbox("-", 558, App.extraOptionDash);
        writeCheckbox("b", 400, App.forceDirectMode);
        writeCheckbox("s", 401, App.extraOptionS);
        writeByte(99);
        writeUtf("f");
        writeUtf("1");
        writeByte(App.scaleFactor == 2 ? 1 : 0);
        writeStyledText(App.text(449), 11);
        writeLineBreak();
        writeCheckbox("k", 459, App.extraOptionK);
        writeCheckbox("y", 473, App.extraOptionY);
        writeCheckbox("z", 470, App.extraOptionZ);
        writeStyledText(App.text(471), 4);
        writeTextInput(1, "1", String.valueOf(App.extraValueOne));
        writeStyledText(App.text(472), 4);
        writeTextInput(1, "2", String.valueOf(App.extraValueTwo));
        writeSeparator();
        writeCheckbox("V", 451, App.extraOptionUpperV);
        writeCheckbox("v", 445, App.extraOptionLowerV);
        writeCheckbox("D", 387, App.extraOptionUpperD);
        writeCheckbox("0", 538, App.extraOptionZero);
        writeSeparator();
        writeCheckbox("a", 539, App.notifyOnLoad);
        writeStyledText(new StringBuffer().append(App.text(190)).append("[").append(App.text(193)).append("]").toString(), 0);
        writeTextInput(1, "e", String.valueOf(App.extraValueE));
        writeHeading(App.text(255), null);
        writeByte(115);
        writeUtf("r");
        writeByte(0);
        // Four options: 0, 90, 180 and 270. A rotation that is not one of these leaves none of
        // them selected.
        writeShort((short)4);
        for (int quarter = 0; quarter < 4; quarter++) {
            writeByte(111);
            writeUtf(String.valueOf(quarter * 90));
            writeUtf(String.valueOf(quarter * 90));
            writeByte(quarter * 90 == BrowserScreen.rotation ? 1 : 0);
        }
        writeByte(86);
        writeCheckbox("I", 402, BrowserScreen.layoutOptionI);
        writeStyledText(App.text(403), 4);
        writeLineBreak();
        writeByte(99);
        writeUtf("R");
        writeUtf("1");
        writeByte(BrowserScreen.layoutOptionR ? 1 : 0);
        writeStyledText(App.text(404), 11);
        writeLineBreak();
        writeStyledText(App.text(405), 4);
        writeLineBreak();
        writeCheckbox("d", 457, App.extraOptionLowerD);
        writeStyledText(App.text(458), 4);
        writeSeparator();
        if (App.extendedOptions) {
            // Options "6", "7" and "o" are only shown under their conditions, but the submit
            // always reads them, so hiding them turns them off.
            writeCheckbox("6", 460, App.extraOptionSix);
            writeCheckbox("7", 536, App.extraOptionSeven);
        }
        writeCheckbox("8", 540, App.extraOptionEight);
        if (App.optionOEnabled) {
            writeCheckbox("o", 490, App.extraOptionO);
        }
        writeCheckbox("c", 333, App.extraOptionC);
        writeSeparator();
        writeCheckbox("j", 516, App.extraOptionJ);
        writeStyledText(App.text(517), 0);
        writeTextInput(1, "m", String.valueOf(App.extraValueM));
        writeSeparator();
        writeStyledText(App.text(579), 0);
        writeTextInput(1, "l", String.valueOf(App.extraValueL));
        if (App.altBuild || App.liteBuild || App.deviceClass == 1 || App.fullBuild) {
            writeHeading(App.text(194), null);
            writeStyledText(new StringBuffer().append(App.text(195)).append("[").
                    append(App.text(192)).append("]").toString(), 0);
            writeByte(115);
            writeUtf("B");
            writeByte(0);
            writeShort((short)26);
            // every 5 below 30, then every 10
            for (int value = 10; value <= 240; value += 5) {
                if (value >= 30 && value %10 != 0) continue;
                writeByte(111);
                writeUtf(String.valueOf(value));
                writeUtf(String.valueOf(value));
                writeByte(value == App.extraValueB ? 1 : 0);
            }
            if (App.fullBuild) {
                if (App.deviceClass == 3) {
                    writeCheckbox("3", 575, App.extraOptionTwo);
                }
                writeByte(86);
                writeStyledText(new StringBuffer().append(App.text(196)).append("[%]").
                        toString(), 0);
                writeLineBreak();
                writeByte(115);
                writeUtf("L");
                writeByte(0);
                // Eleven options, 0 to 100 in steps of 10.
                writeShort((short)11);
                for (int percent = 0; percent <= 100; percent += 10) {
                    writeByte(111);
                    writeUtf(String.valueOf(percent));
                    writeUtf(String.valueOf(percent));
                    writeByte(percent == App.extraPercentL ? 1 : 0);
                }
            }
            writeByte(86);
            writeCheckbox("E", 191, App.extraOptionE);
        }
        writeHeading(App.text(406), null);
        // Shows the custom size when one is set, and the real screen size otherwise, so the form
        // never shows 0.
        writeTextInput(1, "w", String.valueOf(screen.customWidth != 0 ? screen.customWidth : BrowserScreen.screenWidth()));
        writeTextInput(1, "h", String.valueOf(screen.customHeight != 0 ? screen.customHeight : BrowserScreen.screenHeight()));
        writeLineBreak();
        writeSeparator();
        writeStyledText(App.text(478), 11);

        return endPage();
    }

    private RecordReader buildRefreshSettings() throws IOException {
        connectionMode = 2;
        String query;
        leftKey = BrowserScreen.submitKey;
        rightKey = BrowserScreen.cancelKey;
        optionsPage = true;
        String param;

        // submitted form: apply the values and go back
        if ((query = getPath()) != null) {
            // The interval goes both to this page and to the saved setting.
            if ((param = getQueryParam(query, "t")) != null) App.savedInterval = view.refreshInterval = App.parseInt(param, 87);
            view.autoRefresh = hasQueryParam(query, "a");
            view.goBack(false);
            view.setAutoRefresh(view.autoRefresh);
            App.intervalChanged = true;
            return null;
        }
        writeFormPageStart(189, 28786);
        writeHeading(App.text(189), null);
        writeStyledText(new StringBuffer().append(App.text(190)).append("[").
                append(App.text(192)).append("]").toString(), 0);
        writeByte(115);
        writeUtf("t");
        writeByte(0);
        // Thirty-six options, 5 to 180 in steps of 5; an interval off that grid leaves none of
        // them selected.
        writeShort((short)36);
        for (int interval = 5; interval <= 180; interval += 5) {
            writeByte(111);
            writeUtf(String.valueOf(interval));
            writeUtf(String.valueOf(interval));
            writeByte(interval == view.refreshInterval ? 1 : 0);
        }
        writeByte(86);
        writeCheckbox("a", 191, view.autoRefresh);

        return endPage();
    }

    private RecordReader accountList() throws IOException {
        // Accounts is created empty when it is null, so the list and the editor can index it
        // without a null check.
        if (App.accounts == null) App.accounts = new Vector(0);
        App.resetMessages(false, false);
        connectionMode = 2;
        menuPage = true;
        focusTextColor = App.colors[10];
        focusBarColor = App.colors[12];
        lineSpacing = 4;
        leftKey = BrowserScreen.optionsKey;
        rightKey = BrowserScreen.cancelKey;
        writeFormPageStart(495, 61446);
        writeLineBreak();
        if (App.accounts != null && !App.accounts.isEmpty()) {
            for (int i = 0; i < App.accounts.size(); i++) {
                // Each link carries the account's position in App.accounts, so removing or
                // reordering accounts changes what existing links point to.
                writeStyledLink(new StringBuffer().append("setfac:///").append(i).toString(),
                        new StringBuffer().append('\u00BB').append(((String[])App.accounts.elementAt(i))[0]).toString(),
                        i == App.currentAccount && App.activeSession != null && App.activeSession.isConnected() &&
                        !App.activeSession.closing ? 8 : 7);
                writeLineBreak();
            }
            // Entries are flagged only when at least one account exists.
            optionsPage = true;
        }

        return endPage();
    }

    private RecordReader buildAccountPage(String[] account, int position) throws IOException {
        connectionMode = 2;
        leftKey = BrowserScreen.submitKey;
        rightKey = BrowserScreen.cancelKey;
        optionsPage = true;
        String[] record;
        String query;

        // submitted form: store the account
        if ((query = getPath()) != null) {
            // Account record slots: 0 name, 1 host, 2 port, 3 user, 4 password, 5 "a", 6 "A" flag,
            // 7 "s", 8 "r", 9 "N" flag, 10 "t", 11 path, 12 "l", 13 two flag characters ("C" then
            // "P").
            record = new String[14];
            record[0] = App.nonNull(App.encode(getQueryParam(query, "n"), true, false));
            record[1] = App.nonNull(App.encode(getQueryParam(query, "h"), true, false));
            // Name and host are required. Without them nothing is stored, the form is closed, a
            // notice is shown, and both pending values are cleared.
            if (record[0] == null || record[1] == null || record[0].length() == 0 || record[1].length() == 0) {
                screen.closeView(false, view);
                screen.showMessage("notice", App.text(504), App.text(9), 2500);
                chosenFolder = null; accountDraft = null;
                return null;
            }
            record[2] = App.nonNull(App.encode(getQueryParam(query, "p"), true, false));
            record[3] = App.nonNull(App.encode(getQueryParam(query, "u"), true, false));
            record[4] = App.nonNull(App.encode(getQueryParam(query, "w"), true, false));
            record[5] = App.nonNull(App.encode(getQueryParam(query, "a"), true, false));
            record[6] = hasQueryParam(query, "A") ? "1" : "0";
            record[7] = App.nonNull(App.encode(getQueryParam(query, "s"), true, false));
            record[8] = App.nonNull(App.encode(getQueryParam(query, "r"), true, false));
            record[9] = hasQueryParam(query, "N") ? "1" : "0";
            record[10] = App.nonNull(App.encode(getQueryParam(query, "t"), true, false));
            record[11] = App.nonNull(App.encode(getQueryParam(query, "f"), true, false));
            // A non-empty path always starts with '/', so "docs" is stored as "/docs".
            if (record[11].length() > 0 && record[11].charAt(0) != '/') record[11] = new StringBuffer().
                    append('/').append(record[11]).toString();
            record[12] = App.nonNull(App.encode(getQueryParam(query, "l"), true, false));
            record[13] = hasQueryParam(query, "C") ? "1" : "0";
            // Slot 13 holds two characters, "C" first and "P" second. For example, "10" means C is
            // on and P is off. The form reads P from position 1.
            record[13] = new StringBuffer().append(record[13]).
                    append(hasQueryParam(query, "P") ? "1" : "0").toString();
            // While browseRequested is set, the draft is kept in accountDraft and not saved. If "l" is set it
            // is loaded first, and then screen 20 is shown. The flag is cleared, so the next
            // submit saves normally.
            if (browseRequested) {
                browseRequested = false;
                accountDraft = record;
                if (record[12].length() > 0) {
                    App.openLocalFiles();
                    App.localFiles.load(App.toLocation(record[12]));
                }
                App.showLocalFiles(20);
                return null;
            }
            // Replaces the account at the position the form was opened for. An index of -1 or one
            // past the end appends a new account instead.
            if (editIndex != -1 && editIndex < App.accounts.size()) {
                App.replaceAt(App.accounts, record, editIndex);
            } else App.accounts.addElement(record);

            App.accountsChanged = true; App.saveAccounts();
            // back to the list the form was opened over, built again (the form leaves the history)
            view.refresh(false);
            chosenFolder = null; accountDraft = null;
            return null;
        } else {
            // A null account renders a blank form with each field's default.
            if (account == null) account = new String[14];
            writeFormPageStart(9, 61448);
            // The position is remembered here and used when the form is submitted.
            editIndex = position;
            writeHeading(App.text(9), null);
            writeStyledText(App.text(496), 0);
            writeTextInput(4, "n", App.nonNull(account[0]));
            writeLineBreak();
            writeStyledText(App.text(497), 0);
            writeTextInput(3, "h", App.nonNull(account[1]));
            writeLineBreak();
            writeStyledText(App.text(498), 0);
            // The port defaults to "21" and the "t" value to "90" when none is stored.
            writeTextInput(1, "p", account[2] != null ? account[2] : "21");
            writeLineBreak();
            writeStyledText(App.text(499), 0);
            writeTextInput(4, "u", App.nonNull(account[3]));
            writeLineBreak();
            writeStyledText(App.text(500), 0);
            writeByte(112);
            writeUtf("w");
            writeUtf(App.nonNull(account[4]));
            writeLineBreak();
            writeStyledText(App.text(501), 0);
            writeTextInput(4, "a", App.nonNull(account[5]));
            writeLineBreak();
            writeCheckbox("A", 502, account[6] != null ? account[6].equals("1") : false);
            writeLineBreak();
            writeStyledText(App.text(499), 0);
            writeTextInput(4, "s", account[7] != null ? account[7] : "anonymous");
            writeLineBreak();
            writeStyledText(App.text(500), 0);
            writeTextInput(4, "r", account[8] != null ? account[8] : "anonymous@host.domain");
            writeSeparator();
            writeStyledText(App.text(508), 0);
            writeTextInput(4, "f", App.nonNull(account[11]));
            writeLineBreak();
            writeHeading(App.text(509), App.pageUrl(17461));
            // A non-empty chosenFolder takes priority over the stored value.
            writeTextInput(4, "l", chosenFolder != null && chosenFolder.length() > 0 ? chosenFolder : (App.nonNull(account[12])));
            writeLineBreak();
            writeSeparator();
            writeCheckbox("P", 561, account[13] != null && account[13].length() > 1 ? account[13].charAt(1) == '1' : false);
            writeSeparator();
            writeCheckbox("N", 503, account[9] != null ? account[9].equals("1") : false);
            writeLineBreak();
            writeStyledText(new StringBuffer().append(App.text(190)).append("[").
                    append(App.text(192)).append("]").toString(), 0);
            writeTextInput(1, "t", account[10] != null ? account[10] : "90");
            writeSeparator();
            // With no stored flags, "C" starts checked.
            writeCheckbox("C", 518, account[13] != null ? account[13].startsWith("1") : true);
        }

        return endPage();
    }

    private void licenseBlock() throws IOException {
        writeByte(86);
        writeHeading(App.text(71), null);
        // The compact about page leaves out text 57.
        if (!App.compactAbout) writeStyledText(App.text(57), 0);
        writeByte(86);
        linkTag(App.pageUrl(80), App.text(103));
        writeByte(86);
        writeHeading(App.text(72), null);
        writeStyledText(new StringBuffer().append(App.text(73)).append(" ").
                append(App.text(74)).toString(), 0);
        writeByte(86);
        writeStyledText(App.text(58), 0);
        writeByte(86);
        writeStyledText(App.format(70, App.buildInfo), 0);
    }

    private RecordReader buildLicensePage() throws IOException {
        connectionMode = 2;
        leftKey = BrowserScreen.licenseKey;
        // at start, before it is accepted, the other key ends the program
        rightKey = App.licenseAccepted ? BrowserScreen.dismissKey : BrowserScreen.exitKey;
        writePageStart(App.licenseTitle, null);
        writeByte(86);
        writeStyledText(App.text(55), 0);
        licenseBlock();
        return endPage();
    }

    private RecordReader buildAboutPage() throws IOException {
        leftKey = BrowserScreen.dismissKey;
        rightKey = BrowserScreen.moreKey;
        writePageStart(App.text(2), null);
        writeLineBreak();
        // the picture only on colour displays
        if (screen.display.numColors() > 2)
            writeImgdata(App.resource((byte)5), 98, 24, 1);
        writeLineBreak();
        writeByte(86);
        writeStyledText(App.versionString(false), 0);
        writeLineBreak();
        writeByte(86);
        writeStyledText("Copyright (c) 2005-2006 ", 0);
        linkTag("http://www.vendor.example/", "Example Vendor Ltd ");
        writeStyledText(". All rights reserved.", 0);
        writeLineBreak();
        writeByte(86);
        linkTag("server:license", App.text(131));
        writeByte(86);
        writeLineBreak();
        writeStyledText(App.text(418), 0);
        linkTag(App.excerpt(App.credits, 136, 74, true),
                App.excerpt(App.credits, 210, 5, true));
        writeLineBreak();
        writeStyledText(App.text(419), 0);
        linkTag(App.excerpt(App.credits, 72, 30, true),
                App.text(420));
        writeLineBreak();
        linkTag(App.excerpt(App.credits, 41, 31, true),
                App.text(421));

        return endPage();
    }

    /**
     * Writes the key followed by ": ", then the value, then an end marker.
     */
    private void writeLabeledField(String key, String value) throws IOException {
        writeStyledText(new StringBuffer().append(key).append(": ").toString(),
                1);
        writeStyledText(value, 0);
        writeLineBreak();
    }

    private RecordReader buildInfoPage() throws IOException {
        connectionMode = 2;
        this.leftKey = BrowserScreen.okKey;
        this.rightKey = BrowserScreen.backKey;
        writePageStart(App.text(49), null);
        writeHeading(App.text(129), null);
        linkTag(new StringBuffer().append("<imgs>").append(view.currentPage.getMark()).toString(), App.text(128));
        writeHeading(App.text(78), null);
        writeLabeledField(App.text(94), (String) view.currentPage.entry[1]);
        writeStyledText(new StringBuffer().append(App.text(87)).append(": ").toString(), 1);
        writeTextInput(0, "", currentValue = App.formatUrl(view.currentPage.getMark(), false));
        writeLineBreak();

        writeStyledText(new StringBuffer().append(App.text(79)).append(": ").toString(), 1);
        byte image[] = (byte[]) view.currentPage.entry[2];
        if (image != null) {
            writeImgdata(image, 12, 12, 0);
        } else {
            writeStyledText("-", 0);
        }
        writeLineBreak();
        writeLabeledField(App.text(80), new StringBuffer().append(App.formatSize((long) view.currentPage.progressPercent)).append('/').append(App.formatSize((long) view.currentPage.lastLength)).toString());
        writeLabeledField(App.text(81),
        		new StringBuffer().append(view.currentPage.entry[7]).append("/").append(view.currentPage.entry[8]).toString());

        // cacheIndex is -1 when no page matches. The name stays empty unless names are enabled
        // and a page was found.
        Page saved = screen.findPage(view, view.currentPage.getUrl(), view.currentPage.getMark(), false);
        cacheIndex = saved != null ? saved.cacheIndex : -1;
        cacheName = BrowserScreen.namesEnabled && saved != null ? saved.cacheName : "";
        writeLabeledField(App.text(577), cacheIndex + "(" + cacheName + ")");
        if (BrowserScreen.namesEnabled &&
                screen.cache != null && cacheName != null && cacheName.length() > 0) {
              long modified = screen.cache.getLastModified(cacheName);
              // time zone offset in milliseconds
              long zoneOffset = App.timeZoneHours * 60 * 60 * 1000 + App.timeZoneMinutes * 60 * 1000;
              modified += zoneOffset;
              writeLabeledField(App.text(282), App.formatDate(modified, true));
        }
        writeHeading(App.text(82), null);
        writeLabeledField(App.text(83), App.text(12));
        return endPage();
    }

    private RecordReader buildErrorPage(String address) throws IOException {
        errorPage = true;
        writePageStart(App.text(372), null);
        initStyles(13);
        writeColor(App.colors[7]);
        writeStyledText(App.text(372), 6);
        writeLineBreak();
        writeColor(15132390);
        writeStyledText(App.text(373), 3);
        writeLineBreak();
        writeStyledLink(address, address, 8);
        return endPage();
    }

    private RecordReader handleSearchForm() throws IOException {
        connectionMode = 2;
        if (BrowserScreen.searchKey == null) BrowserScreen.searchKey = new SoftKey(App.text(158), SoftKey.SUBMIT, 1);
        this.leftKey = BrowserScreen.searchKey;
        this.rightKey = BrowserScreen.cancelKey;
        // A non-null query means the form was submitted. The options are applied, the search runs
        // and no page is built. Otherwise the form is built.
        String query = getPath();
        if (query != null) {
            view.searchText = App.encode(getQueryParam(query, "S"), false, false);
            view.matchCase = hasQueryParam(query, "C");
            view.wholeWord = hasQueryParam(query, "f");
            view.fromStart = getQueryParam(query, "O").equals("s");

            view.goBack(false);
            // An empty search text only closes the form.
            if (view.searchText.length() > 0) {
                view.currentPage.findText(view.searchText, view.fromStart ? 0 : view.searchStart, view.matchCase, view.wholeWord);
            }
            return null;
        }

        writeFormPageStart(158, 29556);
        writeHeading(App.text(158), null);
        writeTextInput(0, "S", view.searchText);
        writeLineBreak();
        writeCheckbox("C", 316, view.matchCase);
        writeCheckbox("f", 480, view.wholeWord);
        writeHeading(App.text(317), null);
        writeRadioButton("O", "c", 318, !view.fromStart);
        writeRadioButton("O", "s", 319, view.fromStart);
        // The next search starts at the cursor, or at the document start when there is no cursor.
        view.searchStart = view.selected >= 0 ? view.selected : view.currentPage.startPos;
        return endPage();
    }

    private RecordReader handleReplaceForm() throws IOException {
        connectionMode = 2;
        if (BrowserScreen.searchKey == null) BrowserScreen.searchKey = new SoftKey(App.text(158), SoftKey.SUBMIT, 1);
        this.leftKey = BrowserScreen.searchKey;
        this.rightKey = BrowserScreen.cancelKey;
        String query = getPath();
        if (query != null) {
            view.searchText = App.encode(getQueryParam(query, "S"), false, false);
            boolean replace = hasQueryParam(query, "r");
            view.replaceText = App.encode(getQueryParam(query, "R"), false, false);
            view.matchCase = hasQueryParam(query, "C");
            view.fromStart = getQueryParam(query, "O").equals("s");
            // Replacing happens only when the "r" box was ticked and both texts and the page text
            // are present. Otherwise the form only searches.
            if (replace && view.searchText != null && view.searchText.length() > 0 && view.replaceText != null && view.text != null && view.text.length > 0) {
                int replaced = 0;
                StringBuffer sb = new StringBuffer().append(view.text);
                // Scans left to right from the chosen start. After a replacement the scan skips
                // past the inserted text, so it is never matched again.
                for (int j = view.fromStart ? 0 : view.searchStart; j + view.searchText.length() <= sb.length(); j++) {
                    if (App.charsMatch(view.searchText.charAt(0), sb.charAt(j), view.matchCase) == false) {
                        continue;
                    }
                    boolean matched = true;
                    for (int k = 0; k < view.searchText.length() && j + k < sb.length(); k++) {
                        if (App.charsMatch(view.searchText.charAt(k), sb.charAt(j + k), view.matchCase) == false) {
                            matched = false;
                            break;
                        }
                    }
                    if (matched) {
                        sb.delete(j, j + view.searchText.length());
                        if (view.replaceText.length() > 0) {
                            sb.insert(j, view.replaceText);
                        }
                        j += view.replaceText.length() - 1;
                        replaced++;
                    }
                }
                // The page text is rebuilt from the buffer even when nothing matched.
                view.text = null;
                view.text = new char[sb.length()];
                sb.getChars(0, sb.length(), view.text, 0);
                if (replaced > 0) {
                    view.modified = true;
                    screen.showMessage(null, new StringBuffer().append(App.text(532)).append(replaced).toString(), null, 0);
                }
            }
            view.searchPos = view.searchStart;
            screen.showPage(30323);
            // A successful jump clears searchPos so the scroll below is skipped.
            if (!(replace) && view.searchText.length() > 0 && view.currentPage.findText(view.searchText, view.fromStart ? 0 : view.searchStart, view.matchCase, view.wholeWord)) {
                view.searchPos = 0;
            }
            if (view.searchPos > 0) {
                view.currentPage.view.scrollTo(view.currentPage.lineForOffset(view.searchPos));
            }
            // searchPos is always left at 0 when this returns.
            view.searchPos = 0;
            return null;
        }
        writeFormPageStart(158, 53251);
        writeHeading(App.text(158), null);
        writeTextInput(0, "S", view.searchText);
        writeCheckbox("r", 530, false);
        writeTextInput(0, "R", view.replaceText);
        writeLineBreak();
        writeCheckbox("C", 316, view.matchCase);
        writeHeading(App.text(317), null);
        writeRadioButton("O", "c", 318, !view.fromStart);
        writeRadioButton("O", "s", 319, view.fromStart);
        view.searchStart = view.selected >= 0 ? view.selected : view.currentPage.startPos;
        return endPage();
    }

    /**
     * The text viewer on page n (from 1) of a text file, App.textPageSize characters a page; its
     * page links (page 29798, the page after a '\0') ask for the others.
     */
    private RecordReader openText(byte[] bytes, int n) throws IOException {
        char[] all = new char[bytes.length];
        int length = App.decodeChars(bytes, 0, bytes.length, all, 0);
        int first = App.max(0, App.min(n - 1, (length - 1) / App.textPageSize)) * App.textPageSize;
        view.textLength = length;
        view.textStart = first;
        view.rows = 0;
        view.title = null;
        view.text = new char[App.min(App.textPageSize, length - first)];
        System.arraycopy(all, first, view.text, 0, view.text.length);
        return buildTextPage((short) 0);
    }

    private RecordReader buildTextPage(short style) throws IOException {
        if (view.text != null) {
            int len = view.text.length;
            if (len >= 0) {
                connectionMode = 2;
                inputEnabled = false;
                leftKey = BrowserScreen.okKey;
                rightKey = BrowserScreen.closeKey;
                beginTextPage(len, style);
                // With no title, the base name of the current file's path is used.
                String title = view.title == null || view.title.length() <= 0 ? App.baseName(App.file.getPath())
                        : view.title;
                writeTitle(title);
                // Page links are written both above and below the text.
                writePageLinks(true, style);
                writeRef(0, App.colors[52]);
                writeRef(0, 18858);
                writeByteValue((byte) 0);
                writeColor(App.colors[53]);
                writePlainText(view.text);
                writeLineBreak();
                writeColor(16777215);
                writePageLinks(false, style);
                return endPage();
            }
        }
        return null;
    }

    /**
     * Record layout: tag 83, media type byte, resolved id as a short, then a zero byte.
     */
    private void writeRef(int mediaType, int key) throws IOException {
        out.write(83);
        out.writeByte(mediaType & 0xFF);
        out.writeShort(App.packColor(key));
        out.writeByte(0);
    }

    /**
     * Record layout: tag 89 followed by the one byte value.
     */
    private void writeByteValue(byte b) throws IOException {
        out.write(89);
        out.writeByte(b);
    }

    private void writePlainText(char chars[]) throws IOException {
        int textLength;
        if (chars != null && (textLength = chars.length) != 0) {
            int end;
            // Splits the text into runs of at most 512 chars, cut before the first link found in
            // each run, so a link always starts its own run and is written as a single entry.
            for (int i = 0; i < textLength; i = end) {
                int len;
                if (i + 512 > textLength) {
                    len = App.chunkSize(textLength - i);
                } else {
                    len = 512;
                }
                String chunk = new String(chars, i, len);
                // Links are found regardless of case, and the positions found in the lowered copy
                // are used as offsets into chars.
                String lowerChunk = App.lowerCase(chunk);
                boolean isUrl = false;
                int httpPos = lowerChunk.indexOf("http://");
                if (httpPos == -1) {
                    httpPos = Integer.MAX_VALUE;
                }
                httpPos = App.min(Integer.MAX_VALUE, httpPos);

                int httpsPos = lowerChunk.indexOf("https://");
                if (httpsPos == -1) {
                    httpsPos = Integer.MAX_VALUE;
                }
                httpsPos = App.min(httpPos, httpsPos);

                int ftpPos;
                ftpPos = lowerChunk.indexOf("ftp://");
                if (ftpPos == -1) {
                    ftpPos = Integer.MAX_VALUE;
                }
                ftpPos = App.min(httpsPos, ftpPos);

                int telPos;
                telPos = lowerChunk.indexOf("tel://");
                if (telPos == -1) {
                    telPos = Integer.MAX_VALUE;
                }
                telPos = App.min(ftpPos, telPos);

                int linkPos;
                linkPos = lowerChunk.indexOf("file:///");
                if (linkPos == -1) {
                    linkPos = Integer.MAX_VALUE;
                }
                linkPos = App.min(telPos, linkPos);

                // a chunk starting with a link is written as a link,
                // otherwise it is cut just before the first link
                if (linkPos == 0) {
                    isUrl = true;
                } else if (linkPos < len) {
                    len = linkPos;
                }

                int start = i;
                end = i;
                // In plain mode each newline closes a line entry and is skipped. In link mode the
                // first char that isUrlChar rejects ends the link, and the next run starts at that
                // char.
                for (int l = i; l < i + len; l++) {
                    if (chars[l] != '\n' && !isUrl || isUrl && isUrlChar(chars[l])) {
                        end = l + 1;
                    } else {
                        String segment = new String(chars, start, end - start);
                        if (isUrl) {
                            writeStyledLink(segment, segment, 1);
                            start = l;
                            end = l;
                            break;
                        }

                        writeStyledText(segment, 0);
                        writeLineBreak();
                        // Moves past the newline so it never ends up in the next segment.
                        end = start = l + 1;
                    }
                }
                // Writes the tail left after the loop. A line end is written only if the char
                // after it is '\n' or '\r', so text that runs on into the next run stays on one
                // line.
                if (end > start) {
                    String segment = new String(chars, start, end - start);
                    if (!isUrl) {
                        writeStyledText(segment, 0);
                    } else {
                        writeStyledLink(segment, segment, 1);
                    }
                    if (end < chars.length && (chars[end] == '\n' || chars[end] == '\r')) {
                        writeLineBreak();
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

    private void writePageLinks(boolean atTop, short style) throws IOException {
        // Rounds up to whole pages. With textLength 250 and textPageSize 100, 250/100 = 2, and 200 < 250
        // makes it 3.
        int pageCount = view.textLength / App.textPageSize;
        if (App.textPageSize * pageCount < view.textLength) {
            pageCount++;
        }
        // Nothing is written for a single page.
        if (pageCount > 1) {
            if (!atTop) {
                writeSeparator();
            }
            // Lists every page number. The page whose first index equals textStart is plain text,
            // and the others are entries carrying the page number after a '\000' separator.
            if (view.rows != 2) {
                for (int i = 1; i <= pageCount; i++) {
                    if (App.textPageSize * (i - 1) != view.textStart) {
                        String target = new StringBuffer(App.pageUrl(29798)).append('\000')
                                .append(String.valueOf(i)).toString();
                        writeStyledLink(target, new StringBuffer().append(String.valueOf(i))
                                .append('.').toString(), 7 + style);
                    } else {
                        writeStyledText(new StringBuffer(String.valueOf(i)).append('.').toString(),
                                style);
                    }
                }

            } else if (view.rows == 2) {
                if (view.textStart > 0) {
                    String target = new StringBuffer(App.pageUrl(29798)).append('\000').append("<<").toString();
                    writeStyledLink(target, "<<", 7 + style);
                }
                if (view.textStart + ((Integer) view.items.lastElement()).intValue() < view.textLength) {
                    String target = new StringBuffer(App.pageUrl(29798)).append('\000').append(">>").toString();
                    writeStyledLink(target, ">>", 7 + style);
                }
            }
            // The separator goes under the links at the top of the page and above them at the
            // bottom.
            if (atTop) {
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

    public final RecordReader loadPage(final String pageUrl, boolean tryAgain, final boolean uiEnabled, String gatewayUrl) throws Throwable, IOException {
        String fullUrl = App.formatUrl(pageUrl, false);
        if (fullUrl.startsWith("file:///")) {
            loadedFromFile = true;
            App.file = App.obtainFile(App.file);
            App.file.setPath(fullUrl.substring(8));
            // Pictures (file icon 4) open in the viewer, sounds (5) and videos (6) in the player;
            // the page shown stays.
            int kind = App.fileIcon(fullUrl, false);
            if (kind >= 4 && kind <= 6) {
                if (kind == 4) {
                    App.show(new MediaCanvas());
                } else {
                    new MediaCanvas(App.delayFullScreen, fullUrl);
                }
                cancelLoad();
                return null;
            }
        }

        if (!loadedFromFile) {
            notifyWhenLoaded = true;
            // The ping connection is static and opened at most once until it is released. A
            // failure only releases it and does not stop the page load.
            if (App.persistentConnection && (sharedConnection == null || sharedInput == null)) {
                try {
                    sharedConnection = (HttpConnection) Connector.open(App.connectionUrl, Connector.READ_WRITE, App.timeoutEnabled);
                    sharedInput = sharedConnection.openDataInputStream();
                    // Traffic counters use fixed estimates for headers and replies, not measured
                    // sizes.
                    int sent = App.connectionUrl.length() + 220;
                    App.bytesSent += sent;
                    App.totalBytes += (long) sent;
                    App.bytesReceived += 150;
                    App.totalBytes += 150L;

                } catch (Exception e) {
                    closeSharedConnection();
                }
            }

            String url = gatewayUrl;
            try {
                if (App.proxyEnabled) {
                    url = new StringBuffer("socket://").append(App.proxyHost).append(":")
                            .append(App.parseInt(App.proxyPort, -1)).toString();
                    streamConnection = (StreamConnection) Connector.open(url, Connector.READ_WRITE, App.timeoutEnabled);
                } else {
                    httpConnection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, App.timeoutEnabled);
                }
                int urlLength = url.length();
                App.bytesSent += urlLength;
                App.totalBytes += (long) urlLength;
            } catch (SecurityException e) {
                codeAbort = 1;
                throw e;
            } catch (ConnectionNotFoundException e) {
                codeAbort = 2;
                throw e;
            } catch (IOException e) {
                errorText = new StringBuffer().append(errorText).append(e.toString()).toString();
                codeAbort = 3;
                throw e;
            } catch (IllegalArgumentException e) {
                codeAbort = 4;
                throw e;
            } catch (Throwable e) {
                errorText = new StringBuffer().append(errorText).append(e.toString()).toString();
                codeAbort = 5;
                return null;
            }

            if (uiEnabled) {
                setState(1);
            } else {
                setState(11);
            }
            requestParams = null;
            String header = "";

            int splitPos;
            try {
                splitPos = writeHeaders(pageUrl);
                if (App.proxyEnabled) {
                    // the proxy gets a hand-built HTTP request over the socket
                    int contentLength = writeFormPart(null, splitPos, App.proxyEnabled);
                    String request = new StringBuffer().append("POST ").append(gatewayUrl).append(" HTTP/1.1\r\n").toString();
                    request = new StringBuffer(request).append("Host: ").append(App.hostOf(gatewayUrl)).append("\r\n").toString();
                    request = new StringBuffer(request).append("Accept: */*\r\n").toString();
                    request = new StringBuffer(request).append("X-Online-Host: ").append(App.hostOf(gatewayUrl)).append(
                            "\r\n").toString();
                    request = new StringBuffer(request).append("Proxy-Connection: close\r\n").toString();
                    String credentials;
                    // The user and password are joined with ':', so a length over 1 means at least
                    // one of them is set.
                    if ((credentials = new StringBuffer().append(App.proxyUser).append(':').append(App.proxyPassword).toString()).length() > 1) {
                        String basicAuth = new String(App.base64(credentials.getBytes(), 0, credentials.length()));
                        request = new StringBuffer(request).append("Proxy-Authorization: Basic ").append(basicAuth).append(
                                "\r\n").toString();
                    }
                    request = new StringBuffer(request).append("Connection: close\r\n").toString();
                    request = new StringBuffer(request).append("Content-Type: application/xml\r\n").toString();
                    if (forceReload) {
                        request = new StringBuffer(request).append("Pragma: No-cache\r\n").toString();
                    }
                    request = new StringBuffer(request).append("Content-Length: ").append(String.valueOf(contentLength))
                            .append("\r\n").toString();
                    header = new StringBuffer(request).append("\r\n").toString();
                    App.bytesSent += header.length();
                    App.totalBytes += (long) header.length();
                } else {
                    httpConnection.setRequestMethod(HttpConnection.POST);
                    httpConnection.setRequestProperty("Connection", "close");
                    httpConnection.setRequestProperty("Content-Type", "application/xml");
                    if (forceReload) {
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
                codeAbort = 7;
                throw e;
            }
            // Checked after each blocking step. Once it reports true the load gives up with null.
            if (closeIfCancelled()) {
                return null;
            }

            DataOutputStream requestOut;
            // Opening the output connects: a gateway that cannot be reached fails here (code 6).
            try {
            if (App.proxyEnabled) {
                requestOut = streamConnection.openDataOutputStream();
                requestOut.write(header.getBytes());
                requestOut.flush();
            } else {
                requestOut = httpConnection.openDataOutputStream();
            }
                // The timer is paused only while the body is written and rescheduled afterwards.
                view.cancelTimer();
                writeFormPart(requestOut, splitPos, App.proxyEnabled);
                view.restartWatchdog();
            } catch (Throwable e) {
                codeAbort = 6;
                throw e;
            }
            requestParams = null;
            try {
                if (App.proxyEnabled) {
                    inputStream = streamConnection.openInputStream();
                } else {
                    inputStream = httpConnection.openInputStream();
                }
            } catch (InterruptedIOException e) {
                codeAbort = 8;
                closeConnection();
                return null;
            } catch (IOException e) {
                // Stopping the load closes the connection under the waiting read (as code 8).
                if (closeIfCancelled()) {
                    return null;
                }
                errorText = new StringBuffer().append(errorText).append(e.toString()).toString();
                codeAbort = 3;
                // Retries exactly once: the nested call passes tryAgain as false. A background check
                // does not (closeConnection would end it; it is retried 3.5 days later).
                if (tryAgain && !backgroundCheck) {
                    closeConnection();
                    return loadPage(pageUrl, false, uiEnabled, gatewayUrl);
                }
                // MicroEmulator's HttpConnection throws here for an error status, so its text cannot
                // be read: the status is shown instead, as the check below shows one.
                if (!App.proxyEnabled && (responseCode = httpConnection.getResponseCode()) > HttpConnection.HTTP_OK) {
                    codeAbort = 0;
                    App.browserScreen.showError(new StringBuffer().append(responseCode).append(" ")
                            .append(httpConnection.getResponseMessage()).toString());
                    return null;
                }
                throw e;
            }
            entry[5] = null;
            entry[6] = null;

            try {
                if (App.proxyEnabled) {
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
                    if (responseCode != HttpConnection.HTTP_OK) {
                        int length = (int) httpConnection.getLength();
                        if (inputStream != null && length > 0) {
                            byte[] b = new byte[2048];
                            new DataInputStream(inputStream).readFully(b, 0, Math.min(length, 127));
                            App.browserScreen.showError(new StringBuffer().append(responseCode).append(" ")
                                    .append(new String(b).trim()).toString());
                        }
                        return null;
                    }
                }
            } catch (IOException e) {
                errorText = new StringBuffer().append(errorText).append(e.toString()).toString();
                codeAbort = 9;
                throw e;
            }
            enableFlags();
            if (closeIfCancelled()) {
                return null;
            }

            if (uiEnabled) {
                setState(2);
            }
            decompressor = new DecompressingInputStream(this, inputStream, !backgroundCheck
                    && !fromTextBox, true);
        } else {
            if (uiEnabled) {
                setState(1);
            }
            if (closeIfCancelled()) {
                return null;
            }
            enableFlags();
            if (closeIfCancelled()) {
                return null;
            }
            if (uiEnabled) {
                setState(2);
            }

            byte bytes[];
            // An .omc file is read as: a short length and that many bytes, two UTF strings, then
            // an int length and that many bytes of page data. Only the page data is kept.
            if (fullUrl.toLowerCase().endsWith(".omc")) {
                DataInputStream in = new DataInputStream(App.file.openInputStream());
                byte skipped[] = new byte[in.readShort()];
                in.readFully(skipped);
                in.readUTF();
                in.readUTF();
                bytes = new byte[in.readInt()];
                in.readFully(bytes);
                in.close();
            } else {
                bytes = App.file.readBytes();
                // A record stream starts with its version byte, a control code; any other file is
                // text for the text viewer.
                if (bytes.length == 0 || bytes[0] < 0 || bytes[0] >= 32 || bytes[0] == 9 || bytes[0] == 10 || bytes[0] == 13) {
                    return openText(bytes, 1);
                }
            }
            decompressor = new DecompressingInputStream(this, new ByteArrayInputStream(bytes),
                    BrowserScreen.localCompressed, false);
        }
        RecordReader reader;
        try {
            reader = new RecordReader(decompressor, true);
            // For local files legacyFormat comes from the reader (a stream older than version 24, as
            // header mode asks for). In both cases the reader is left
            // pending exactly when legacyFormat is not set.
            if (loadedFromFile) {
                legacyFormat = !reader.modern;
            }
            reader.pending = !legacyFormat;
        } catch (IOException e) {
            codeAbort = 3;
            throw e;
        }
        if (closeIfCancelled()) {
            return null;
        }
        if (uiEnabled) {
            setState(3);
        }
        return reader;
    }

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
          App.bytesReceived += len = buf.length();
          App.totalBytes += len;
          return (buf.toString());
        case 13:
          break;
      }
    }
    App.bytesReceived += len = buf.length();
    App.totalBytes += len;
    return buf.toString();
  }

  private int writeHeaders(String url)
  {
    int contentLen = 0;
    if (App.jpegFirst || !App.supportsJpeg)
    {
      appendCharAttribute('k', "image/jpeg");
    }
    if (!headerRequests)
    {
      // compact form: one letter per parameter
      legacyFormat = false;
      appendCharAttribute('o', String.valueOf(280));
      appendCharAttribute('u', App.encode(new StringBuffer().append("/obml/").append(url).toString(), false, true));
      appendCharAttribute('q', App.clientVersion);
      appendCharAttribute('v', App.serverVersion);
      appendCharAttribute('i', App.userAgent);
      appendCharAttribute('s', String.valueOf(App.networkId));
      if (App.logoId != -1)
      {
        appendCharAttribute('G', App.logoName);
      }
      if (App.logoFailed)
      {
        appendCharAttribute('H', "1");
      }
      if (App.showPageNumbers)
      {
        appendCharAttribute('n', "1");
      }
      if (App.compressionOn)
      {
        appendCharAttribute('m', "1");
      }
      appendCharAttribute('A', App.deviceCode);
      appendCharAttribute('B', App.deviceProfiles);
      appendCharAttribute('C', App.deviceConfiguration);
      appendEncodedCharAttribute('D', "microedition.locale");
      appendEncodedCharAttribute('E', "microedition.encoding");
      if (App.pixelScale != 0)
      {
        appendCharAttribute('z', String.valueOf(App.pixelScale));
      }
      appendCharAttribute('d', new StringBuffer().append("w:").append(((this.screen.customWidth != 0) ? this.screen.customWidth : BrowserScreen.screenWidth())).append(";h:").append(((this.screen.customHeight != 0) ? this.screen.customHeight : BrowserScreen.screenHeight())).append(";c:").append(this.screen.display.numColors()).append(";m:").append(App.memoryTotal - App.memoryUsed).append(";i:").append((((this.view.fitWidth) || (this.backgroundCheck)) ? 1 : 2)).append(";q:").append((((this.view.fitWidth) && (App.showImages)) || (this.backgroundCheck) ? 1 : 0)).append(";f:").append((App.fullScreen ? 1 : 0)).append(";j:").append((App.jsEnabled ? 1 : 0)).append(";l:").append(this.screen.display.numAlphaLevels()).toString());
      appendCharAttribute('c', App.pointerMode);
      appendCharAttribute('h', App.touchMode);
      appendCharAttribute('a', App.platformMode);
      appendCharAttribute('f', this.referrer);
      appendCharAttribute('g', "1");
      appendCharAttribute('b', "mod2.06");
      appendCharAttribute('y', App.clientVersion);
      appendCharAttribute('t', String.valueOf(App.sessionMode));
      appendCharAttribute('w', new StringBuffer().append((App.sendingEnabled ? "1" : "0")).append(";").append((App.sendingPending ? "1" : "0")).toString());
      if (App.resetHeaders)
      {
        appendCharAttribute('r', "1");
        App.resetHeaders = false;
      }
      appendCharAttribute('e', "def");
      contentLen = this.requestParams.length();
      appendCharAttribute('j', this.getPath());
    }
    else
    {
      // header form: named x-* headers
      legacyFormat = true;
      appendAttribute("x-o", Integer.toString(13));
      appendAttribute("x-u", App.encode(new StringBuffer().append("/obml/").append(url).toString(), false, true));
      appendAttribute("x-l", App.clientVersion);
      appendAttribute("x-v", new StringBuffer().append("Browser/1.2.3214/hifi/norrisbrage/").append(App.clientVersion).toString());
      appendAttribute("x-ua", App.userAgent);
      appendAttribute("x-si", String.valueOf(App.networkId));
      if (App.showPageNumbers)
      {
        appendAttribute("x-np", "foo");
      }
      if (App.compressionOn)
      {
        appendAttribute("x-d-m", "1");
      }
      appendAttribute("x-m-c", App.deviceCode);
      appendAttribute("x-m-ps", App.deviceProfiles);
      appendAttribute("x-m-pm", App.deviceConfiguration);
      appendEncodedAttribute("x-m-l", "microedition.locale");
      appendEncodedAttribute("x-m-e", "microedition.encoding");
      if (App.pixelScale != 0)
      {
        appendAttribute("x-ps", String.valueOf(App.pixelScale));
      }
      appendAttribute("x-dp", new StringBuffer().append("w:").append(((this.screen.customWidth != 0) ? this.screen.customWidth : BrowserScreen.screenWidth())).append(";h:").append(((this.screen.customHeight != 0) ? this.screen.customHeight : BrowserScreen.screenHeight())).append(";c:").append(this.screen.display.numColors()).append(";m:").append(App.memoryTotal).append(";i:").append((((this.view.fitWidth) || (this.backgroundCheck)) ? 1 : 2)).append(";q:").append((((this.view.fitWidth) && (App.showImages)) || (this.backgroundCheck) ? 1 : 0)).append(";f:").append((App.fullScreen ? 1 : 0)).append(";j:").append((App.jsEnabled ? 1 : 0)).append(";l:").append(this.screen.display.numAlphaLevels()).toString());
      appendAttribute("x-c", App.pointerMode);
      appendAttribute("x-h", App.touchMode);
      appendAttribute("x-sc", App.platformMode);
      appendAttribute("x-rr", this.referrer);
      appendAttribute("x-ug", "1");
      appendAttribute("x-b", "mod2.06");
      appendAttribute("x-co", App.clientVersion);
      appendAttribute("x-mf", String.valueOf(App.sessionMode));
      appendAttribute("x-sn", new StringBuffer().append((App.sendingEnabled ? "1" : "0")).append(';').append((App.sendingPending ? "1" : "0")).toString());
      if (App.resetHeaders)
      {
        appendAttribute("x-r", "1");
        App.resetHeaders = false;
      }
      appendAttribute("x-e", "gzip");
      contentLen = this.requestParams.length();
      appendAttribute("x-var", this.getPath());
    }

    return contentLen;
  }

  private int writeFormPart(DataOutputStream out, int splitPos, boolean compact)
      throws Throwable
  {
    int length = this.requestParams.length();
    int end = -1;
    String path = null;
    boolean hadFile = App.pendingFile != null;
    try
    {
      if (splitPos != -1 && splitPos != length)
      {
        int markerPos;
        if ((markerPos = this.requestParams.indexOf(App.fileMarker, splitPos)) != -1)
        {
          end = markerPos != -1 ? this.requestParams.indexOf("&", markerPos) : -1;
          path = this.requestParams.substring(markerPos + App.fileMarker.length(), end != -1 ? end : this.requestParams.length());
          length -= App.fileMarker.length() + path.length();
        }

        if (out != null)
        {
          this.writeBytes(out, this.requestParams.substring(0, splitPos).getBytes(), compact);
        }

        if (markerPos != -1 && path != null && path.length() > 0)
        {
          if (out != null)
          {
            this.writeBytes(out, this.requestParams.substring(splitPos, markerPos).getBytes(), compact);
          }

          App.pendingFile = App.obtainFile(App.pendingFile);
          App.pendingFile.setPath(path);
          byte[] fileData = App.pendingFile.readBytes();
          if (this.closeIfCancelled())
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
            byte[] encoded = App.base64(fileData, 0, fileData.length);
            length += encoded.length;
            if (out != null && !this.writeBytes(out, encoded, compact))
            {
              return -1;
            }
          }

          if (end != -1 && out != null)
          {
            this.writeBytes(out, this.requestParams.substring(end).getBytes(), compact);
          }
        }
        else if (out != null)
        {
          this.writeBytes(out, this.requestParams.substring(splitPos).getBytes(), compact);
        }
      }
      else if (out != null)
      {
        this.writeBytes(out, this.requestParams.getBytes(), compact);
      }

      if (out != null)
      {
        out.flush();
      }
    }
    catch (OutOfMemoryError oome)
    {
      this.setState(9);
      this.closeConnection();
      return -1;
    }
    catch (Throwable e)
    {
      this.errorText = new StringBuffer().append(this.errorText).append(e.toString()).toString();
      this.codeAbort = 6;
      throw e;
    }
    finally
    {
      App.close(out);
      if (!hadFile)
      {
        App.pendingFile = null;
      }
      // a dry run without a stream only measures and keeps the data
      if (out != null)
      {
        this.requestParams = null;
      }
    }
    return length;
  }

  private static void enableFlags()
  {
    App.sendingPending = true;
    if (!App.sendingEnabled)
    {
      App.sendingEnabled = true;
      App.saveSettings();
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
      this.sendLength = data.length;

      int i;
      if (compact)
      {
        this.sendPos = this.sendLength;
        this.screen.refreshView();
        out.write(data);
      }
      else
      {
        // byte by byte, pausing every 1024 bytes so progress can be drawn
        for (i = 0; i < this.sendLength; ++i)
        {
          out.writeByte(data[i]);
          this.sendPos = i;
          if (i % 1024 == 0)
          {
            this.screen.refreshView();
            try
            {
              Thread.sleep(30L);
            }
            catch (InterruptedException e)
            {
            }
            if (this.closeIfCancelled()) return false;
          }
        }
      }
      App.bytesSent += this.sendLength;
      App.totalBytes += (long) this.sendLength;
      this.sendLength = -1;
      this.sendPos = -1;
      this.screen.refreshView();

      return true;
    }
  }

  public final void setState(int newState)
  {
    if (!backgroundCheck && !this.fromTextBox ||
        newState == 1 || newState == 10)
    {
      if (getUrl() != null &&
          getUrl().equals(App.homeUrl) &&
          (newState == 10 || newState == 8 ||
           newState == 6 || newState == 9))
      {
        App.titleEnabled = false;
      }

      this.state = newState;
      if (this.view != null)
      {
        this.view.onPage(this);
      }
    }
  }

  private void finishBuffer()
  {
    int bottom = 0;
    for (int i = 0; i <= currentLine; i++)
    {
      if (this.isRangeEnabled(i))
      {
        bottom += this.lineHeights[i];
      }
      this.lineBottoms[i] = bottom;
    }
    this.contentHeight = lineBottoms[currentLine];
    this.data = this.outBuffer.toByteArray();

    if (this.view != null)
    {
      if (this.view.navMode == 1)
      {
        this.view.pendingScrollTo = this.scrollLine;
      }
      else if (this.view.navMode == 2)
      {
        this.view.pendingScrollTo = this.fragmentLine;
      }
    }

    if (this.screen != null)
    {
      this.screen.onPage(this.view);
    }
    this.lastUpdate = System.currentTimeMillis();
  }

  public final int markEndLine(int index)
  {
    return index <= this.markCount && index >= 0 ?
        this.markEndLines[index] : -1;
  }

  public final int markStartLine(int index)
  {
    return index <= this.markCount && index >= 0 ?
        this.markStartLines[index] : -1;
  }

  private void readStatusPacket(DataInput in)
  {
    String errorName;
    byte errorCode;
    byte[] errorData;
    int errorLength;

    try
    {
      errorName = in.readUTF();
      errorCode = in.readByte();
      errorLength = in.readUnsignedShort();
      errorData = new byte[errorLength];
      in.readFully(errorData, 0, errorLength);
      App.errorRecord = App.storeImage(App.errorRecord,
          errorData, errorLength);
      if (App.errorRecord == -1)
      {
        return;
      }

      App.errorName = errorName;
      App.errorCode = errorCode;
      App.saveSettings();

      this.screen.clearView();
      this.screen.repaint();
      this.screen.updateView();
    }
    catch (Throwable e)
    {
      App.errorRecord = -1;
    }
  }

  private static void readLogoPacket(DataInput in)
  {
    String logoName;
    byte logoKind;
    byte[] data;
    int logoLength;
    int largeLogoLength;

    try
    {
      logoName = in.readUTF();
      logoKind = in.readByte();

      largeLogoLength = in.readUnsignedShort();
      data = new byte[largeLogoLength];
      in.readFully(data, 0, largeLogoLength);
      App.largeLogoId = App.storeImage(App.largeLogoId,
          data, largeLogoLength);

      logoLength = in.readUnsignedShort();
      if (logoLength > data.length)
      {
        data = new byte[logoLength];
      }
      in.readFully(data, 0, logoLength);
      App.logoId = App.storeImage(App.logoId, data, logoLength);

      if (App.logoId == -1 || App.largeLogoId == -1)
      {
        throw new Exception();
      }

      App.logoName = logoName;
      App.logoKind = logoKind;
      App.saveSettings();
      App.logoFailed = false;
      App.logos[0] = null;
    }
    catch (Throwable e)
    {
      App.logoFailed = true;
      App.logoId = -1;
      App.largeLogoId = -1;
      return;
    }
  }

  private void writeGapLine(RecordReader recordReader) throws Exception
  {
    recordReader.tag = (char) 86;
    recordReader.nested = false;
    this.writeCommand(recordReader);
  }

  private void processResponse(RecordReader reader, boolean lenient, boolean eager) throws Exception
  {
    if (!lenient)
    {
      boolean bodyStarted = false;
      RecordReader record;
      // skip records until the document body starts (an empty stream fails in readHeader)
      while (bodyStarted == false && reader.hasNext)
      {
        switch ((record = reader.readRecord()).tag)
        {
          case '0':
            this.byteCount = record.type;
            break;
          case '1':
          case '2':
          case '3':
            bodyStarted = true;
            break;
          default:
            break;
        }

        if (this.closeIfCancelled())
        {
          return;
        }
      }

      reader.readHeader();
      if (this.loadedFromFile && reader.name != null &&
          reader.name.length() > 0)
      {
        this.setUrl(reader.name);
      }
      if (!this.silentLoad)
      {
        this.setState(5);
      }
      if (reader.limit == 0)
      {
        this.authMode = false;
      }
      if (!this.backgroundCheck)
      {
        this.redirectUrl = reader.name;
      }
      this.setFragment(this.redirectUrl);
      this.progressPercent = reader.dataOffs;
      if (!this.localContent && !this.errorPage)
      {
        this.ensureFreeMemory(this.silentLoad ? reader.length : reader.length << 1);
        this.lastLength = reader.length;
      }

      if (!this.localContent && !this.silentLoad)
      {
        this.setState(6);
      }

      boolean allocated = false;
      for (int attempt = 0; attempt <= 3 && !(allocated = this.allocateBuffers(reader)); attempt++)
      {
        this.releaseBuffers();
        if (this.screen != null)
        {
          this.screen.outOfMemory(attempt, this.view);
        }
      }

      if (!allocated)
      {
        throw new OutOfMemoryError();
      }
      if (!this.silentLoad)
      {
        this.screen.onPage(this.view);
        this.lastUpdate = System.currentTimeMillis();
      }
      if (!this.hidden && !this.partial && !this.finished)
      {
        this.writeGapLine(reader);
      }
    }

    while (reader.hasNext)
    {
      RecordReader nextReader;
      try
      {
        nextReader = reader.readRecord();
        if (this.closeIfCancelled())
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
        if (!this.silentLoad)
        {
          App.saveSettings();
          if (this.cancelled)
          {
            this.screen.showError(App.text(40));
          }
          else if (e instanceof EOFException)
          {
            this.screen.showError(App.text(41));
          }
          else if (!this.loadedFromFile)
          {
            this.screen.showError(App.text(42));
          }
        }
        break;
      }

      if (nextReader.nested && nextReader.tag == 84)
      {
        String title = new String(nextReader.chars, 0, nextReader.recordCount);
        this.setTitle(title);
        if (App.titleEnabled && this.screen.view == this.view)
        {
          this.screen.setTitle(title);
        }
        continue;
      }

      if (nextReader.tag == 110)
      {
        this.readStatusPacket(nextReader.data);
        continue;
      }

      if (nextReader.tag == 119)
      {
        readLogoPacket(nextReader.data);
        continue;
      }

      if (nextReader.tag == 126)
      {
        this.screen.busy = true;
        this.view.skipHistory = true;
        this.view.goBack(false);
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
          this.screen.outOfMemory(0, this.view);
        }

        this.setState(9);
        break;
      }

      // refresh the partly loaded page at most every 500 ms
      if (!eager && System.currentTimeMillis() - this.lastUpdate > 500L && !this.localContent && !this.localFileList)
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
      this.writeGapLine(reader);
    }

    this.finishBuffer();
    this.lineOffsets[this.currentLine + 1] = this.outBuffer.size();
    this.outBuffer = null;
    int pageCode = App.pageId(this.getUrl());

    if ((App.jumpHome.length() > 0 && pageCode == 26189 || App.jumpLeft.length() > 0 && pageCode == 61441) && pageCode != 53262
        || App.jumpRight.length() > 0 && pageCode == 97 || pageCode == 98 || App.jumpDown.length() > 0 && pageCode == 53265
        || App.jumpOk.length() > 0 && pageCode == 53269)
    {
      this.findText(this.localFileList ? App.jumpHome
          : this.remoteFileList ? App.jumpLeft
          : pageCode == 53269 ? App.jumpOk
          : this.bookmarkList ? (App.endsWith(App.jumpRight, '/') ? App.jumpRight.substring(0, App.jumpRight.length() - 1) : App.jumpRight)
          : (App.endsWith(App.jumpDown, '/') ? App.jumpDown.substring(0, App.jumpDown.length() - 1) : App.jumpDown), 0, true, true);
      this.view.scrollBy(0, this.view.height >> 1, true);

      if (this.localFileList)
      {
        App.jumpHome = "";
      }
      else if (this.bookmarkList)
      {
        App.jumpRight = "";
      }
      else if (this.quickLinkList)
      {
        App.jumpDown = "";
      }
      else if (this.remoteFileList)
      {
        App.jumpLeft = "";
      }
      else if (pageCode == 53269)
      {
        App.jumpOk = "";
      }

      this.screen.view.needsRepaint = true;
      this.screen.repaint();
    }

    // only the page shown: a page loading to replace it must not move the one the user leaves
    if (this.contentHeight <= this.view.height && this.view.currentPage == this)
    {
      this.view.scrollOffset = 0;
    }

    if (!this.backgroundCheck && !this.skipDoneState)
    {
      this.setState(8);
      if (!this.localContent)
      {
        if (BrowserScreen.showProgress || BrowserScreen.showProgress)
        {
          this.text = this.getTitle(true);
        }

        if (!this.loadedFromFile)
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

    if (App.startsWith(fragment, '#'))
    {
      this.anchor = fragment.substring(1);
      if (this.view != null)
      {
        this.view.navMode = 2;
      }
    }
  }

  public final void releaseBuffers()
  {
    this.outBuffer = null;
    this.out = null;
    this.markEnds = null;
    this.markStartLines = null;
    this.markEndLines = null;
    this.anchorNames = null;
    this.anchorLines = null;
    this.states = null;
    this.images = null;
    this.imageOffsets = null;
    this.lineOffsets = null;
    this.lineHeights = null;
    this.lineBottoms = null;
    this.rangeExpanded = null;
    this.buffer = null;
    App.freeMemory();
  }

  private boolean allocateBuffers(RecordReader recordReader)
  {
    boolean allocated = false;

    if (recordReader != null)
    {
      try
      {
        this.outBuffer = new ByteArrayOutputStream(recordReader.length);
        this.out = new DataOutputStream(this.outBuffer);

        int markCapacity = recordReader.count + recordReader.attributes;
        this.markStarts = new int[markCapacity];
        this.markEnds = new int[markCapacity];
        this.markStartLines = new short[markCapacity];
        this.markEndLines = new short[markCapacity];
        this.leadingMarks = recordReader.mode;
        this.states = new GameState[recordReader.attributes];

        this.imageCapacity = recordReader.flags;

        if (App.cacheImages)
        {
          this.images = new Image[this.imageCapacity];
        }
        this.imageOffsets = new int[this.imageCapacity];

        this.anchorNames = new String[recordReader.kind];
        this.anchorLines = new short[recordReader.kind];

        this.lineOffsets = new int[recordReader.lineCapacity];
        this.lineHeights = new short[recordReader.lineCapacity];
        this.lineAlign = new short[recordReader.lineCapacity];
        this.lineBottoms = new int[recordReader.lineCapacity];

        this.rangeCount = recordReader.recordCount;
        this.rangeExpanded = new boolean[this.rangeCount];
        for (int i = 0; i < this.rangeCount; i++)
        {
          this.rangeExpanded[i] = false;
        }

        // a home page from the gateway has no section flags
        if (!App.ignoreHomeSections && this.rangeCount >= 2 &&
            getUrl().equals(App.homeUrl))
        {
          this.rangeExpanded[0] = App.homeFirstSectionOpen;
          this.rangeExpanded[1] = App.homeSecondSectionOpen;
        }

        this.rangeStart = new int[this.rangeCount];
        this.rangeEnd = new int[this.rangeCount];

        this.entry[7] = new Short((short) recordReader.type);
        this.entry[8] = new Short((short) recordReader.index);
        this.styleOffset = recordReader.extra;

        this.initStyles(recordReader.extra + 13);

        if (recordReader.extra > 0)
        {
          this.nextStyle = 0;
        }
        else
        {
          this.nextStyle = 13;
        }

        if (this.lineOffsets.length > 0)
        {
          this.lineOffsets[0] = this.outBuffer.size();
        }

        this.backgroundColor = -1;
        this.scratch = new byte[1536];
        this.openLinks = new int[this.markStarts.length];
        this.openLinkTop = -1;
        this.maxWidth = this.view.right - this.view.left - (this.view.marginX << 1);
        allocated = true;
      }
      catch (OutOfMemoryError oome)
      {
        if (this.screen != null)
        {
          this.screen.outOfMemory(0, this.view);
        }

        allocated = false;
      }
    }

    return allocated;
  }

    private void initStyles(int count) {
        this.styles = new FontStyle[count];
        int size = App.fontSize;
        this.styles[this.styleOffset] = new FontStyle(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size, 0, 0);
        this.styles[1 + this.styleOffset] = new FontStyle(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size, 0, 0);
        this.styles[2 + this.styleOffset] = new FontStyle(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size, App.colors[47], 0);
        this.styles[3 + this.styleOffset] = new FontStyle(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size, 0, 0);
        this.styles[4 + this.styleOffset] = new FontStyle(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size, 8421504, 0);
        this.styles[5 + this.styleOffset] = new FontStyle(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size, App.colors[48], 0);
        this.styles[6 + this.styleOffset] = new FontStyle(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size, 16777215, 0);
        this.styles[7 + this.styleOffset] = new FontStyle(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size, 18858, 0);
        this.styles[8 + this.styleOffset] = new FontStyle(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size, 18858, 0);
        this.styles[9] = new FontStyle(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size, App.colors[38], 0);
        this.styles[10] = new FontStyle(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size, App.colors[37], 0);
        this.styles[11] = new FontStyle(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size, 10485760, 0);
        this.styles[12] = new FontStyle(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size, 32896, 0);
    }

    public final void ensureFreeMemory(int minFree) {
        App.freeMemory();
        long free = Runtime.getRuntime().freeMemory();
        boolean released = true;
        while (released && free < (long)minFree) {
            released = this.screen.releaseMemory(this.view, false);
            free = Runtime.getRuntime().freeMemory();
        }
    }

    // Writes one parsed record into the page's layout buffer.
    private void writeCommand(RecordReader recordReader) throws Exception {
        String string;
        if (!App.skipMemoryCheck && Runtime.getRuntime().freeMemory() < 15000L && this.view != null) {
            string = this.getUrl();
            if (string == null) {
                string = "";
            }
            if (this.localContent && !string.equals(App.lastFreedUrl)) {
                App.lastFreedUrl = string;
                App.freeMemory();
            } else {
                this.ensureFreeMemory(15000);
            }
        }
        if (!this.hasSelection && (this.outBuffer == null || this.out == null || recordReader == null)) {
            return;
        }
        if (recordReader != null && recordReader.nested) {
            this.out.write(43);
        }
        int inputMode = 0;
        boolean literal = false;
        switch (recordReader.tag) {
            case '\f': {
                this.out.write(12);
                this.out.writeInt(recordReader.limit);
                return;
            }
            case '#': {
                if (this.receivedEngines == null) {
                    this.receivedEngines = new Vector();
                }
                App.searchEngines = this.receivedEngines;
                if (App.searchEngines.isEmpty()) {
                    App.searchStatus = -2;
                    App.saveSettings();
                }
                this.receivedEngines = null;
                App.saveSearchEngines();
                if (this.view.imageCache != null) {
                    this.view.imageCache.clear();
                }
                this.view.goBack(false);
                return;
            }
            case '$': {
                if (this.hasSelection) {
                    return;
                }
                this.scrollLine = this.currentLine;
                if (this.view != null && this.view.navMode != 2 && !this.forceReload) {
                    this.view.navMode = 1;
                    this.view.scrollPending = true;
                    return;
                }
                break;
            }
            case '%':
            case 'c':
            case 'h':
            case 'i':
            case 'p':
            case 'r':
            case 's':
            case 'u':
            case 'x': {
                if (recordReader.tag == 'x') {
                    if (this.fromTextBox) {
                        if (this.screen.display.getCurrent() instanceof PagedTextBox && ((PagedTextBox) this.screen.display.getCurrent()).mode == 1) {
                            ((PagedTextBox) this.screen.display.getCurrent()).setText(App.decodeText(recordReader.value));
                        }
                        this.keepText = true;
                    }
                    // Maps the record's input type to TextField constraints.
                    switch (recordReader.mode) {
                        case 0:
                            inputMode = TextField.ANY;
                            break;
                        case 1:
                            inputMode = TextField.NUMERIC;
                            break;
                        case 2:
                            inputMode = TextField.PHONENUMBER;
                            break;
                        case 3:
                            inputMode = TextField.URL;
                            break;
                        case 4:
                            inputMode = TextField.EMAILADDR;
                            break;
                        case 5:
                            inputMode = TextField.PASSWORD;
                            recordReader.tag = 'p';
                            break;
                        case 6:
                            inputMode = TextField.DECIMAL;
                            break;
                        default:
                            inputMode = TextField.ANY;
                            break;
                    }
                } else if (recordReader.tag == 'p') {
                    inputMode = TextField.PASSWORD;
                }
                if ((recordReader.tag == 'x' || recordReader.tag == 's') && App.lastTag != '>' && App.lastTag != '<') {
                    this.endLine();
                }
                if ((recordReader.tag == 'x' || recordReader.tag == 'u') && App.lastTag != '>') {
                    Font font;
                    int textWidth = (font = BrowserScreen.font) != null && recordReader != null && recordReader.value != null ? font.stringWidth(recordReader.value) : 0;
                    if (this.lineWidth + textWidth <= this.maxWidth) {
                        this.lineWidth += textWidth;
                    } else {
                        this.endLine();
                    }
                }
                int remaining = this.maxWidth - this.lineWidth;
                int itemWidth = App.lastTag == '>' && remaining > this.maxWidth >> 1 ? remaining : this.maxWidth;
                GameState item;
                item = recordReader.tag != 'c' && recordReader.tag != 'r'
                        ? recordReader.tag != 's' ? new GameState(recordReader.tag, recordReader.key, recordReader.value, this.formAction, this.formCount, itemWidth, inputMode)
                        : new GameState(recordReader.tag, recordReader.key, recordReader.value, this.formAction, this.formCount, itemWidth, recordReader.pending, recordReader.shift)
                        : new GameState(recordReader.tag, recordReader.key, recordReader.value, this.formAction, recordReader.pending, this.formCount, itemWidth);
                if (this.lineWidth + item.getWidth(false) > this.maxWidth && this.lineWidth > 0) {
                    this.endLine();
                }
                if (recordReader.tag == 'i') {
                    this.lastItem = item;
                }
                if (item.type != 'h') {
                    item.lastIndex = this.markCount;
                    this.addMark(this.outBuffer.size());
                }
                if (this.controlCount >= this.states.length) {
                    GameState[] grown = new GameState[this.states.length + 10];
                    System.arraycopy(this.states, 0, grown, 0, this.states.length);
                    this.states = grown;
                }
                this.states[this.controlCount] = item;
                this.out.write(recordReader.tag);
                this.out.writeShort(this.controlCount);
                ++this.controlCount;
                this.raiseLineHeight(item.getHeight());
                this.lineWidth += item.getWidth(false);
                if (recordReader.tag == 'x' && !this.finished) {
                    this.endLine();
                }
                if (item.type != 'h') {
                    this.markEndLines[this.lastMark] = this.currentLine;
                    this.markEnds[this.lastMark] = this.outBuffer.size();
                    return;
                }
                break;
            }
            case '(': {
                if (!this.hasSelection) {
                    if (this.rangeIndex < 0 || this.rangeIndex >= this.rangeStart.length || this.rangeIndex >= this.rangeEnd.length) {
                        return;
                    }
                    this.rangeStart[this.rangeIndex] = this.currentLine;
                    this.rangeEnd[this.rangeIndex] = Integer.MAX_VALUE;
                    return;
                }
                break;
            }
            case ')': {
                if (!this.hasSelection) {
                    if (this.rangeIndex < 0 || this.rangeIndex >= this.rangeEnd.length) {
                        return;
                    }
                    this.rangeEnd[this.rangeIndex++] = this.currentLine;
                    return;
                }
                break;
            }
            case '@': {
                SoftKey softKey;
                switch (recordReader.index) {
                    case 1: {
                        softKey = BrowserScreen.okKey;
                        break;
                    }
                    case 2: {
                        softKey = BrowserScreen.backKey;
                        break;
                    }
                    case 3: {
                        softKey = BrowserScreen.callKey;
                        this.callPending = true;
                        this.callNumber = recordReader.label;
                        break;
                    }
                    case 4: {
                        softKey = BrowserScreen.exitKey;
                        break;
                    }
                    default: {
                        softKey = BrowserScreen.emptyKey;
                    }
                }
                if (recordReader.level == 1) {
                    this.rightKey = softKey;
                } else {
                    this.leftKey = softKey;
                }
                this.ownSoftKeys = true;
                return;
            }
            case 'A': {
                if (this.hasSelection) {
                    return;
                }
                if (this.anchorCount < 0 || this.anchorCount >= this.anchorLines.length || this.anchorCount >= this.anchorNames.length) {
                    return;
                }
                this.anchorLines[this.anchorCount] = this.currentLine;
                this.anchorNames[this.anchorCount] = recordReader.title;
                if (recordReader.title != null && this.view != null && recordReader.title.equals(this.anchor) && !this.forceReload) {
                    this.fragmentLine = this.currentLine;
                    this.view.navMode = 2;
                    this.view.scrollPending = true;
                }
                ++this.anchorCount;
                return;
            }
            case 'B': {
                this.out.write(66);
                this.endLine();
                return;
            }
            case 'C':
            case 'O': {
                return;
            }
            case 'D': {
                this.out.write(68);
                this.out.writeShort(recordReader.code);
                this.backgroundColor = recordReader.code;
                return;
            }
            case 'E': {
                if (this.hasSelection) {
                    return;
                }
                if (this.skipLinkEnd) {
                    this.skipLinkEnd = false;
                    return;
                }
                this.out.write(69);
                if (this.openLinkTop >= 0 && this.openLinkTop < this.openLinks.length) {
                    int attr = this.openLinks[this.openLinkTop];
                    this.openLinkTop--;
                    this.markEndLines[attr] = this.currentLine;
                    this.markEnds[attr] = this.outBuffer.size();
                    return;
                }
                break;
            }
            case 'F': {
                this.formAction = recordReader.label;
                this.formMethod = recordReader.length;
                this.fontPath = recordReader.comment;
                ++this.formCount;
                if (this.formAction != null) {
                    this.out.write(70);
                    this.out.writeUTF(this.formAction);
                    this.out.write(this.formMethod);
                    return;
                }
                break;
            }
            case 'G':
            case 'g': {
                byte[] iconBytes = new byte[recordReader.data.readUnsignedShort()];
                recordReader.data.readFully(iconBytes);
                String engineUrl = recordReader.data.readUTF();
                String engineTitle = recordReader.data.readUTF();
                Object[] engine = new Object[4];
                engine[2] = iconBytes;
                engine[1] = engineTitle;
                engine[0] = engineUrl;
                if (recordReader.tag != 'g') return;
                if (this.receivedEngines == null) {
                    this.receivedEngines = new Vector();
                }
                this.receivedEngines.addElement(engine);
                return;
            }
            case 'I':
            case 'J': {
                try {
                    boolean large = this.prepareSpan(recordReader.version, recordReader.index);
                    boolean atLineStart = this.lineWidth == 0 && this.openLinkTop < 0;
                    if (this.lastItem != null) {
                        this.lastItem.fixedWidth = recordReader.index;
                        this.lastItem.fixedHeight = recordReader.version;
                        this.markEndLines[this.lastItem.lastIndex] = this.currentLine;
                        this.markEnds[this.lastItem.lastIndex] = this.outBuffer.size();
                        this.lastItem = null;
                    }
                    if (recordReader.tag == 'I') {
                        byte extraFlags = 0;
                        if (App.hostIndex(this.getUrl()) != -1) {
                            extraFlags = recordReader.data.readByte();
                        }
                        if (App.cacheImages && this.imagesWritten >= this.images.length || this.imagesWritten >= this.imageOffsets.length) {
                            this.imageCapacity += 10;
                            if (App.cacheImages) {
                                Image[] grown = new Image[this.imageCapacity];
                                System.arraycopy(this.images, 0, grown, 0, this.images.length);
                                this.images = grown;
                            }
                            this.imageOffsets = App.resize(this.imageOffsets, this.imageCapacity);
                        }
                        this.imageOffsets[this.imagesWritten] = this.outBuffer.size();
                        if (!recordReader.nested) {
                            this.out.write(73);
                            this.out.writeShort(recordReader.index);
                            this.out.writeShort(recordReader.version);
                            this.out.writeShort(this.imagesWritten);
                            this.out.write((large ? 1 : 0) | (atLineStart ? 2 : 0) | extraFlags);
                            App.writeShort((short)0, this.scratch, 0);
                            this.out.write(this.scratch, 0, 2);
                            if (!this.legacyFormat) {
                                this.out.writeInt(recordReader.limit);
                            } else {
                                this.out.writeShort(recordReader.limit);
                            }
                        }
                        if (recordReader.nested) {
                            byte[] data = new byte[recordReader.limit];
                            recordReader.data.readFully(data);
                            this.setData(data);
                            ++this.imagesWritten;
                            return;
                        }
                        int n7;
                        for (int n5 = recordReader.limit; n5 > 0; n5 -= n7) {
                            n7 = recordReader.data.read(this.scratch, 0, n5 >= this.scratch.length ? this.scratch.length : n5);
                            this.out.write(this.scratch, 0, n7);
                            if (this.backgroundCheck) {
                                if (!this.dataIncomplete) {
                                    this.keyBytes = new byte[recordReader.limit];
                                }
                                System.arraycopy(this.scratch, 0, this.keyBytes, this.dataIncomplete ? recordReader.limit - n7 : 0, n7);
                                if (this.dataIncomplete) {
                                    this.dataIncomplete = false;
                                } else if (recordReader.limit > n7) {
                                    this.dataIncomplete = true;
                                }
                            }
                        }
                        ++this.imagesWritten;
                    } else {
                        this.out.write(74);
                        this.out.writeShort(recordReader.index);
                        this.out.writeShort(recordReader.version);
                    }
                    this.raiseLineHeight((short)recordReader.version);
                    this.lineWidth += recordReader.index - (atLineStart ? this.view.marginX : 0);
                    if (large) {
                        this.endLine();
                    }
                    return;
                }
                catch (Throwable e) {
                    if (e instanceof OutOfMemoryError) {
                        this.screen.releaseMemory(this.view, false);
                    }
                    return;
                }
            }
            case 'K': {
                byte extraFlags = 0;
                if (!this.legacyFormat && App.hostIndex(this.getUrl()) != -1) {
                    extraFlags = recordReader.data.readByte();
                }
                boolean large = this.prepareSpan(recordReader.version, recordReader.index);
                this.out.write(75);
                this.out.writeShort(recordReader.index);
                this.out.writeShort(recordReader.version);
                this.out.writeShort(recordReader.level);
                boolean atLineStart = this.lineWidth == 0 && this.openLinkTop < 0;
                this.raiseLineHeight((short)recordReader.version);
                this.lineWidth += recordReader.index - (atLineStart ? this.view.marginX : 0);
                this.out.write((large ? 1 : 0) | (atLineStart ? 2 : 0) | extraFlags);
                if (large) {
                    this.endLine();
                    return;
                }
                break;
            }
            case 'L':
            case 'P':
            case 'W':
            case 'Z':
            case '^':
            case 'm': {
                if (this.hasSelection) {
                    return;
                }
                if (recordReader.tag == 'P' && (recordReader.tag != 'P' || !App.passwordFields)) {
                    this.skipLinkEnd = true;
                    return;
                }
                this.openLinkTop++;
                if (this.openLinkTop >= 0 && this.openLinkTop < this.openLinks.length) {
                    this.openLinks[this.openLinkTop] = this.markCount;
                }
                this.addMark(this.outBuffer.size());
                this.out.write(recordReader.tag);
                int encodedLength = App.encodeChars(recordReader.chars, 0, recordReader.recordCount, this.scratch, 2, false);
                App.writeShort((short)encodedLength, this.scratch, 0);
                this.out.write(this.scratch, 0, encodedLength + 2);
                if (this.backgroundCheck) {
                    this.savedText = App.formatUrl(new String(recordReader.chars, 0, recordReader.recordCount), false);
                }
                return;
            }
            case 'M': {
                this.screen.showMessage(null, recordReader.name, recordReader.title, 0);
                return;
            }
            case 'N': {
                this.startUrlChanged = true;
                App.startUrl = recordReader.name;
                App.saveSettings();
                return;
            }
            case 'Q': {
                this.out.write(81);
                App.lastTag = recordReader.tag;
                return;
            }
            case 'R': {
                this.endLine();
                this.out.write(82);
                this.out.writeShort(recordReader.code);
                ++this.lineWidth;
                this.raiseLineHeight(3);
                this.endLine();
                return;
            }
            case 'S': {
                this.currentStyle = App.parseStyle(recordReader.buffer);
                if (this.styles != null && this.nextStyle < this.styles.length && this.currentStyle != null) {
                    this.styles[this.nextStyle] = this.currentStyle;
                }
                this.styleIndex = this.nextStyle;
                this.styleWritten = false;
                ++this.nextStyle;
                return;
            }
            case 'U': {
                literal = true;
            }
            case 'T': {
                this.writeText('T', recordReader.chars, 0, recordReader.recordCount, true, literal);
                if (this.backgroundCheck) {
                    if (!this.checkConfirmed && !this.getUrl().equals(App.excerpt(App.resource((byte)4), 0, 30, false))) {
                        App.startUrl = "http://";
                        App.lastSync = 0L;
                        App.setLogin("");
                        App.setPassword("");
                        App.setToken("");
                        App.presetBookmarks = null;
                        App.presetsChanged = true;
                        App.resetSession();
                        App.saveSettings();
                    }
                    if (!(string = new String(recordReader.chars, 0, recordReader.recordCount)).equals(App.excerpt(App.credits, 0, 10, true))) {
                        if (this.savedText.length() != 0 && string.length() != 0 && string.length() > 0 && string.charAt(0) == '"'
                                && string.charAt(string.length() - 1) == '`' && this.keyBytes != null && !this.dataIncomplete && this.checkConfirmed) {
                            Object[] entry = new Object[5];
                            entry[0] = this.savedText;
                            entry[1] = string.substring(1, string.length() - 2);
                            entry[2] = this.keyBytes;
                            entry[3] = new Byte((byte)7);
                            entry[4] = "/";
                            App.storeEntry(App.presetBookmarks, entry, this.checksum++);
                            this.savedText = "";
                            this.keyBytes = null;
                        }
                        return;
                    }
                    this.checksum = 0;
                    App.presetBookmarks = new Vector(this.checksum);
                    this.checkConfirmed = true;
                    this.savedText = "";
                    this.keyBytes = null;
                }
                break;
            }
            case 'V': {
                this.endLine();
                ++this.lineWidth;
                this.raiseLineHeight(5);
                this.endLine();
                return;
            }
            case 'X': {
                try {
                    byte[] iconBytes = new byte[recordReader.limit];
                    recordReader.data.readFully(iconBytes);
                    this.icon = Image.createRGBImage(this.screen.decodeRgb(iconBytes, recordReader.index * recordReader.version, false), recordReader.index, recordReader.version, false);
                    this.imageNormal = Image.createRGBImage(this.screen.decodeRgb(iconBytes, recordReader.index * recordReader.version, true), recordReader.index, recordReader.version, false);
                    return;
                }
                catch (Throwable e) {
                    return;
                }
            }
            case 'Y':
            case 'y': {
                if (recordReader.level >= 0 && recordReader.level < this.styles.length) {
                    this.styleIndex = recordReader.level;
                    this.currentStyle = this.styles[this.styleIndex];
                    this.styleWritten = false;
                    return;
                }
                break;
            }
            case 'f': {
                if (this.formAction != null) {
                    this.out.write(102);
                    this.formAction = null;
                    this.fontPath = null;
                    return;
                }
                break;
            }
            case 'k': {
                if (recordReader.categ == '\0') {
                    App.setLogin(recordReader.name);
                } else if (recordReader.categ == '\u0001') {
                    App.setPassword(recordReader.name);
                } else if (recordReader.categ == '\u0002') {
                    App.setToken(recordReader.name);
                }
                if (!this.localContent && this.connectionMode == 2 && BrowserScreen.loginToken != null && BrowserScreen.loginToken.length() > 0) {
                    this.connectionMode = 0;
                    this.entry[4] = this.redirectUrl;
                    this.entry[0] = this.redirectUrl;
                    this.entry[3] = null;
                    this.view.finishPage(false);
                    return;
                }
                break;
            }
            case 'o': {
                if (this.controlCount > 0 && this.controlCount <= this.states.length && this.states[this.controlCount - 1] != null) {
                    this.states[this.controlCount - 1].addItem(recordReader.key, recordReader.value, recordReader.pending);
                }
                return;
            }
            case 'v': {
                ++this.lineWidth;
                this.raiseLineHeight(1);
                this.endLine();
                return;
            }
            case 'z': {
                this.lineWidth += recordReader.code;
                this.out.write(122);
                this.out.writeShort(recordReader.code);
                return;
            }
            default: {
                this.out.write(recordReader.tag);
                App.lastTag = recordReader.tag;
                break;
            }
        }
    }

    private boolean prepareSpan(int height, int width) throws IOException {
        boolean large = height > 38 || width > 38;
        if (this.lineWidth + width > this.maxWidth || large) {
            this.endLine();
        }
        return large;
    }

    public final void decodeImages() {
        for (int i = 0; i < this.imagesWritten; ++i) {
            this.getImage(i);
        }
    }

    public final Image getImage(int index) {
        // Indices from 32566 upward select built-in images
        if (!this.legacyFormat) {
            if (index >= 32766) {
                return App.icons[index - 32766];
            }

            if (index >= 32666 && this.view.imageCache != null) {
                return (Image) this.view.imageCache.get(this.view.imageNames[index - 32666]);
            }

            if (index >= 32566) {
                return App.icons[index - 32566];
            }
        }

        if (index >= 0 && index < this.imageCapacity) {
            if (App.cacheImages) {
                if (this.images == null) {
                    this.images = new Image[this.imageCapacity];
                }

                if (this.images[index] != null) {
                    return this.images[index];
                }
            }

            try {
                short nameLength = App.readShort(this.data, this.imageOffsets[index] + 1 + 7);
                int length;
                if (!this.legacyFormat) {
                    length = App.readInt(this.data, this.imageOffsets[index] + 1 + 7 + 2 + nameLength);
                } else {
                    length = App.readShort(this.data, this.imageOffsets[index] + 1 + 7 + 2 + nameLength);
                }

                int sizeBytes = 4;
                if (this.legacyFormat) {
                    sizeBytes = 2;
                }

                int start;
                if ((start = this.imageOffsets[index] + 1 + 7 + 2 + nameLength + sizeBytes) < 0 || length < 1 || start + length > this.data.length) {
                    return null;
                }

                Image image = App.createImage(this.data, start, length);
                if (App.cacheImages) {
                    this.images[index] = image;
                }

                return image;
            } catch (OutOfMemoryError error) {
                if (this.screen != null) {
                    this.screen.outOfMemory(0, this.view);
                }

                return null;
            } catch (Throwable error) {
                return null;
            }
        } else {
            return null;
        }
    }

    public final byte[] getImageBytes(int index) {
        if (index >= 0 && index < this.imageOffsets.length) {
            try {
                short nameLength = App.readShort(this.data, this.imageOffsets[index] + 1 + 7);
                int length;
                if (!this.legacyFormat) {
                    length = App.readInt(this.data, this.imageOffsets[index] + 1 + 7 + 2 + nameLength);
                } else {
                    length = App.readShort(this.data, this.imageOffsets[index] + 1 + 7 + 2 + nameLength);
                }

                int sizeBytes = 4;
                if (this.legacyFormat) {
                    sizeBytes = 2;
                }

                int start;
                if ((start = this.imageOffsets[index] + 1 + 7 + 2 + nameLength + sizeBytes) < 0 || length < 1 || start + length > this.data.length) {
                    return null;
                } else {
                    byte[] bytes = new byte[length];
                    System.arraycopy(this.data, start, bytes, 0, length);
                    return bytes;
                }
            } catch (Throwable error) {
                return null;
            }
        } else {
            return null;
        }
    }

    private void addMark(int offset) {
        if (this.markCount >= this.markStarts.length) {
            this.markStarts = App.resize(this.markStarts, this.markStarts.length + 10);
            this.markStartLines = App.resize(this.markStartLines, this.markStartLines.length + 10);
            this.markEndLines = App.resize(this.markEndLines, this.markEndLines.length + 10);
            this.markEnds = App.resize(this.markEnds, this.markEnds.length + 10);
        }

        this.markStarts[this.markCount] = offset;
        this.markStartLines[this.markCount] = this.currentLine;
        this.markEndLines[this.markCount] = this.currentLine;
        this.lastMark = this.markCount;
        ++this.markCount;
    }

    private void writeText(char tag, char[] chars, int offset, int length, boolean withBreak, boolean literal) throws IOException {
        if (this.lineWidth == 0 && chars[offset] == 32 && !literal) {
            ++offset;
            --length;
        }

        int textWidth = -this.lineWidth;
        int fitted = literal ? length : this.fitText(chars, offset, length);
        textWidth += this.lineWidth;
        if (fitted == 0) {
            if (!literal) {
                this.endLine();
            }

        } else {
            if (this.currentStyle != null && this.currentStyle.font != null) {
                this.raiseLineHeight(App.fontHeight(this.currentStyle.font, this.compact));
                this.alignment = this.currentStyle.alignment;
            }

            if (withBreak) {
                this.writeStyleSelector();
            }

            this.out.write(literal ? 85 : tag);
            int byteCount = App.encodeChars(chars, offset, literal ? length : fitted, this.scratch, 3, false);
            this.scratch[0] = (byte) App.min(textWidth, 255);
            App.writeShort((short) byteCount, this.scratch, 1);
            this.out.write(this.scratch, 0, byteCount + 3);
            offset += fitted;
        }

        // Whatever did not fit goes on to the next line
        if (fitted < length) {
            this.writeText(tag, chars, offset, length - fitted, false, literal);
        }
    }

    private int measureText(char[] chars, int offset, int length) {
        if (this.currentStyle == null) {
            return 0;
        } else {
            return this.currentStyle.font == null ? 0 : App.charsWidth(this.currentStyle.font, chars, offset, length, this.compact);
        }
    }

    private int fitText(char[] chars, int offset, int length) {
        int remaining = length;
        if (this.lineWidth > this.maxWidth) {
            return 0;
        } else {
            while (remaining > 0) {
                int wordLength;
                for (wordLength = chars[offset] != ' ' ? 0 : 1; wordLength < remaining; ++wordLength) {
                    if ((chars[offset + wordLength] == '-') || (chars[offset + wordLength] == ' ' && wordLength < remaining - 1)) {
                        ++wordLength;
                        break;
                    }
                }

                int wordWidth = this.measureText(chars, offset, wordLength);
                this.lineWidth += wordWidth;
                if (this.lineWidth > this.maxWidth) {
                    // A single word wider than the line is split inside the word
                    if (this.lineWidth == wordWidth) {
                        this.lineWidth -= wordWidth;
                        int splitLength = wordLength * (this.maxWidth * 100 / wordWidth) / 100;
                        int splitWidth;
                        // the longest start of the word narrower than the line
                        if ((splitWidth = this.measureText(chars, offset, splitLength)) < this.maxWidth) {
                            while (splitWidth + this.measureText(chars, offset + splitLength, 1) < this.maxWidth) {
                                splitWidth += this.measureText(chars, offset + splitLength++, 1);
                            }
                        } else {
                            while (splitWidth >= this.maxWidth) {
                                splitWidth -= this.measureText(chars, offset + --splitLength, 1);
                            }
                        }

                        this.lineWidth += splitWidth;
                        return splitLength;
                    }

                    this.lineWidth -= wordWidth;
                    return length - remaining;
                }

                remaining -= wordLength;
                offset += wordLength;
            }

            return length;
        }
    }

    private void writeStyleSelector() throws IOException {
        if (this.styleIndex != -1 && !this.styleWritten) {
            if (this.styleIndex <= 255) {
                this.out.write(89);
                this.out.writeByte(this.styleIndex);
            } else {
                this.out.write(121);
                this.out.writeShort(this.styleIndex);
            }

            this.styleWritten = true;
        }
    }

    private void raiseLineHeight(int height) {
        if (!this.hasSelection && this.lineHeights[this.currentLine] < height) {
            this.lineHeights[this.currentLine] = (short) height;
        }

    }

    private void endLine() throws IOException {
        if (this.lineWidth == 0) {
            return;
        }

        if (this.lineWidth > this.maxLineWidth) {
            this.maxLineWidth = this.lineWidth;
        }

        this.styleWritten = false;
        if (this.hasSelection) {
            this.lineWidth = 0;
        } else {
            this.lineHeights[this.currentLine] += this.lineSpacing;
            switch (this.alignment) {
                case 0:
                    this.lineAlign[this.currentLine] = 0;
                    break;
                case 1:
                    this.lineAlign[this.currentLine] = (short) (this.maxWidth - this.lineWidth >> 1);
                    break;
                case 2:
                    this.lineAlign[this.currentLine] = (short) (this.maxWidth - this.lineWidth);
            }

            // the header's line count may be too small: keep room for the new line and the end offset
            if (this.currentLine + 2 >= this.lineOffsets.length) {
                this.lineOffsets = App.resize(this.lineOffsets, this.lineOffsets.length + 10);
                this.lineHeights = App.resize(this.lineHeights, this.lineHeights.length + 10);
                this.lineAlign = App.resize(this.lineAlign, this.lineAlign.length + 10);
                this.lineBottoms = App.resize(this.lineBottoms, this.lineBottoms.length + 10);
            }
            ++this.currentLine;
            this.lineOffsets[this.currentLine] = this.outBuffer.size();
            this.lineWidth = 0;
            this.writeStyleSelector();

            if (this.out != null) {
                this.out.write(68);
                this.out.writeShort(this.backgroundColor);
            }

        }
    }

    public final int findLineIndex(int y) {
        int position = App.contentOffset(y);
        int previous = 0;

        for (int line = 0; line <= this.currentLine; ++line) {
            int end = this.lineBottoms[line];
            if (position >= previous && position <= end) {
                return line;
            }

            previous = end;
        }

        return -1;
    }

    public final int findNextMark(int offset, boolean wrap, boolean skipLeading) {
        if (this.markEnds == null) {
            return -1;
        } else {
            int mark;
            for (int index = 0; index < this.markCount; ++index) {
                if ((mark = this.markStarts[index]) > offset && (!skipLeading || index >= this.leadingMarks) && this.isRangeEnabled(this.lineForOffset(mark))) {
                    return mark;
                }
            }

            if (wrap) {
                return this.findNextMark(0, false, skipLeading);
            } else {
                return -1;
            }
        }
    }

    public final int findMarkIndex(int offset) {
        return this.data != null && offset >= 0 && offset <= this.data.length ? App.indexOf(this.markStarts, this.markCount, offset) : -1;
    }

    public final int findPrevMark(int offset, boolean wrap) {
        int index = this.markCount;

        int mark;
        while (--index >= 0) {
            if ((mark = this.markStarts[index]) < offset && this.isRangeEnabled(this.lineForOffset(mark))) {
                return mark;
            }
        }

        return wrap && this.data != null ? this.findPrevMark(this.data.length, false) : -1;
    }

    public final String getStringAt(int offset) {
        // Only records with one of these tags hold a string
        if (this.data != null && offset >= 0 && offset < this.data.length && (this.data[offset] == 76 || this.data[offset] == 87 || this.data[offset] == 94 || this.data[offset] == 80 || this.data[offset] == 109 || this.data[offset] == 90)) {
            synchronized (this) {
                try {
                    return new String(App.charBuffer, 0, App.decodeChars(this.data, offset + 3, App.readShort(this.data, offset + 1), App.charBuffer, 0));
                } catch (Exception e) {
                    return null;
                }
            }
        } else {
            return null;
        }
    }

    public final String[] getStringsAt(int offset) {
        if (offset >= 0 && offset < this.data.length && (this.data[offset] == 76 || this.data[offset] == 87 || this.data[offset] == 94 || this.data[offset] == 80 || this.data[offset] == 109 || this.data[offset] == 90)) {
            synchronized (this) {
                try {
                    return (String[]) App.parseElement(offset, this, false, 512, null, false, false, false).firstElement();
                } catch (Exception e) {
                    return null;
                }
            }
        } else {
            return null;
        }
    }

    public final int anchorLine(String label) {
        int result = -1;
        if (label != null && label.length() > 0 && this.anchorNames != null && this.anchorLines != null) {
            for (int index = 0; index < this.anchorNames.length; ++index) {
                if (this.anchorNames[index].equals(label)) {
                    return this.anchorLines[index];
                }
            }

            return result;
        } else {
            return result;
        }
    }

    private boolean findText(String name, int offset, boolean raw, boolean extended) {
        if (name != null && name.length() > 0 && offset >= 0 && offset < this.data.length) {
            try {
                Object result;
                if ((result = App.parseElement(offset, this, true, 512, raw ? name : App.lowerCase(name), raw, extended, false).firstElement()) instanceof String) {
                    int target = App.parseInt((String) result, 0);
                    // the cursor "Start at: Cursor" reads moves past the match: the next find goes on from there
                    startPos = BrowserScreen.next(this.data, target, this.legacyFormat);
                    view.selected = -1;
                    int line = 0;
                    offset = -1;

                    while (true) {
                        if (line < this.lineOffsets.length - 1) {
                            if (this.lineOffsets[line] != target && (this.lineOffsets[line > 1 ? line - 1 : 0] >= target || this.lineOffsets[line < this.lineOffsets.length - 2 ? line + 1 : this.lineOffsets.length - 1] <= target)) {
                                ++line;
                                continue;
                            }

                            offset = line;
                        }

                        if (offset >= 0) {
                            this.view.scrollTo(offset);
                            return true;
                        }
                        break;
                    }
                }

                return false;
            } catch (Exception e) {
                return false;
            } finally {
                App.browserScreen.setLoading(false, this.view);
            }
        } else {
            return false;
        }
    }

    public final int byteAt(int offset) {
        if (this.data != null && offset >= 0 && offset < this.data.length) {
            return this.data[offset];
        } else {
            return -1;
        }
    }

    public final int lineForOffset(int offset) {
        int low = 0;
        int high = this.currentLine;

        // Binary search over the line start offsets
        while (high - low > 1) {
            int middle = high + low >> 1;
            if (this.lineOffsets[middle] < offset) {
                low = middle;
                continue;
            }

            high = middle;
        }

        return this.lineOffsets[high] < offset ? high : low;
    }

    private void appendAttribute(String key, String value) {
        if (key != null && value != null && value.length() != 0) {
            StringBuffer buffer = new StringBuffer(0);
            if (this.requestParams != null) {
                buffer.append(this.requestParams).append('\u0000');
            }

            this.requestParams = buffer.append(key).append("=").append(value).toString();
        }
    }

    private void appendCharAttribute(char key, String value) {
        if (value != null && value.length() != 0) {
            StringBuffer buffer = new StringBuffer(0);
            if (this.requestParams != null) {
                buffer.append(this.requestParams).append('\u0000');
            }

            this.requestParams = buffer.append(key).append("=").append(value).toString();
        }
    }

    private void appendEncodedAttribute(String key, String value) {
        if (value == null) {
            return;
        }
        String encoded = App.urlEncode(value);
        if (encoded != null && encoded.length() != 0) {
            this.appendAttribute(key, encoded);
        }
    }

    private void appendEncodedCharAttribute(char key, String value) {
        if (value == null) {
            return;
        } else {
            String encoded;
            if ((encoded = App.urlEncode(value)) != null && encoded.length() != 0) {
                this.appendCharAttribute(key, encoded);
            }

        }
    }

    public final void write(int value) {
        if (this.buffer == null) {
            this.buffer = new ByteArrayOutputStream();
        }
        this.buffer.write(value);
    }

    private int findRangeIndex(int line) {
        for (int index = 0; index < this.rangeCount; ++index) {
            if (line >= this.rangeStart[index] && line <= this.rangeEnd[index]) {
                return index;
            }
        }

        return -1;
    }

    public final boolean isRangeEnabled(int line) {
        int index;
        if ((index = this.findRangeIndex(line)) == -1) {
            return true;
        } else {
            return this.rangeExpanded[index];
        }
    }

    public final void setRangeEnabled(int line, boolean enabled) {
        int index;
        if ((index = this.findRangeIndex(line)) != -1) {
            if (this.rangeExpanded[index] == enabled) {
                return;
            }

            this.rangeExpanded[index] = enabled;
            int end = this.rangeEnd[index];
            int shift = 0;

            // Shift the break positions of this range and all lines after it
            for (int current = this.rangeStart[index]; current <= this.currentLine; ++current) {
                if (current <= end) {
                    shift += enabled ? this.lineHeights[current] : -this.lineHeights[current];
                }

                this.lineBottoms[current] += shift;
            }

            this.contentHeight = this.lineBottoms[this.currentLine];
            if (this.contentHeight <= this.view.height) {
                this.view.scrollOffset = 0;
            }

            this.screen.repaint();
        }

    }
}
