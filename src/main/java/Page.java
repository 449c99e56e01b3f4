import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;

public final class Page
        extends OutputStream
        implements Runnable {

    public ByteArrayOutputStream buffer;
    public String text = "";
    public int mode;
    public int offset;
    public int length;
    public boolean loading = false;
    public boolean reloading = false;
    public boolean cached = false;
    public boolean secure = false;
    public boolean redirected;
    public boolean posted;
    public boolean stopped;
    public boolean running;
    public boolean visible;
    public static boolean offline;
    public boolean dirty;
    public static boolean redness = false;
    private BrowserScreen sprtClass;
    public BrowserView cView;
    public boolean cancelled;
    private HttpConnection httpConnection;
    private StreamConnection streamConnection;
    private static HttpConnection sharedConnection = null;
    private static DataInputStream sharedInput = null;
    private InputStream inputStream;
    private DataOutputStream out;
    private DecompressingInputStream decompressor;
    public int progressPercent;
    public int received;
    public int expected;
    private ByteArrayOutputStream requestBuffer;
    public int index;
    public Image[] images;
    public String[] labels;
    private byte[] pendingData;
    /** Entry slots: 0 url, 1 title, 2 data, 3 path, 4 original url, 7 part number, 8 part count. */
    public Object[] entry;
    private int entryCount;
    public int total;
    public int byteCount;
    public boolean ready;
    public int status;
    public String anchor;
    public boolean menuPage;
    public int primaryStyle;
    public int secondaryStyle;
    public int state;
    public String redirectUrl;
    public boolean localContent;
    public boolean optionsPage;
    public SoftKey leftKey;
    public SoftKey rightKey;
    private int pageType;
    public Image icon;
    private byte headerFlag;
    private int styleOffset;
    public int connectionMode;
    public int codeAbort;
    public String errorText;
    public int responseCode;
    public boolean finished;
    public int imageCount;
    public static boolean lastCheckFailed;
    private String savedText = "";
    private boolean checkConfirmed = false;
    public boolean backgroundCheck;
    public boolean proxyTestInProgress;
    public static boolean suspended;
    public boolean fromTextBox;
    public boolean keepText;
    private boolean adjustTextSize;
    public int selection = -1;

    /** Name chosen in the save or open dialog, lower-cased; empty for none or "..". */
    private static String selectedName(boolean saving) {
        String s1;
        if ((s1 = saving ? App.saveDialog.selectedName : App.openDialog.selectedName) != null && !s1.equals("..")) {
            return s1.toLowerCase();
        }
        return "";
    }

    /**
     * Sets the cancelled flag that closeIfCancelled and run() test, and sets status 10.
     */
    public final void claimCookie() {
        cancelled = true;
        setStatus(10);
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
        String s4 = getUrl();
        if (withAnchor && anchor != null && s4 != null) {
            s4 = new StringBuffer().append(s4).append("#").append(anchor).toString();
        }
        String s5 = getPath();
        if (s4 != null && s5 != null) {
            if (!App.endsWith(s4, '/') && !App.startsWith(s5, '/')) {
                s4 = new StringBuffer().append(s4).append('/').toString();
            }
            return new StringBuffer().append(s4).append(s5).toString();
        }
        return s4;
    }

    /**
     * Adds the part suffix only for multi-part entries with a title. For example, "Title" as part
     * 2 of 3 becomes "Title (2/3)". Slot 8 must hold a Short.
     */
    public final String getTitle(boolean withPart) {
        String s4 = (String) entry[1];
        if (withPart && entry[8] != null && ((Short) entry[8]).shortValue() > 1 && entry[1] != null) {
            return new StringBuffer().append(s4).append(" (").append(entry[7]).append("/").append(entry[8]).append(")")
                    .toString();
        }
        return s4;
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
        pendingData = null;
        if (backgroundCheck) {
            backgroundCheck = false;
            sprtClass.showAlert(null, App.getText(505), null, 0);
        }
        cView.cancelTimer();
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
        String s4 = App.nonNull(getUrl());
        String s5 = App.nonNull(getOriginalUrl());
        if (!localContent && !App.isInternalUrl(redirectUrl) && !App.isInternalUrl(s4) && !s4.startsWith("se:")
                && !s4.startsWith("sk:") && !s5.startsWith("se:") && !s5.startsWith("sk:")) {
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
            String s4 = getUrl();
            // With no gateway configured, a background check ends at once by cancelling itself,
            // and a normal load switches to connection mode 2.
            if (App.gatewayUrl == null || App.gatewayUrl.length() == 0) {
                if (backgroundCheck) {
                    claimCookie();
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
                if (cView.reloadPending && redness && !App.isInternalUrl(s4)) {
                    proxyTestInProgress = false;
                    cView.scrollX = cView.scrollY = -1;
                    cView.focusOffset = cView.focusIndex = -1;
                    in = checkboxBNewLines(App.formatUrl(getFullUrl(false), false));
                } else {
                    proxyTestInProgress = true;
                    in = fetch(s4, App.connectionParams, true, App.proxyUrl);
                }
                // The pending reload is consumed whichever path built the reader.
                cView.reloadPending = false;
                // A null reader is turned into an exception so that the outer handler reports it
                // through codeAbort.
                if (in == null) {
                    throw new Exception();
                }
                showPage(in, false, false);
                if (App.vibrateEnabled && adjustTextSize && !cancelled && !backgroundCheck && !fromTextBox) {
                    sprtClass.display.vibrate(500);
                    App.playNotification();
                }
                adjustTextSize = false;
            } catch (OutOfMemoryError e) {
                setStatus(9);
                if (!backgroundCheck && sprtClass != null) {
                    sprtClass.setState(1, cView);
                }
                claimCookie();
                closeConnection();
                App.freeMemory();
                sprtClass.repaint();
            }
        } catch (Throwable throwable) {
            if (backgroundCheck) {
                // Only a SecurityException marks the background check as failed. Any other error
                // still back-dates the last check.
                lastCheckFailed = throwable instanceof SecurityException;
                // back-date the last check by 3.5 days
                App.lastCheckTime = System.currentTimeMillis() - 302400000L;
            }
            String s5 = describeError(throwable.getMessage());
            StringBuffer stringbuffer = new StringBuffer(s5.length() << 1);
            // codeAbort selects the error text. Codes 0 and 8 show no error but still cancel the
            // page below.
            switch (codeAbort) {
                case 0:
                case 8:
                    break;
                case 1:
                    sprtClass.showError(App.getText(39));
                    break;
                case 2:
                    sprtClass.showError(stringbuffer.append(App.getText(68)).append(' ').append(s5).toString());
                    break;
                case 6:
                    sprtClass.showError(new StringBuffer()
                            .append(App.format(109,
                            stringbuffer.append(App.getText(37)).append(" > ").append(App.getText(36)).append(" > ")
                            .append(App.getText(63)).append(' ').toString())).append(s5).toString());
                    break;
                case 15:
                    sprtClass.showError(stringbuffer.append(App.getText(69)).append(' ').append(s5).toString());
                    break;
                default:
                    sprtClass.showError(stringbuffer.append(App.getText(66)).append(" c:").append(s5).toString());
                    break;
            }
            claimCookie();
            stringbuffer.setLength(0);
            if (App.resetProxyOnError) {
                App.proxyUrl = App.defaultProxyUrl;
            }
            App.updateStatus();
            return;
        } finally {
            cView.cancelTimer();
            running = false;
            // If the load was cancelled, this closes the connection again and re-sets status 10.
            if (closeIfCancelled()) {
                setStatus(10);
            }
            cView.forcePage = false;
            fromTextBox = false;
        }
    }

    /**
     * errorText must not be null. The exception message is included only when errorText is empty.
     * This gives, for example, "(msg: timeout ex= cd=2 resp=0 host=h). ".
     */
    public final String describeError(String s4) {
        if (App.proxyUrl != null && App.proxyUrl.length() > 0) {
            return new StringBuffer("(msg: ").append(errorText.length() > 0 ? "" : s4).append(" ex=").append(errorText)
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
    public final void showPage(RecordReader dataInputStream, boolean localContent, boolean inPlace) {
        if (!inPlace) {
            this.localContent = localContent;
        }
        boolean parsed = false;
        try {
            if (dataInputStream == null) {
                claimCookie();
                return;
            }
            processResponse(dataInputStream, false, false);
            applyRedirect();
            parsed = true;
            if (cancelled) {
                return;
            }
            if (cView != null) {
                cView.refresh();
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
                sprtClass.showError(new StringBuffer(App.getText(66)).append(" b:").append(throwable).toString());
                // An IOException whose message mentions SymbianOS makes the whole load start again
                // through run() on this same thread.
                if (throwable instanceof IOException && throwable.getMessage() != null
                        && throwable.getMessage().indexOf("SymbianOS") != -1) {
                    closeConnection();
                    run();
                }
            }
            return;
        } finally {
            if (!inPlace) {
                if (backgroundCheck) {
                    lastCheckFailed = App.updateCheckFailed;
                    claimCookie();
                    // The last check time advances only when the response parsed and the update
                    // check did not fail. Without confirmation it is back-dated 3.5 days at 384.
                    if (!App.updateCheckFailed && parsed) {
                        App.lastCheckTime = System.currentTimeMillis();
                        if (!App.bookmarks.loaded) {
                            App.initBookmarks();
                            App.refreshMenu();
                        }
                    }
                    if (!App.updateCheckFailed && !checkConfirmed) {
                        App.lastCheckTime = System.currentTimeMillis() - 302400000L;
                    }
                } else if (fromTextBox) {
                    claimCookie();
                    if (!keepText && sprtClass.display.getCurrent() instanceof PagedTextBox
                            && ((PagedTextBox) sprtClass.display.getCurrent()).mode == 1) {
                        ((PagedTextBox) sprtClass.display.getCurrent()).setText("");
                    }
                    keepText = false;
                }
                closeConnection();
            } else {
                // An in-place redisplay leaves the connection open and closes only the
                // decompressor.
                sprtClass.show(true, cView);
                App.close(decompressor);
            }
            sprtClass.refresh();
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
        requestBuffer = new ByteArrayOutputStream(6000);
        out = new DataOutputStream(requestBuffer);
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
                if (pageId == 53265 && App.cache != null && App.cache.entries != null) {
                    objects = channels = App.cache.entries.size();
                } else if (pageId == 87 && App.history != null && App.history.size() > 180) {
                    objects = channels = App.history.size();
                } else if (pageId == 53269) {
                    objects = channels = sprtClass.listView.items.size();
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
        // headerFlag is a field that nothing here clears, so once a compact home header sets it,
        // every later header from this page carries it too.
        if (!App.customHome && url.equals(App.homeUrl)) {
            features = 2;
            if (App.compactHome) {
                headerFlag = 1;
            }
        } else if (pageId == 29518 || pageId == 29810 || pageId == 25392 || pageId == 25393) {
            features = 1;
        }
        out.write(headerFlag);
        out.writeShort(0);
        out.writeShort(features);
        out.writeShort(0);
    }

    /**
     * The buffer is sized at one sixth above i4. For example, 6000 gives a buffer of 7000.
     */
    private void fountainChange(int i4, short word0) throws IOException {
        requestBuffer = new ByteArrayOutputStream(i4 + i4 / 6);
        out = new DataOutputStream(requestBuffer);
        out.write(280);
        out.write(51);
        out.writeInt(i4);
        out.writeInt(i4 + i4 / 6);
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
        out.writeShort(word0);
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
    private void buildstring(String s4, int style) throws IOException {
        out.write(89);
        out.write(style + styleOffset);
        out.write(84);
        if (s4 == null) {
            s4 = "null";
        }
        out.writeUTF(s4);
    }

    private void writeTableString(String s4, int style) throws IOException {
        out.write(89);
        out.write(style + styleOffset);
        out.write(85);
        if (s4 == null) {
            s4 = "null";
        }
        out.writeUTF(s4);
    }

    private void writeStringId(int i4) throws IOException {
        out.write(68);
        out.writeShort(App.mapId(i4));
    }

    private void url(int i4) throws IOException {
        out.write(12);
        out.writeInt(i4);
    }

    /**
     * Decodes image bytes into the view's image cache under their name once. The first 100 images
     * are then written as cache references by index. After that, or with no cache, a known icon is
     * used, and otherwise the raw bytes are written inline.
     */
    private void writeImg(String s4, byte[] abyte0, boolean flag) throws IOException {
        if (!flag && s4 != null && (cView.imageCache == null || !cView.imageCache.containsKey(s4))) {
            // A name with no bytes becomes a placeholder icon, and nothing is cached for it.
            if (abyte0 == null || abyte0.length == 0) {
                writeRect(App.iconIndex(s4, -1) == 17 ? 17 : 11, 12, 12, 0, 32666);
                return;
            }
            if (cView.imageCache != null) {
                cView.imageCache.put(s4, Image.createImage(abyte0, 0, abyte0.length));
            }
        }
        if (!flag && cView.imageCache != null && imageCount < 100) {
            cView.imageNames[imageCount] = s4;
            writeRect(imageCount, 12, 12, 0, 32766);
            imageCount++;
            return;
        }
        int iconId;
        if ((iconId = App.iconIndex(s4, -1)) != -1) {
            writeRect(iconId, 12, 12, 0, 32666);
            return;
        }
        writeImgdata(abyte0, 12, 12, 0);
    }

    /**
     * The id is stored as i2 + i4 - 100 in a short. For example, image index 5 with base 32766 is
     * written as 32671.
     */
    private void writeRect(int i4, int j1, int k1, int l1, int i2) throws IOException {
        out.write(75);
        out.writeShort(j1);
        out.writeShort(k1);
        out.writeShort(i2 + i4 - 100);
        out.writeByte(l1);
    }

    private void writeImgdata(byte[] abyte0, int i4, int j1, int k1) throws IOException {
        out.write(73);
        out.writeShort(i4);
        out.writeShort(j1);
        out.writeShort(abyte0.length);
        out.writeShort(0);
        out.writeByte(k1);
        out.write(abyte0);
    }

    private void writeByte(int i4) throws IOException {
        out.write(i4);
    }

    private void writeShort(short word0) throws IOException {
        out.writeShort(word0);
    }

    private void finalizetag(String s4) throws IOException {
        out.writeUTF(s4);
    }

    private void linkTag(String s4, String s5) throws IOException {
        innertag(s4, s5, 7);
    }

    /**
     * A link is written as byte 76, then the target, the styled text and byte 69.
     */
    private void innertag(String s4, String s5, int i4) throws IOException {
        writeByte(76);
        finalizetag(s4);
        buildstring(s5, i4);
        writeByte(69);
    }

    /**
     * Closes the record with 66 and 81 and returns the buffered bytes as a reader.
     */
    private RecordReader termination() throws IOException {
        writeByte(66);
        writeByte(81);
        return new RecordReader(new ByteArrayInputStream(requestBuffer.toByteArray(), 0, requestBuffer.size()), true);
    }

    private void fountainEnd() throws IOException {
        writeByte(66);
    }

    private void writeSpacer(int i4) throws IOException {
        writeByte(122);
        writeByte(0);
        writeByte(i4);
    }

    private void writeAnchor(int i4, String s4, String s5) throws IOException {
        writeByte(120);
        writeByte(i4);
        finalizetag(s4);
        finalizetag(s5);
    }

    /**
     * Writes one list entry. Entries without a URL or title produce nothing. In tree mode, only
     * entries whose folder equals the current path are listed.
     */
    private void getSecFramesetContent(FileBrowser fb, Object[] aobj, boolean flatList, boolean choosing,
            int position, char separator, boolean showPart) throws IOException {
        String s4;
        String s5;
        if (aobj != null && (s4 = (String) aobj[0]) != null && (s5 = (String) aobj[1]) != null) {
            if (showPart && aobj[7] != null && ((Short) aobj[7]).shortValue() > 1) {
                s5 = new StringBuffer().append(s5).append(" (").append(aobj[7]).append('/').append(aobj[8]).append(')')
                        .toString();
            }
            byte[] abyte0 = (byte[]) aobj[2];
            String folder = (String) aobj[4];
            if (!choosing && !flatList) {
                // The ".." item is written once per listing, because showParent is cleared as soon
                // as it is emitted.
                if (fb.showParent && !fb.currentPath.equals("/")) {
                    fb.showParent = false;
                    writeListItem(App.getString(25700), "..", 1, null, -1, false, 7, false);
                    fountainEnd();
                }
                if (folder != null && folder.equals(fb.currentPath)) {
                    if (position != -1) {
                        fb.indexes.addElement(new Integer(position));
                    }
                    boolean isFolder = App.getString(26210).equals(s4) || App.entryType(aobj) == 4;
                    if (isFolder) {
                        // drop the trailing separator from folder names
                        s5 = s5.substring(0, s5.length() - 1);
                    }
                    int markIcon = fb.marked != null && fb.markedPath != null && fb.marked.contains(aobj)
                            && fb.markedPath.equals(fb.currentPath) ? 23 : -1;
                    if (fb == App.bookmarks) {
                        writeListItem(s4, s5, isFolder ? 2 : -1, abyte0, markIcon, !isFolder, markIcon != -1 ? 8 : 7, false);
                        return;
                    }
                    if (fb == App.cache) {
                        if (!isFolder) {
                            // Cache files are keyed by their list position rather than their URL.
                            s4 = String.valueOf(position);
                        }
                        writeListItem(s4, s5, isFolder ? 2 : -1, null, markIcon, false, markIcon != -1 ? 8 : 7, true);
                    }
                }
                return;
            }
            writeSelectable(s5, s4, abyte0, separator, flatList, -1);
            return;
        }
    }

    private void writeTextBlock(String s4) throws IOException {
        writeByte(43);
        out.write(84);
        out.writeUTF(s4);
    }

    /**
     * If the path encodes to a non-null value, its "t" parameter becomes the login name and no
     * page is built. The login page opens only for names longer than two characters. Otherwise a
     * form with fields "t" and "_s_" is built.
     */
    private RecordReader buildCredentialsPage() throws IOException {
        leftKey = App.okKey;
        rightKey = BrowserScreen.backKey;
        String s4;
        if ((s4 = App.encode(getPath(), true, false)) != null) {
            sprtClass.loginName = extractParam(s4, "t");
            sprtClass.loginToken = null;
            cView.invalidate(false);
            if (sprtClass.loginName != null && sprtClass.loginName.length() > 2) {
                cView.open(App.getString(517), false, true, App.getString(517), null);
            }
            return null;
        }
        startPage(111, 88);
        StringBuffer stringbuffer = new StringBuffer(0);
        buildstring(App.getText(385), 0);
        fountainEnd();
        buildstring(stringbuffer.append(App.getText(114)).append(": ").toString(), 2);
        writeAnchor(2, "t", App.nonNull(sprtClass.loginName));
        fountainEnd();
        stringbuffer.setLength(0);
        buildstring(stringbuffer.append(App.getText(384)).append(": ").toString(), 2);
        writeAnchor(4, "_s_", App.nonNull(sprtClass.loginSecret));
        return termination();
    }

    private RecordReader buildMenuPage() throws IOException {
        menuPage = true;
        primaryStyle = App.colors[10];
        secondaryStyle = App.colors[12];
        leftKey = BrowserScreen.selectKey;
        rightKey = BrowserScreen.backKey;
        writeTitle(App.getText(36), null);
        pageType = 4;
        optionsPage = true;
        linkTag(App.getString(75), App.getText(63));
        fountainEnd();
        linkTag(App.getString(76), App.getText(30));
        fountainEnd();
        if (App.portalUrl != null && App.portalUrl.length() > 0) {
            linkTag(App.portalUrl, App.getText(19));
            fountainEnd();
        }
        if (App.infoUrl != null && App.infoUrl.length() > 0) {
            new StringBuffer(0);
            linkTag(new StringBuffer(App.infoUrl).append("?w=").append(BrowserScreen.screenWidth()).append("&h=")
                    .append(BrowserScreen.screenHeight()).append("&m=").append(App.memoryUsed -= App.memoryBase)
                    .append("&ma=").append(App.maxMemory).append("&pl=").append(App.encode(App.platform, true, true))
                    .append("&url=")
                    .append(App.formatUrl(App.encode(cView.urlOf(cView.currentEntry), true, true), false))
                    .append("&mv=").append("v.2.06_20080205").append("&fs=").append(App.fontSize).append("&rs=")
                    .append(App.renderScale).toString(),
                    App.getText(84));
            fountainEnd();
        }
        if (App.showExtras) {
            linkTag(App.getString(88), App.getText(383));
            fountainEnd();
        }
        linkTag(App.getString(89), App.getText(2));
        return termination();
    }
}
