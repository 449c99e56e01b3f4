import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class Page extends OutputStream implements Runnable
{
    public ByteArrayOutputStream buffer;
    public String text = "";
    public int cursor;
    public int depth;
    public int cursorIndex;
    public boolean dirty = false;
    public boolean loaded2 = false;

    public boolean failed = false;
    public boolean closed = false;

    public boolean secure;

    public boolean alternateMode;
    public boolean compressed2;
    public boolean canDraw;
    public boolean paused;
    public static boolean debugMode;
    public boolean ready;
    public static boolean debugMode2 = false;

    private BrowserScreen owner;
    public BrowserView page;

    private static DataInputStream dataInput = null;

    private InputStream inputStream;
    public int bodyLength;
    public int currentIndex;
    public int topLine;
    public short currentLine;
    public int imageCount;
    public Image[] images;
    public FontStyle[] elements;

    private int fetchIndex;

    private boolean busy2;

    private short entryCount;
    public String[] labels;
    public short[] codes;
    public int[] ids;
    public Object[] items;
    public boolean chunked;
    public int firstItem;
    public int footerHeight;
    public boolean hasEntries;
    public SoftKey leftCommand;

    public SoftKey rightCommand;
    public boolean callPending;

    private int[] groupStack;

    private byte encoding;

    private int offset;
    public int phase;
    public boolean hasSelection;

    private boolean closing;

    private boolean dataIncomplete = false;

    private String attributes;

    private Vector history;

    public boolean flagF;

    public static boolean flagH;

    public boolean errorShown;

    public String currentValue;

    public String currentLabel;
    
    /**
     * Builds the form that names an entry of a list, or stores the entry
     * when the submitted form comes back.
     *
     * @param browser list the entry belongs to
     * @param record entry being edited, or null
     * @param id position of the entry, or -1
     */
    private RecordReader addEntry(FileBrowser browser, Object[] record,
                                     int id)
        throws IOException
    {
        boolean homeMgr = (browser == App.primaryList);
        if (homeMgr) {
            secure = true;
        } else if (browser == App.secondaryList) {
            alternateMode = true;
        }

        phase = 2;
        leftCommand = App.submitKey;
        rightCommand = App.cancelKey;

        String query = getSuffix();
        if (query != null) {
            // This is a request response. Add the entry.
            String entryId = getQueryParam(query, "i");
            String name = App.decode(
                getQueryParam(query, "t"), 
                true, false);
            if (name == null || name.length() == 0) {
                name = App.getString(116);
            }
            name = name.replace('/', '-');
            String entryName = App.normalizeName(name);
            
            Object[] fileInfo = new Object[5];
            fileInfo[0] = App.command(26210);
            fileInfo[1] = entryName;
            fileInfo[2] = null;
            fileInfo[3] = new Byte((byte) 4);
            fileInfo[4] = browser.prefix;
            
            if (homeMgr && (App.primaryList == null)) {
                App.loadPrimary();
            } else {
                App.loadSecondary();
            }

            if (entryId != null) {
                browser.insert(browser.entries, fileInfo,
                             Integer.parseInt(entryId), true);
                browser.rename(browser.prefix +
                             browser.editName,
                             browser.prefix + entryName);
            } else {
                browser.entries.addElement(fileInfo);
            }

            if (homeMgr) {
                App.savePrimary();
            } else {
                App.saveSecondary();
            }

            browser.editing = false;
            browser.editIndex = -1;
            browser.editName = "";

            page.refresh(false);
            RecordReader bookmarkReader = null;
            return bookmarkReader;
        }

        // This is a request form. Make it.
        writeLink(browser.getName(),
            App.command(homeMgr? 153: 53267));

        String type = App.getString(94);
        String label = record != null && record[1] != null?
                              (String) (record[1]): "";
        writeFormHeaders(type, null);
        if (id != -1) {
            writeNumericRef(104);
            writeUtf("i");
            writeUtf(String.valueOf(id));
        }
        writeNamedPair(4, "t", App.encodeValue(label));

        browser.editName = label;
        browser.editing = true;

        return toResponse();
    }

    /**
     * Builds the page listing the entries of a list.
     *
     * @param browser list to show, or null for the primary list
     * @param showImages whether the phase is kept in compact mode
     */
    private RecordReader beginListing(
        FileBrowser browser, boolean showImages)
        throws Exception
    {
        if (!showImages || !App.compactMode) {
            phase = 2;
        }

        if ((browser == null) || (browser == App.primaryList)) {
            App.loadPrimary();
            browser = App.primaryList;
        } else if (browser == App.secondaryList) {
            App.loadSecondary();
            alternateMode = true;
        }

        if (!closing) {
            secure = (browser == App.primaryList);

            chunked = true;
            firstItem = App.metrics[10];
            footerHeight = App.metrics[12];

            if (browser.restoreItems &&
                    (browser == App.primaryList)) {
                browser.restoreItems = false;
                if ((page.currentPage != null) &&
                        !page.currentPage.isLocal()) {
                    page.savedItems =
                        page.currentPage.items;
                } else {
                    page.savedItems = null;
                }
            }

            leftCommand = App.optionsKey;
            rightCommand = BrowserScreen.backKey;
        }

        writeRequestHeader(0);
        writeStringRecord(browser.getName());
        browser.marks = new Vector(0);
        browser.loaded = true;

        if (browser == App.primaryList) { 
            writeList(false);
        } else if (browser == App.secondaryList) { 
            writeHistory();
        }

        // see if the response has anything.
        if (!browser.entries.isEmpty()) {
            hasEntries = true;
        }

        return toResponse();
    }
    
    /** Builds the page offering to call the number of the selected link. */
    private RecordReader showCallLink()
        throws IOException
    {
        callPending = true;
        leftCommand = App.dialKey;
        rightCommand = App.dialCancelKey;
        writeLink(App.callTitle, null);

        if (owner.view.currentPage.currentLabel
                .startsWith("tel:")) {
            writeStringField(App.format(
                                86,
                                owner.view.currentPage.currentLabel
                                    .substring(owner.view.currentPage.currentLabel
                                        .indexOf(':') + 1)),
                0);
        } else {
            writeStringField(App
                .getString(95), 0);
        }
        return toResponse();
    }
    
   	private RecordReader showFileList(boolean copyMode)
        throws Exception
    {
        String path;
        String[] files;
        Vector selected;
        int first;
        String fileUrl;
        chunked = true;
        failed = copyMode;

        if (copyMode &&
                (App.localFiles == null)) {
            App.openScreen(page.mode);
            return null;
        }

        if (closed = !copyMode) {
            App.sync(false, false);
            
            path = App.remoteFiles.selectionPath;
            fileUrl = App.remotePath = App.remoteFiles.path;
            files = App.remoteFiles.names;
            selected = App.remoteFiles.selected;
            first = Format.listStart;
        } else {
            if (!App.compactMode ||
                    (page.mode == 1) ||
                    (page.mode == 15) ||
                    (page.mode == 20)) {
                phase = 2;
            }

            files = App.localFiles.names;
            selected = App.localFiles.selected;
            path = App.localFiles.selectionPath;
            first = MediaUtil.listStart;
            fileUrl = App.localFiles.getPath();
        }

        firstItem = App.metrics[10];
        footerHeight = App.metrics[12];
        rightCommand = BrowserScreen.backKey;

        int count;
        if ((files != null) &&
                ((count = files.length) > 0)) {
            // Files are available.
            if (first > count) {
                first = 0;
            }

            writeRequestHeader((App.paged?
                                       App.pageSize: count) + 10);
            if (App.paged &&
                    ((first + App.pageSize) <
                         count)) {
                writeKeyValue(App
                    .command(61472), ">>");
                writeBreak();
            }

            writeStringRecord(fileUrl);
            boolean atRoot = (fileUrl.length() == 0);
            hasEntries = true;
            writeEnd();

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

                writeFormLink(file, file, MediaUtil.linkFor(
                    file, atRoot), null,
                    highlight, false,
                    (highlight != -1)? 8: 7,
                    false);
                writeEnd();

                listItem++;
            }

            if (App.paged &&
                    (first > 0)) {
                writeBreak();
                writeKeyValue(App.command(61473),
                    "<<");
            }

            leftCommand = (copyMode && atRoot)?
                                     BrowserScreen.emptyKey: App.optionsKey;
        } else {
            // No files are available. Create an empty request.
            writeRequestHeader(0);
            writeStringRecord(fileUrl);

            leftCommand = this.failed?
                                    BrowserScreen.emptyKey: App.optionsKey;
        }

        App.screen.busy = false;

        return toResponse();
    }

    /**
     * Builds the properties page of the selected file or files, or
     * applies the changes submitted from it.
     */
    private RecordReader showFileInfo()
        throws IOException
    {
        boolean c = !page.currentPage.failed;
        if (!c &&
                (App.localFiles == null)) {
            return null;
        }

        phase = 2;
        failed = !c;
        closed = c;
        int j = 
            (c?
              ((App.remoteFiles.current.equals("..") &&
                (!App.remoteFiles.multiSelect))?
                (1): 0):
            (((App.localFiles.current.equals(
                "..") &&
                (!App.localFiles.multiSelect))?
                (1): 0)));

        if (c) {
            App.lastRemoteName = App.remoteFiles.current;
        } else {
            App.lastLocalName = App.localFiles.current;
        }

        leftCommand = (!c &&
            ((App.platform == 4) ||
            (j != 0)))?
                    BrowserScreen.emptyKey:
            App.submitKey;

        rightCommand = App.cancelKey;

        String query = getSuffix();
        if (query != null) {
            // This is a request response.
            if (c) {
                int index = App.parseInt(
                    getQueryParam(query, "c"),
                    -1);
                if (index != -1) {
                    App.remoteFiles
                        .setPermissions(index);
                }
            } else {
                App.localFiles
                    .setAttributes(hasQueryParam(
                           query, "h"),
                        hasQueryParam(
                            query, "w"),
                        hasQueryParam(
                            query, "r"));
            }

            return null;
        }

        // This is a request form. Make it.
        writeLabeledOption(257, 53262);

        // write file name
        if (c) {
            if (App.remoteFiles.multiSelect) {
                writeLabeledValue(App.getString(375),
                    App.remotePath +
                        String.valueOf(App
                            .remoteFiles.selected.size()) +
                        App.getString(450),
                    false);
            } else {
                writeStringField(App
                    .getString(375) + ": ", 1);
                writeNamedPair(0, "",
                    App.remotePath +
                        App.remoteFiles.current);
            }
        } else {
            App.localFile.open(
                App.localFiles.getPath() +
                    (j != 0?
                              (App.localFiles.multiSelect?
                                        App.localFiles.selected
                                            .elementAt(0): ""):
                            App.localFiles.current));

            if (App.localFiles.multiSelect) {
                writeLabeledValue(App.getString(375),
                    App.localFiles.getPath() +
                        String.valueOf(App
                            .localFiles.selected.size()) +
                        App.getString(450),
                    false);
            } else {
                writeStringField(App
                    .getString(375) + ": ", 1);
                writeNamedPair(0, "",
                    App.localFiles.getPath() +
                        App.localFiles.current);
            }
        }
        writeEnd();

        // write file size
        long total = 0L;
        StringBuffer tempBuf = new StringBuffer(0);
        if (c) {
            if (App.remoteFiles.multiSelect) {
                for (int i = 0; i < App.remoteFiles.selected
                    .size(); i++) {
                    total += (long) App.remoteFiles.sizeOf((String) (App.remoteFiles.selected.elementAt(i)));
                }
            } else {
                total = App.remoteFiles.sizeOf(App.remoteFiles.current);
            }
        } else {
            if (App.localFiles.multiSelect) {
                for (int i = 0; i < App.localFiles.selected
                    .size(); i++) {
                    App.localFile.open(
                        tempBuf.append(
                            App
                                .localFiles.getPath())
                            .append(
                                (String) App.localFiles.selected
                                    .elementAt(i))
                            .toString());
                    total += MediaUtil
                        .sizeOf(tempBuf
                            .toString());
                    tempBuf.setLength(0);
                }
            } else {
                App.localFile.open(
                    tempBuf.append(
                        App.localFiles.getPath())
                        .append(
                            App.localFiles.current)
                        .toString());
                total =
                    MediaUtil.sizeOf(
                        tempBuf.toString());
            }
        }
        tempBuf.setLength(0);
        writeLabeledValue(App.getString(80),
            tempBuf.append(App.formatSize(total))
                .append(" (").append(
                total).append(
                App.getString(292))
                .append(')').toString(),
            false);
        tempBuf.setLength(0);

        // write permission bits
        if (!c &&
                (App.platform != 4) &&
                (((j == 0) ||
                        ((j != 0) &&
                            App.localFiles.multiSelect)))) {
            writeLabeledValue(App.getString(376), "",
                false);
            writeEnd();

            writeCheckbox("h", 377,
                App.localFile.isHidden());
            writeCheckbox("w", 378,
                !App.localFile.isReadOnly());
            if (App.apiLevel == 3) {
                writeCheckbox(
                    "r", 521,
                    !App.localFile.isProtected());
            }
        } else if (c &&
                (((j == 0) ||
                        ((j != 0) &&
                            App.remoteFiles.multiSelect)))) {
            String permissions = (App.remoteFiles.multiSelect?
                                            "---------":
                                         App.remoteFiles.getField(
                                             App
                                                 .remoteFiles.current,
                                             3));
            writeLabeledValue(App.getString(376),
                permissions,
                false);
            writeEnd();
            writeNamedPair(1, "c",
                Format.permissionCode(permissions));

            writeEnd();
            writeLabeledValue("Owner",
                (App.remoteFiles.multiSelect?
                          "":
                        App.remoteFiles.getField(
                            App.remoteFiles.current,
                            4)),
                false);

            writeEnd();
            writeLabeledValue("Group",
                (App.remoteFiles.multiSelect?
                          "":
                        App.remoteFiles.getField(
                            App.remoteFiles.current,
                            5)),
                false);
        }
        writeEnd();

        // write dates
        writeLabeledValue(App.getString(282),
            (c?
                      App.remoteFiles.getDate(
                          App.remoteFiles.current):
                    App.formatDate(
                        App.localFile
                            .lastModified(), true)),
            false);
        if (!c) {
            long n = App.localFile.freeSpace();
            writeLabeledValue(App.getString(379),
                tempBuf.append(App.formatSize(n))
                    .append(" (").append(
                    n >> 10).append(
                    App.getString(293))
                    .append(')').toString(),
                false);
            tempBuf.setLength(0);
            long capacity = App.localFile.totalSpace();
            writeLabeledValue(App.getString(380),
                tempBuf.append(App.formatSize(capacity))
                    .append(" (").append(
                    capacity >> 10).append(
                    App.getString(293))
                    .append(')').toString(),
                false);
        }

        return toResponse();
    }

    /**
     * Builds the information page from the received lines: the lines up
     * to the first one starting with '\u0001' are written as label and
     * value pairs, the rest as plain text below a bar.
     */
    private RecordReader showDeviceInfo()
        throws IOException
    {
        phase = 2;
        compressed2 = true;

        leftCommand = BrowserScreen.emptyKey;
        rightCommand = BrowserScreen.backKey;
        writeLabeledOption(287, 17462);
        writeFormHeaders(
            App.getString(287), null);

        String[] query;
        if ((query = App.split(getSuffix(), 0, '\0')).length == 0) {
            // There is no information available.
            leftCommand = BrowserScreen.emptyKey;
            rightCommand = App.closeKey;
        }

        // Write query key-value pairs.
        StringBuffer tempBuf = new StringBuffer(0);
        boolean firstLine = true;
        for (int i = 0; i < query.length; i++) {
            String line = query[i];
            if ((line == null) || (line.length() <= 0)) {
                continue;
            } else if ((line.charAt(0) == '\u0001') ||
                           !firstLine) {
                if (firstLine) {
                    firstLine = false;
                    writeColorBar(false, 5, 2);
                    continue;
                } else {
                    writeStringField(line, 4);
                }
            } else {
                if (i == 1) {
                    writeTypedEntry(line, line, 8);
                } else {
                    if ((i % 2) == 0) {
                        writeStringField(
                            tempBuf.append(line)
                                .append(": ")
                                .toString(), 0);
                    } else {
                        writeStringField(line, 1);
                    }
                }
                tempBuf.setLength(0);
            }

            writeEnd();
        }

        return toResponse();
    }

    /**
     * Builds the status page, or applies the memory limit and timeout
     * submitted from it.
     */
    private RecordReader showSystemInfo()
        throws IOException
    {
        phase = 2;
        hasEntries = true;

        leftCommand = App.submitKey;
        rightCommand = BrowserScreen.backKey;

        String query;
        if ((query = getSuffix()) != null) {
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
            page.refresh(false);
            return null;
        }

        // Create informative form.
        writeLabeledOption(162, 29810);
        writeLabeledValue(
            App.getString(106),
            BrowserScreen.version(), true);
        writeLabeledValue(
            App.getString(338),
            App.formatSize((long) App.sessionReceived) +
                '/' + App.formatSize(
                (long) App.sessionSent), false);
        writeLabeledValue(
            App.getString(339),
            App.formatSize((long) App.totalReceived) +
                '/' + App.formatSize(
                (long) App.totalSent), false);
        writeKeyValue(App
            .command(25392),
            '[' +
                App.getString(20) +
                ']');
        writeEnd();
        writeLabeledValue(
            App.getString(107) + ' ',
            App.formatSize(App.cacheSize) +
                " (" + (App.cacheSize >>
                10) +
                App.getString(293) + ')', true);
        writeKeyValue(App
            .command(25393),
            '[' +
                App.getString(20) +
                ']');
        writeBreak();
        writeLabeledValue(App
            .getString(340), "", true);
        writeLabeledValue(App
            .getString(262), Runtime
            .getRuntime()
            .freeMemory() +
            App.getString(292), false);
        writeLabeledValue(App
            .getString(341),
            App.memoryLimit +
                App.getString(292) +
                (App.staticMemory?
                              " (Static)": " (Dynamic)"),
            false);
        writeLabeledValue(App
            .getString(343), Runtime
            .getRuntime()
            .totalMemory() +
            App.getString(292), false);
        writeFormHeaders(
            App.getString(16),
            App.helpUrl + "0");
        writeNumericRef(40);
        writeStringField(
            App.getString(468), 0);
        writeNamedPair(1, "m",
            String.valueOf(App.memoryLimit));
        writeStringField(
            App.getString(469), 0);
        writeNamedPair(1, "t",
            String.valueOf(App.timeout));
        writeEnd();
        writeKeyValue(App
            .command(25394),
            App.getString(342));
        writeNumericRef(41);

        return toResponse();
    }

    private void writeLabeledValue(String key, String value,
                                      boolean boldKey)
        throws IOException
    {
        writeStringField(key + ':',
            boldKey? 12:
                0);
        writeEnd();

        writeStringField(value, 1);
        writeEnd();
    }
    
    private RecordReader showSettingsMenu(boolean profiles)
        throws IOException
    {
        phase = 2;
        errorShown = true;

        if (page.state == 0) {
            if (profiles) {
                closed = true;
                if (Format.simpleMenu) {
                    leftCommand = BrowserScreen.emptyKey;
                    rightCommand = BrowserScreen.doneKey;
                } else {
                    leftCommand = BrowserScreen.emptyKey;
                    rightCommand = BrowserScreen.exitKey;
                }
            } else {
                compressed2 = true;
                leftCommand = BrowserScreen.editKey;
                rightCommand = BrowserScreen.doneKey;
            }
        } else {
            leftCommand = BrowserScreen.emptyKey;
            rightCommand = BrowserScreen.returnKey;
        }

        if (profiles) {
            writeLink(ProgressDialog.title, 
                App.command(61456));
        } else {
            writeLink(App
                .getString(171),
                App.command(17456));
        }

        return toResponse();
    }

    /**
     * Builds the connection settings form, or applies the settings
     * submitted from it.
     */
    private RecordReader showNetworkSettings()
        throws IOException
    {
        phase = 2;
        compressed2 = true;

        leftCommand = App.optionsKey;
        rightCommand = App.cancelKey;
        hasEntries = true;

        String query;
        if ((query = getSuffix()) != null) {
            // It was a request. Update the changed settings.
            String url = App.decode(
                getQueryParam(query, "U"),
                true, false);
            if (!url.startsWith("http://")) {
                url = "http://" + url;
            }
            String proxy = App.decode(
                getQueryParam(query, "s"),
                true, false);

            String port = App.decode(
                getQueryParam(query, "R"),
                true, false);
            if (!(Settings.httpsEnabled = hasQueryParam(query, "e"))) {
                port = null;
            }

            String proxyUser;
            if (!(Settings.socksEnabled = hasQueryParam(query, "k"))) {
                proxyUser = null;
            } else {
                proxyUser = App.decode(
                    getQueryParam(query, "K"),
                    true, false);
            }

            App.accessPoint = App.decode(
                getQueryParam(query, "A"),
                true, false);
            App.settingsChanged = true;

            Settings.confirmDelivery = hasQueryParam(
                query, "u");

            Settings.autoConnect =
                hasQueryParam(query, "a");

            App.loadImages =
                getQueryParam(query, "l")
                .equals("1");
            Settings.imagesOnDemand =
                getQueryParam(query, "l")
                .equals("2");

            if (hasQueryParam(query, "w")) {
                Settings.limitHosts = getQueryParam(
                    query, "W");
                Settings.limitStrict =
                    hasQueryParam(query, "x");
            } else {
                Settings.limitHosts = null;
                Settings.limitStrict = false;
            }

            boolean useCacheNew = hasQueryParam(
                query, "b");
            boolean changeGUI =
                (useCacheNew != App.useCache);
            App.useCache = useCacheNew;

            App.keepAlive =
                hasQueryParam(query, "h");

            App.proxyAddress = App.parseAddress(proxy);

            boolean bHTTP11 = "2".equals(
                getQueryParam(query, "V"));
            if (bHTTP11 != Settings.http11) {
                Settings.http11 = bHTTP11;
                changeGUI = true;
            }

            boolean bHTTP1_0_NoPipelining = 
                "3".equals(getQueryParam(query, "V"));
            if (bHTTP1_0_NoPipelining != Settings.http10) {
                Settings.http10 = bHTTP1_0_NoPipelining;
                changeGUI = true;
            }

            String colorQStr = getQueryParam(query, "B");
            if (colorQStr != null) {
                int newColor = App.limit(App.adjust(
                        App.parseInt(colorQStr, 5)), 255);
                if (Settings.colorLevel != newColor) {
                    changeGUI = true;
                    Settings.colorLevel = newColor;
                }
            }

            if (changeGUI) {
                App.applyTheme();
                App.refreshDisplay();
            }

            String urlOut   = App.clean(url);
            String proxyOut    = App.clean(proxy);
            String portOut    = App.clean(port);
            String userOut = App.clean(proxyUser);

            if (App.connection != null) {
                if (Settings.firstRun) {
                    Settings.firstRun = false;
                    App.connection.configure(
                        urlOut, userOut, portOut, proxyOut, true);
                } else if (flagH) {
                    flagH = false;
                    App.connection.configure(
                        urlOut, userOut, portOut, proxyOut, false);
                    App.openScreen(1);
                } else {
                    App.connection.configure(
                        urlOut, userOut, portOut, proxyOut, false);
                    App.connection.setProxy(proxyOut);
                }
            }
            return null;
        }

        // It was not a request. Build the settings form.
        App.screen.view.selected = 0;

        if (App.connection == null) {
            return null;
        }

        String urlOut = App.connection.url;
        String httpsProxyOut =
            App.clean(App.connection.getHttpsProxy());
        String sock5ProxyOut =
            App.clean(App.connection.socksProxy);

        writeLink(App
            .getString(171),
            App.command(17458));

        writeFormHeaders(
            App.getString(280), null);
        writeNamedPair(3, "U",
            urlOut);

        writeEnd();
        writeCheckbox("a", 347,
            Settings.autoConnect);

        writeFormHeaders(
            App.getString(305),
            App.command(17461));
        writeNamedPair(3, "s", Settings
            .proxyFor(App.hostOf(urlOut)));

        writeFormHeaders(
            App.getString(461), null);
        writeCheckbox("e", 462,
            Settings.httpsEnabled);
        writeNamedPair(3, "R",
            httpsProxyOut);

        writeCheckbox("u", 423,
            Settings.confirmDelivery);

        writeNamedPair(4, "A",
            App.accessPoint);

        writeCheckbox("k", 573,
            Settings.socksEnabled);
        writeNamedPair(0, "K",
            App.clean(sock5ProxyOut));

        writeCheckbox("w", 526, false);
        writeNamedPair(4, "W",
            ((Settings.limitHosts != null) &&
                         (Settings.limitHosts
                                  .length() > 0)?
                                   Settings.limitHosts: "-"));
        writeCheckbox("x", 570,
            Settings.limitStrict);

        writeFormHeaders(
            App.getString(348), null);

        if ((App.platform == 2) ||
                (App.platform == 3)) {
            writeTextField("l", "1",
                349,
                App.loadImages && !Settings
                    .imagesOnDemand);
        }
        writeTextField("l", "2",
            485,
            Settings.imagesOnDemand);
        writeTextField("l", "3",
            486,
            !App.loadImages && !Settings.imagesOnDemand);

        writeFormHeaders(
            App.getString(350), null);
        writeCheckbox("b", 351,
            App.useCache);
        writeCheckbox("h", 352,
            App.keepAlive);

        // Write http type selection.
        writeFormHeaders(
            App.getString(451), null);
        writeTextField("V", "1", 
                            12,
                            !Settings.http11
                &&!Settings.http10);
        writeTextField("V", "2", 
                            488,
                            Settings.http11);
        writeTextField("V", "3", 
                            489,
                            Settings.http10);
        writeBreak();
        writeStringField(App
            .getString(353), 0);
        writeNamedPair(1, "B", String
            .valueOf(Settings.colorLevel));
        
        return toResponse();
    }
}
