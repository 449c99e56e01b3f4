import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The program's globals: settings (kept in the RecordStore "settings"), the persistent lists, the
 * UI texts, and the helpers every class shares.
 */
public final class App {

    /** Prefix of the internal page URLs: "page:///" + code. */
    public static final String PAGE_PREFIX = "page:///";

    // ---- lifecycle and runtime state
    public static boolean firstStart = true;
    public static boolean needsRedraw;
    public static BrowserScreen browserScreen;
    public static Browser midlet;
    public static Display display;
    private static Timer timer;
    public static boolean loadingPage;
    public static boolean stopRequested;
    public static boolean skipCheck;
    public static boolean skipWait;
    public static boolean confirmed;
    public static boolean reloading;
    public static boolean updateCheckFailed;
    public static boolean settingsChanged;
    public static boolean accountsChanged;
    public static boolean intervalChanged;
    public static boolean titleEnabled = true;
    public static String savedAnchor;
    public static String currentUrl;
    public static String lastFreedUrl;
    public static char lastTag;
    public static char[] charBuffer;
    public static Displayable pendingDialog;
    public static Displayable startScreen;
    public static String jumpHome = "", jumpLeft = "", jumpRight = "", jumpDown = "", jumpOk = "";
    /** Code of the start page, shown by TimedAction 6 and linked by the default home URL. */
    public static int staticPage = 115;
    public static int refreshDelay = 300;
    public static int slowRefreshDelay = 150;
    public static long memoryTotal, memoryUsed, memoryBase;
    public static long cacheBytes;

    // ---- platform and build (set once at start)
    public static int platform;
    public static String platformName = "";
    public static int apiLevel;
    public static int deviceClass = 2;
    public static int deviceType;
    public static boolean altBuild, liteBuild, fullBuild;
    public static boolean extendedOptions, optionOEnabled, showExtras, compactAbout, compactHome;
    public static boolean compatMode, delayFullScreen, videoInForm, boldUnsupported, statusBarFixed;
    public static boolean deferredReload, fullScreen = true, encodePaths, showHidden, normalizeUrls = true;
    public static boolean cacheImages = true, skipMemoryCheck, passwordFields = true;
    public static boolean resetProxyOnError = true;
    public static boolean useUtf8 = true;
    /** Checkboxes and radio buttons are drawn, not taken from the (missing) icon art. */
    public static boolean compact = true;
    public static int softKeyMode, fontMode, layoutMode;
    public static int maxIndexEntries = 10;
    public static int textPageSize = 2048;
    public static String appName = "Browser";
    public static String appSuffix = "";
    public static String buildInfo = "20080205";
    public static String licenseTitle = "";
    public static String callTitle = "";
    public static String infoUrl = "";
    public static String portalUrl = "";
    public static String deviceInfo = "";
    public static String fileMarker = "file:///";
    /** URL prefix of the section toggle links; the section number follows. */
    public static String sectionPrefix = PAGE_PREFIX + "s";
    /** The hidden-string blob; it is not part of the program. */
    public static byte[] credits;

    // ---- gateway request values
    public static String clientVersion = "2.06";
    public static String serverVersion = "1";
    public static String userAgent = "";
    public static String deviceCode = "";
    public static String deviceProfiles = "";
    public static String deviceConfiguration = "";
    public static String pointerMode = "0";
    public static String touchMode = "0";
    public static String platformMode = "";
    public static int networkId;
    public static int sessionMode;
    public static int pixelScale;
    public static boolean jpegFirst, supportsJpeg, showPageNumbers, compressionOn, jsEnabled;
    public static boolean sendingEnabled, sendingPending, resetHeaders = true;

    // ---- traffic counters
    public static int bytesSent, bytesReceived;
    public static long totalBytes;
    public static int totalSent, totalReceived;
    private static int countedSent, countedReceived;

    // ---- settings (saved by saveSettings)
    public static boolean fitWidth, highlightLinks, showImages = true, boldFont, smoothScroll = true;
    public static boolean statusBar = true, showTitle = true, compactMode;
    public static int fontSize;
    public static int timeZoneHours, timeZoneMinutes;
    public static String password = "";
    public static boolean askPassword, protectSettings;
    public static boolean licenseAccepted;
    public static int listSize = 20;
    public static int cacheSize = 30;
    public static boolean autoSaveFiles, downloadNotify, multiDownload, confirmDownloads, separateStorage;
    public static int storageType, defaultStorageType;
    public static String currentDir = "";
    public static String[] dirList, fileList;
    public static boolean persistentConnection;
    public static String connectionUrl = "";
    public static boolean timeoutEnabled = true;
    public static int timeoutMs = 120000;
    public static boolean proxyEnabled;
    public static String proxyHost = "", proxyPort = "", proxyUser = "", proxyPassword = "";
    /** The gateway server ("http://" + address + "/"); empty means no gateway. */
    public static String gatewayUrl = "";
    /** Where requests are POSTed; the gateway unless changed at run time. */
    public static String proxyUrl = "";
    public static Vector servers = new Vector(0);
    public static boolean reconnect = true, fastMode;
    public static int colorLevel = 5;
    public static boolean keepClipboard, keepHistory;
    public static int firstSizeLimit = 384, editorSize = 384;
    public static boolean generalOptionP, generalOptionM, generalOptionA, generalOptionNine;
    public static boolean generalOptionC, generalOptionT, generalOptionR, generalOptionF;
    public static String styleSetting = "";
    public static int modeChoice = 2;
    public static boolean extraOptionG, extraOptionI, extraOptionTDisabled, extraOptionP, extraOptionUnderscore;
    public static boolean extraOptionDash, extraOptionUpperD, extraOptionZero, notifyOnLoad, extraOptionK;
    public static boolean extraOptionZ, extraOptionY, extraOptionLowerV, forceDirectMode, extraOptionS;
    public static boolean extraOptionUpperV, extraOptionLowerD, extraOptionSix, extraOptionSeven, extraOptionEight;
    public static boolean extraOptionO, extraOptionC, extraOptionTwo, extraOptionE, extraOptionJ;
    public static int extraValueE = 10, extraValueOne = 120, extraValueTwo = 100, extraValueB = 10;
    public static int extraValueM = 25, extraValueL = 32, extraPercentL = 100;
    public static int scaleFactor = 1;
    public static int savedInterval = 60;
    public static long memoryLimit;
    public static boolean staticMemory;
    public static int timeout = 60;
    public static boolean autoConnect, httpsEnabled, socksEnabled, confirmDelivery, limitStrict;
    public static boolean http11, http10, imagesOnDemand, loadImages, useCache = true, keepAlive;
    public static boolean firstRun = true;
    public static String limitHosts;
    public static String accessPoint = "";
    public static String proxyAddress = "";
    public static boolean smallScreen, vibrateEnabled, nightMode, autoLoad, navKeys, keepScroll, fullTitles;
    public static int displayMode;
    public static boolean paged = true;
    public static int pageSize = 10;
    public static String homeUrl;
    public static boolean customHome;
    public static boolean ignoreHomeSections, homeFirstSectionOpen = true, homeSecondSectionOpen = true;
    public static long lastCheckTime, lastSync;
    public static String startUrl = "http://";
    public static int logoId = -1, largeLogoId = -1, logoKind;
    public static String logoName = "";
    public static boolean logoFailed;
    public static int errorRecord = -1, errorCode;
    public static String errorName = "";
    public static int searchEngine, searchStatus;

    // ---- lists and shared objects
    public static FileBrowser bookmarks;
    public static FileBrowser quickLinks;
    public static Vector presetBookmarks;
    public static boolean presetsChanged;
    public static Vector history;
    public static Vector searchEngines;
    public static Vector accounts;
    public static int currentAccount = -1;
    public static byte[] pendingIcon;
    public static int[] colors;
    public static Image[] icons;
    public static Image[] logos = new Image[1];
    private static Hashtable imageCache = new Hashtable();
    private static String[] texts;

    // ---- files and the file client (the engine classes are written elsewhere)
    public static FileAccess file;
    public static FileAccess pendingFile;
    public static FilePane localFiles;
    public static FilePane remoteFiles;
    public static FilePane saveDialog;
    public static FilePane openDialog;
    public static FileAccess localFile;
    public static FileTask fileTask;
    public static FtpSession activeSession;
    public static FileTransfer activeTransfer;
    public static ConnectionProfile connection = new ConnectionProfile();
    public static String remotePath = "";
    public static String lastLocalName, lastRemoteName;
    public static int localListStart, remoteListStart;
    public static boolean simpleMenu;

    private App() {
    }

    // ==== lifecycle (Browser.startApp / destroyApp)

    /** Clears the runtime state kept in statics, so a restarted MIDlet starts clean. */
    public static void resetState() {
        // The counted values are cleared with the byte counters, so saveSettings keeps adding only
        // new traffic.
        bytesSent = bytesReceived = countedSent = countedReceived = 0;
        totalBytes = 0;
        jumpHome = jumpLeft = jumpRight = jumpDown = jumpOk = "";
        logos = new Image[1];
        imageCache = new Hashtable();
        charBuffer = new char[4096];
        needsRedraw = stopRequested = loadingPage = reloading = false;
        activeSession = null;
        activeTransfer = null;
        fileTask = null;
        pendingFile = null;
        pendingIcon = null;
        savedAnchor = null;
        Runtime rt = Runtime.getRuntime();
        memoryTotal = rt.totalMemory();
        // memoryBase holds the heap in use at this point, the baseline for later readings.
        memoryBase = memoryUsed = memoryTotal - rt.freeMemory();
    }

    public static void loadSettings() {
        byte[] data = readStore("settings");
        if (data != null) {
            try {
                in = new DataInputStream(new ByteArrayInputStream(data));
                settings();
            } catch (IOException e) {
                // an older or cut record: the rest keeps its defaults
            }
            in = null;
        }
        if (homeUrl == null || !customHome) {
            homeUrl = pageUrl(staticPage);
        }
        // proxyUrl is not stored, so every load starts posting to the gateway again.
        proxyUrl = gatewayUrl;
        titleEnabled = showTitle;
        Vector v = readEntries("servers", false);
        if (v != null) {
            servers = v;
        }
    }

    public static void attach(Browser browser) {
        midlet = browser;
        display = Display.getDisplay(browser);
    }

    /** Texts, colours, icons, soft keys and fonts, and the stored lists. */
    public static void loadResources() {
        loadTexts();
        // loadSettings runs first: a stored table (the colour editor's) is kept.
        if (colors == null) {
            colors = new int[] {
                0xFFFFFF, 0x000000, 0xE6E6E6, 0xCCCCCC, 0x999999, 0x333333, 0xFFFFFF, 0x1C4E80,
                0xDDE6F0, 0xB0C4DE, 0xFFFFFF, 0x000000, 0x0049AA, 0xF0F0F0, 0x808080, 0x000000,
                0xFFFFFF, 0x2A6EBB, 0xFFFFFF, 0xB0C4DE, 0x000000, 0xF8F8F8, 0x555555, 0x222222,
                0x008080, 0xA00000, 0x666666, 0x444444, 0xEEEEEE, 0x1C4E80, 0xFFFFFF, 0x000000,
                0x2A6EBB, 0xDDE6F0, 0xFFFFCC, 0x000000, 0x808080, 0x1C4E80, 0x2A6EBB, 0x7FB2E5,
                0xFFFFFF, 0x000000, 0xCCCCCC, 0x0049AA, 0xFFFFFF, 0x000000, 0x999999, 0x000000,
                0x808080, 0x008000, 0xA00000, 0xFFFFFF, 0x000000, 0xFFFFFF, 0x0049AA, 0xE6E6E6,
                0x000000, 0xFFFFFF, 0xCCCCCC, 0x333333, 0x2A6EBB, 0xFFFFFF, 0x000000, 0x808080
            };
        }
        // 64 blank 12x12 images fill the icon slots; iconFor keeps indexes in 0..63.
        icons = new Image[64];
        for (int i = 0; i < icons.length; i++) {
            icons[i] = Image.createImage(12, 12);
        }
        BrowserScreen.initStatics();
        licenseTitle = text(131);
        callTitle = text(605);
        platformName = systemProperty("microedition.platform");
        userAgent = deviceCode = platformMode = platformName;
        deviceProfiles = systemProperty("microedition.profiles");
        deviceConfiguration = systemProperty("microedition.configuration");
        deviceInfo = new StringBuffer(platformName).append(';').append(systemProperty("microedition.locale")).toString();
        // A missing or non-numeric Platform-Id gives 0.
        platform = parseInt(midlet.getAppProperty("Platform-Id"), 0);
        history = readEntries("history", false);
        if (history == null) {
            history = new Vector(0);
        }
        accounts = readEntries("accounts", true);
        searchEngines = readEntries("engines", false);
        loadBookmarks();
        byte[] clipboard = readStore("clipboard");
        if (clipboard != null) {
            try {
                DataInputStream d = new DataInputStream(new ByteArrayInputStream(clipboard));
                PagedTextBox.clipboard = d.readUTF();
                // Same layout as saveSettings writes to "clipboard"; a cut record keeps what was
                // read before the cut.
                for (int i = d.readInt(); i > 0; i--) {
                    PagedTextBox.addToHistory(d.readUTF(), true);
                }
            } catch (IOException e) {
            }
        }
    }

    /** Probes the optional APIs: files (JSR-75) and the media formats. */
    public static void initMedia() {
        // The property exists only where the FileConnection API does; apiLevel 3 and the local
        // file pane depend on it.
        if (System.getProperty("microedition.io.file.FileConnection.version") != null) {
            apiLevel = 3;
            openLocalFiles();
        }
        String[] types = null;
        try {
            // Throwable: where the media API is missing, loading its class fails with an error,
            // not an exception.
            types = javax.microedition.media.Manager.getSupportedContentTypes(null);
        } catch (Throwable e) {
            // no media API
        }
        for (int i = 0; types != null && i < types.length; i++) {
            if ("image/jpeg".equals(types[i])) {
                supportsJpeg = true;
            }
            // Any video type turns videoInForm on.
            if (types[i].startsWith("video/")) {
                videoInForm = true;
            }
        }
    }

    /** Shows the canvas. */
    public static void prepareDisplay() {
        // The request values are text flags, "1" or "0".
        pointerMode = browserScreen.hasPointerEvents() ? "1" : "0";
        touchMode = browserScreen.hasPointerMotionEvents() ? "1" : "0";
        show(browserScreen);
    }

    /** Shows error {@code code} over the canvas. */
    public static void showError(int code) {
        // The title and the message both start with text 66; the message adds the code.
        browserScreen.alert(text(66), new StringBuffer(text(66)).append(' ').append(code).toString(), AlertType.ERROR,
                Alert.FOREVER);
    }

    /** Saves everything and releases the connections and the timer. */
    public static void shutdown() {
        // Saves the lists too, before the shared connection and the timer go.
        saveState(true, true);
        Page.closeSharedConnection();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /** Saves the settings and the history; when exiting, the lists too. */
    public static void saveState(boolean exiting, boolean all) {
        // The anchor of the page shown is kept for the next start.
        if (browserScreen != null && browserScreen.view != null && browserScreen.view.currentPage != null) {
            savedAnchor = browserScreen.view.currentPage.anchor;
        }
        saveSettings();
        if (history != null) {
            // Oldest first: entries are dropped from index 0 until listSize remain, so 25 entries
            // with listSize 20 lose the first 5.
            while (history.size() > listSize) {
                history.removeElementAt(0);
            }
            writeEntries("history", history);
        }
        if (exiting || all) {
            saveBookmarks();
            saveQuickLinks();
        }
    }

    // ==== settings

    private static DataInputStream in;
    private static DataOutputStream out;

    public static void saveSettings() {
        // Only the bytes counted since the last save are added, so saving often does not count
        // them twice. Example: bytesSent 900, countedSent 600, totalSent 5000 give totalSent 5300
        // and countedSent 900.
        totalSent += bytesSent - countedSent;
        countedSent = bytesSent;
        totalReceived += bytesReceived - countedReceived;
        countedReceived = bytesReceived;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // out is set only around settings(), so b/i/l/s write here; clearing it afterwards
            // lets a later loadSettings read.
            out = new DataOutputStream(bytes);
            settings();
            out.close();
            writeStore("settings", bytes.toByteArray());
        } catch (IOException e) {
        }
        out = null;
        if (presetsChanged) {
            saveBookmarks();
        }
        // Record "clipboard": the clipboard text ("" when not kept), an int count, then that many
        // history strings; loadResources reads the same layout. With neither option set the record
        // is deleted.
        if (keepClipboard || keepHistory) {
            // bytes is reused; reset drops the settings record written above.
            bytes.reset();
            try {
                DataOutputStream d = new DataOutputStream(bytes);
                d.writeUTF(keepClipboard ? nonNull(PagedTextBox.clipboard) : "");
                Vector h = keepHistory ? PagedTextBox.history : null;
                d.writeInt(h != null ? h.size() : 0);
                for (int i = 0; h != null && i < h.size(); i++) {
                    d.writeUTF((String) h.elementAt(i));
                }
                writeStore("clipboard", bytes.toByteArray());
            } catch (IOException e) {
            }
        } else {
            deleteStore("clipboard");
        }
    }

    /** Reads (loadSettings) or writes (saveSettings) every setting, in one fixed order. */
    private static void settings() throws IOException {
        // The order of these calls is the layout of the "settings" record, and reading and writing
        // share it. A new setting goes at the end only. One inserted in the middle shifts every
        // later field, and an older record then fills those fields with the wrong values. A record
        // that ends early throws at the first missing field: the fields read before it keep their
        // stored values and the rest keep their defaults.
        fitWidth = b(fitWidth); highlightLinks = b(highlightLinks); showImages = b(showImages);
        boldFont = b(boldFont); smoothScroll = b(smoothScroll); statusBar = b(statusBar);
        showTitle = b(showTitle); compactMode = b(compactMode); fontSize = i(fontSize);
        timeZoneHours = i(timeZoneHours); timeZoneMinutes = i(timeZoneMinutes); password = s(password);
        askPassword = b(askPassword); protectSettings = b(protectSettings); listSize = i(listSize);
        cacheSize = i(cacheSize); autoSaveFiles = b(autoSaveFiles); downloadNotify = b(downloadNotify);
        multiDownload = b(multiDownload); confirmDownloads = b(confirmDownloads);
        separateStorage = b(separateStorage); storageType = i(storageType);
        BrowserScreen.fileMode = b(BrowserScreen.fileMode); BrowserScreen.folderMode = b(BrowserScreen.folderMode);
        DiskCache.prefix = s(DiskCache.prefix); DiskCache.maxSizeKb = i(DiskCache.maxSizeKb);
        persistentConnection = b(persistentConnection); connectionUrl = s(connectionUrl);
        timeoutEnabled = b(timeoutEnabled); timeoutMs = i(timeoutMs); proxyEnabled = b(proxyEnabled);
        proxyHost = s(proxyHost); proxyPort = s(proxyPort); proxyUser = s(proxyUser);
        proxyPassword = s(proxyPassword); gatewayUrl = s(gatewayUrl); reconnect = b(reconnect);
        fastMode = b(fastMode); colorLevel = i(colorLevel); keepClipboard = b(keepClipboard);
        keepHistory = b(keepHistory); firstSizeLimit = i(firstSizeLimit); editorSize = i(editorSize);
        generalOptionP = b(generalOptionP); generalOptionM = b(generalOptionM); generalOptionA = b(generalOptionA);
        generalOptionNine = b(generalOptionNine); generalOptionC = b(generalOptionC);
        generalOptionT = b(generalOptionT); generalOptionR = b(generalOptionR); generalOptionF = b(generalOptionF);
        styleSetting = s(styleSetting); modeChoice = i(modeChoice);
        extraOptionG = b(extraOptionG); extraOptionI = b(extraOptionI); extraOptionTDisabled = b(extraOptionTDisabled);
        extraOptionP = b(extraOptionP); extraOptionUnderscore = b(extraOptionUnderscore);
        extraOptionDash = b(extraOptionDash); extraOptionUpperD = b(extraOptionUpperD);
        extraOptionZero = b(extraOptionZero); notifyOnLoad = b(notifyOnLoad); extraOptionK = b(extraOptionK);
        extraOptionZ = b(extraOptionZ); extraOptionY = b(extraOptionY); extraOptionLowerV = b(extraOptionLowerV);
        forceDirectMode = b(forceDirectMode); extraOptionS = b(extraOptionS); extraOptionUpperV = b(extraOptionUpperV);
        extraOptionLowerD = b(extraOptionLowerD); extraOptionSix = b(extraOptionSix);
        extraOptionSeven = b(extraOptionSeven); extraOptionEight = b(extraOptionEight);
        extraOptionO = b(extraOptionO); extraOptionC = b(extraOptionC); extraOptionTwo = b(extraOptionTwo);
        extraOptionE = b(extraOptionE); extraOptionJ = b(extraOptionJ);
        extraValueE = i(extraValueE); extraValueOne = i(extraValueOne); extraValueTwo = i(extraValueTwo);
        extraValueB = i(extraValueB); extraValueM = i(extraValueM); extraValueL = i(extraValueL);
        extraPercentL = i(extraPercentL); scaleFactor = i(scaleFactor);
        BrowserScreen.rotation = i(BrowserScreen.rotation);
        BrowserScreen.layoutOptionI = b(BrowserScreen.layoutOptionI);
        BrowserScreen.layoutOptionR = b(BrowserScreen.layoutOptionR);
        BrowserScreen.directMode = b(BrowserScreen.directMode);
        BrowserScreen.defaultDirectMode = b(BrowserScreen.defaultDirectMode);
        savedInterval = i(savedInterval); memoryLimit = l(memoryLimit); staticMemory = b(staticMemory);
        timeout = i(timeout); autoConnect = b(autoConnect); httpsEnabled = b(httpsEnabled);
        socksEnabled = b(socksEnabled); confirmDelivery = b(confirmDelivery); limitStrict = b(limitStrict);
        http11 = b(http11); http10 = b(http10); imagesOnDemand = b(imagesOnDemand); loadImages = b(loadImages);
        useCache = b(useCache); keepAlive = b(keepAlive); firstRun = b(firstRun); limitHosts = s(limitHosts);
        accessPoint = s(accessPoint); proxyAddress = s(proxyAddress);
        smallScreen = b(smallScreen); vibrateEnabled = b(vibrateEnabled); nightMode = b(nightMode);
        autoLoad = b(autoLoad); navKeys = b(navKeys); keepScroll = b(keepScroll); fullTitles = b(fullTitles);
        displayMode = i(displayMode); paged = b(paged); pageSize = i(pageSize);
        customHome = b(customHome); homeUrl = s(homeUrl); portalUrl = s(portalUrl); infoUrl = s(infoUrl);
        homeFirstSectionOpen = b(homeFirstSectionOpen); homeSecondSectionOpen = b(homeSecondSectionOpen);
        lastCheckTime = l(lastCheckTime); lastSync = l(lastSync); startUrl = s(startUrl);
        logoId = i(logoId); largeLogoId = i(largeLogoId); logoKind = i(logoKind); logoName = s(logoName);
        logoFailed = b(logoFailed); errorRecord = i(errorRecord); errorCode = i(errorCode);
        errorName = s(errorName); searchEngine = i(searchEngine); searchStatus = i(searchStatus);
        sendingEnabled = b(sendingEnabled); currentAccount = i(currentAccount);
        // The traffic totals are held and stored as int, with the range of an int.
        totalSent = i(totalSent); totalReceived = i(totalReceived);
        BrowserScreen.loginName = s(BrowserScreen.loginName);
        BrowserScreen.loginSecret = s(BrowserScreen.loginSecret);
        BrowserScreen.loginToken = s(BrowserScreen.loginToken);
        Page.reloadFromCache = b(Page.reloadFromCache); Page.headerRequests = b(Page.headerRequests);
        // colors is stored as its length and values. A stored table replaces the built-in one,
        // which loadResources creates only while colors is still null.
        colors = ints(colors);
        connection.url = s(connection.url); connection.socksProxy = s(connection.socksProxy);
        connection.proxy = s(connection.proxy); connection.httpsProxy = s(connection.httpsProxy);
        connection.configured = b(connection.configured);
        fullScreen = b(fullScreen); licenseAccepted = b(licenseAccepted);
    }

    /**
     * Writes when out is set (saveSettings), else reads from in (loadSettings); only one of them
     * is non-null while settings() runs. When writing, the value passed in is returned, so "x =
     * b(x)" leaves x unchanged.
     */
    private static boolean b(boolean v) throws IOException {
        if (out != null) {
            out.writeBoolean(v);
            return v;
        }
        return in.readBoolean();
    }

    private static int i(int v) throws IOException {
        if (out != null) {
            out.writeInt(v);
            return v;
        }
        return in.readInt();
    }

    private static long l(long v) throws IOException {
        if (out != null) {
            out.writeLong(v);
            return v;
        }
        return in.readLong();
    }

    /** An int[] setting (the theme colours); null is kept as null. */
    private static int[] ints(int[] v) throws IOException {
        // Length -1 marks null. On reading, any negative length gives null and reads no values.
        if (out != null) {
            out.writeInt(v != null ? v.length : -1);
            for (int k = 0; v != null && k < v.length; k++) {
                out.writeInt(v[k]);
            }
            return v;
        }
        int n = in.readInt();
        int[] r = n >= 0 ? new int[n] : null;
        for (int k = 0; k < n; k++) {
            r[k] = in.readInt();
        }
        return r;
    }

    /** A String setting; null is kept as null. */
    private static String s(String v) throws IOException {
        // A presence flag comes before the text, so null and "" come back as they went. writeUTF
        // takes at most 65535 encoded bytes; a longer value throws, and saveSettings then writes
        // nothing, keeping the previous record.
        if (out != null) {
            out.writeBoolean(v != null);
            if (v != null) {
                out.writeUTF(v);
            }
            return v;
        }
        return in.readBoolean() ? in.readUTF() : null;
    }

    /** Apply hooks of the settings forms. */
    public static void applySettings() {
        titleEnabled = showTitle;
        if (browserScreen != null) {
            browserScreen.applySettings(false);
        }
    }

    /** Page and file size limits (form 29524 "n", "b") stay within the offered 128..10240 KB. */
    public static void applySizeLimits() {
        // Clamped to 128..10240: 50 becomes 128, 20000 becomes 10240.
        firstSizeLimit = max(128, min(firstSizeLimit, 10240));
        editorSize = max(128, min(editorSize, 10240));
    }

    /** A memory limit above 0 is fixed ("static"); 0 lets the program use what the heap offers. */
    public static void applyMemoryLimit() {
        // A negative limit becomes 0, no fixed limit. The change is saved at once.
        memoryLimit = memoryLimit < 0 ? 0 : memoryLimit;
        staticMemory = memoryLimit > 0;
        saveSettings();
    }

    /** After form 17458 changed how pages are fetched or shown: redo the layout and repaint. */
    public static void applyTheme() {
        refreshLayout();
    }

    public static void refreshDisplay() {
        if (browserScreen != null) {
            browserScreen.repaint();
        }
    }

    /** After the look settings of form 290 changed: title flag, repaint. */
    public static void updateStyle() {
        titleEnabled = showTitle;
        refreshDisplay();
    }

    public static void refreshLayout() {
        if (browserScreen != null) {
            browserScreen.relayout();
        }
    }

    /** Timeout settings changed: the page's load timer is dropped; the next load starts one. */
    public static void refreshTimers() {
        if (browserScreen != null && browserScreen.view != null) {
            browserScreen.view.cancelTimer();
        }
    }

    /** Connection settings changed: the shared connection is opened again with them. */
    public static void refreshConnections() {
        Page.closeSharedConnection();
        // proxyUrl goes back to the gateway, dropping any address set at run time.
        proxyUrl = gatewayUrl;
    }

    /** Drops cached images so that the new settings apply to them. */
    public static void refreshCaches() {
        imageCache = new Hashtable();
        // The first logo image is dropped together with the cache.
        logos[0] = null;
        freeMemory();
    }

    /** Rebuilds the page shown (a list page after its list was loaded). */
    public static void refreshMenu() {
        if (browserScreen != null && browserScreen.view != null) {
            browserScreen.view.refresh(false);
        }
    }

    /** Redraws the status line after a load ended. */
    public static void updateStatus() {
        refreshDisplay();
    }

    // ==== texts and page URLs

    /** Reads /texts.txt once: one "number TAB text" per line, "\n" in a text is a line break. */
    private static void loadTexts() {
        if (texts != null) {
            return;
        }
        // Set before reading, so a missing or empty /texts.txt is not read again and text() gives
        // "".
        texts = new String[0];
        byte[] data = readAll(openResource("/texts.txt"));
        if (data == null) {
            return;
        }
        char[] chars = new char[data.length];
        // Decoded as UTF-8 by decodeChars. The char count never exceeds the byte count, so
        // data.length chars are enough.
        String all = new String(chars, 0, decodeChars(data, 0, data.length, chars, 0));
        Hashtable table = new Hashtable();
        int top = -1;
        for (int pos = 0; pos < all.length();) {
            int end = all.indexOf('\n', pos);
            if (end < 0) {
                end = all.length();
            }
            String line = all.substring(pos, end);
            pos = end + 1;
            int tab = line.indexOf('\t');
            // Lines without a number before a tab, or starting with the tab, are skipped. Example:
            // "12\tOpen\\nfile" stores text 12 as "Open", a line break, "file".
            int id = tab > 0 ? parseInt(line.substring(0, tab), -1) : -1;
            if (id < 0) {
                continue;
            }
            String t = line.substring(tab + 1);
            // Drops the CR of files with CRLF line ends.
            if (t.endsWith("\r")) {
                t = t.substring(0, t.length() - 1);
            }
            StringBuffer sb = new StringBuffer(t.length());
            for (int k = 0; k < t.length(); k++) {
                if (t.charAt(k) == '\\' && k + 1 < t.length() && t.charAt(k + 1) == 'n') {
                    sb.append('\n');
                    k++;
                } else {
                    sb.append(t.charAt(k));
                }
            }
            table.put(new Integer(id), sb.toString());
            top = max(top, id);
        }
        // Numbers without a line stay null, and text() gives "" for them.
        texts = new String[top + 1];
        for (Enumeration e = table.keys(); e.hasMoreElements();) {
            Integer key = (Integer) e.nextElement();
            texts[key.intValue()] = (String) table.get(key);
        }
    }

    /** The UI text with this number, "" when there is none. */
    public static String text(int id) {
        // Out-of-range, negative and unset numbers all give "", never null.
        return texts != null && id >= 0 && id < texts.length && texts[id] != null ? texts[id] : "";
    }

    /** Text {@code id} with {@code arg} in place of its "%s". */
    public static String format(int id, String arg) {
        String t = text(id);
        // Only the first "%s" is replaced; without one the text is returned as it is. Example:
        // "Delete %s?" with "a.txt" gives "Delete a.txt?".
        int at = t.indexOf("%s");
        if (at < 0) {
            return t;
        }
        return new StringBuffer(t.substring(0, at)).append(arg).append(t.substring(at + 2)).toString();
    }

    /** The label of a key action: actions are numbered by their label text; none gives "". */
    public static String keyLabel(int action) {
        // 0 or less means no action.
        return action > 0 ? text(action) : "";
    }

    /** The menu icon slot (0..63) of a menu label. */
    public static int iconFor(int labelId) {
        // The mask keeps any label id inside the 64 icon slots, e.g. 131 gives 3.
        return labelId & 63;
    }

    public static String versionString(boolean full) {
        return full ? new StringBuffer(clientVersion).append(' ').append(buildInfo).toString() : clientVersion;
    }

    /** Strings hidden in the blob the program does not have: always "". */
    public static String excerpt(byte[] blob, int off, int len, boolean flag) {
        return "";
    }

    /** Program resources by number; 5 is the about picture (98x24), a blank placeholder. */
    public static byte[] resource(byte id) {
        // Only id 5 exists; other ids give null.
        return id == 5 ? blankPng(98, 24) : null;
    }

    public static InputStream openResource(String name) {
        return App.class.getResourceAsStream(name);
    }

    public static String pageUrl(int code) {
        return PAGE_PREFIX + code;
    }

    /** The code of a page URL made by pageUrl, else -1. */
    public static int pageId(String url) {
        if (url == null || !url.startsWith(PAGE_PREFIX)) {
            return -1;
        }
        String rest = url.substring(PAGE_PREFIX.length());
        int code = parseInt(rest, -1);
        return code >= 0 && String.valueOf(code).equals(rest) ? code : -1;
    }

    public static boolean isInternalUrl(String url) {
        return url != null && url.startsWith(PAGE_PREFIX);
    }

    /** 0 for pages built on the phone (their image records carry a placement byte), else -1. */
    public static int hostIndex(String url) {
        // The schemes "se:" and "sk:" also count as built on the phone.
        return url != null && (isInternalUrl(url) || url.startsWith("se:") || url.startsWith("sk:")) ? 0 : -1;
    }

    // ==== persistent lists

    /** Loads the bookmark list and the preset (synced) bookmarks, once. */
    public static void loadBookmarks() {
        if (bookmarks == null) {
            bookmarks = new FileBrowser(98, 7);
            Vector v = readEntries("bookmarks", false);
            if (v != null) {
                bookmarks.entries = v;
            }
        }
        if (presetBookmarks == null) {
            presetBookmarks = readEntries("presets", false);
            if (presetBookmarks == null) {
                presetBookmarks = new Vector(0);
            }
        }
    }

    public static void saveBookmarks() {
        if (bookmarks != null) {
            writeEntries("bookmarks", bookmarks.entries);
            bookmarks.modified = false;
        }
        if (presetBookmarks != null) {
            writeEntries("presets", presetBookmarks);
        } else {
            // A null preset list removes its store.
            deleteStore("presets");
        }
        presetsChanged = false;
    }

    public static void loadQuickLinks() {
        if (quickLinks == null) {
            quickLinks = new FileBrowser(53265, 414);
            Vector v = readEntries("quicklinks", false);
            if (v != null) {
                quickLinks.entries = v;
            }
        }
    }

    public static void saveQuickLinks() {
        if (quickLinks != null) {
            writeEntries("quicklinks", quickLinks.entries);
            quickLinks.modified = false;
        }
    }

    public static void saveAccounts() {
        writeEntries("accounts", accounts);
        accountsChanged = false;
    }

    /** Stores the list named {@code name}; the only named list is "servers". */
    public static void saveList(String name) {
        writeEntries(name, servers);
    }

    /** Keeps the search engines the server sent; an index past the end falls back to 0. */
    public static void saveSearchEngines() {
        // The selected engine goes back to 0 when the new list has no such index or there is no
        // list.
        if (searchEngines == null || searchEngine >= searchEngines.size()) {
            searchEngine = 0;
        }
        writeEntries("engines", searchEngines);
    }

    /** Field 0 search URL, 1 title, 2 icon bytes of engine {@code index}; null if absent. */
    public static Object searchEngineField(int index, int field) {
        if (searchEngines == null || index < 0 || index >= searchEngines.size()) {
            return null;
        }
        Object[] entry = (Object[]) searchEngines.elementAt(index);
        return entry != null && field >= 0 && field < entry.length ? entry[field] : null;
    }

    /** Engine index of a "search:///N" URL; -1 for none, -2 while the list has not come yet. */
    public static int findSearch(String url) {
        int n = parseInt(url.substring(url.indexOf(":///") + 4), -1);
        if (n < 0) {
            return -1;
        }
        // An empty list means it has not come yet (-2). Once searchStatus is -2, an empty list is
        // final and gives -1.
        if (searchEngines == null || searchEngines.isEmpty()) {
            return searchStatus == -2 ? -1 : -2;
        }
        return n < searchEngines.size() ? n : -1;
    }

    /** Forgets the synced (preset) bookmarks of the previous account. */
    public static void resetSession() {
        if (presetBookmarks != null) {
            presetBookmarks.removeAllElements();
        }
        // Marked changed so that the next saveSettings writes the emptied "presets" store.
        presetsChanged = true;
    }

    public static void storeEntry(Vector list, Object[] entry, int index) {
        if (list == null || index < 0) {
            return;
        }
        // Grows the list with null slots up to index: size 2 and index 4 leave slots 2 and 3 null.
        if (index >= list.size()) {
            list.setSize(index + 1);
        }
        list.setElementAt(entry, index);
        presetsChanged = true;
    }

    public static void replaceAt(Vector list, Object value, int index) {
        list.setElementAt(value, index);
    }

    public static void setLogin(String name) {
        BrowserScreen.loginName = name;
    }

    public static void setPassword(String secret) {
        BrowserScreen.loginSecret = secret;
    }

    public static void setToken(String token) {
        BrowserScreen.loginToken = token;
    }

    /** Fields with this name carry the stored login (see getEncodedText). */
    public static boolean needsEncoding(String name) {
        // Only the field named "_s_", and only while a login name is stored.
        return "_s_".equals(name) && !isEmpty(BrowserScreen.loginName);
    }

    /** The stored login as "name:secret" (or the name alone). */
    public static String getEncodedText(boolean withSecret) {
        // Without the secret it is the name alone, "" when no name is stored. Example: "user" and
        // "pw" give "user:pw".
        StringBuffer sb = new StringBuffer(nonNull(BrowserScreen.loginName));
        if (withSecret) {
            sb.append(':').append(nonNull(BrowserScreen.loginSecret));
        }
        return sb.toString();
    }

    /** Icon byte (entry[3]): 4 = folder, bit 1 = pinned, 7 = synced. */
    public static int entryType(Object[] entry) {
        // Only a Byte at index 3 counts; shorter entries, or another type there, give type 0.
        return entry != null && entry.length > 3 && entry[3] instanceof Byte ? ((Byte) entry[3]).byteValue() : 0;
    }

    public static boolean entryFlag(Object[] entry, int bit) {
        return (entryType(entry) & bit) != 0;
    }

    /** Folders first, then by title, ignoring case. */
    public static void sortEntries(Vector list, int from, int to) {
        // Insertion sort of the range [from, to). It is stable, so entries that compare equal keep
        // their order.
        for (int i = from + 1; i < to; i++) {
            Object[] entry = (Object[]) list.elementAt(i);
            int j = i - 1;
            while (j >= from && compareEntries((Object[]) list.elementAt(j), entry) > 0) {
                list.setElementAt(list.elementAt(j), j + 1);
                j--;
            }
            list.setElementAt(entry, j + 1);
        }
    }

    private static int compareEntries(Object[] a, Object[] b) {
        // Entry type 4 is a folder; folders sort before every other entry.
        boolean aFolder = entryType(a) == 4, bFolder = entryType(b) == 4;
        if (aFolder != bFolder) {
            return aFolder ? -1 : 1;
        }
        // Titles (element 1) are compared after lowerCase, which folds Cyrillic too. A null entry
        // or title sorts as "".
        return lowerCase(a != null ? (String) a[1] : null).compareTo(lowerCase(b != null ? (String) b[1] : null));
    }

    /** A folder entry's name ends with '/'. */
    public static String folderName(String name) {
        // folderName("docs") gives "docs/", and null gives "/". folderLabel("docs/") gives "docs",
        // and null gives "".
        return endsWith(name, '/') ? name : nonNull(name) + '/';
    }

    public static String folderLabel(String entryName) {
        return endsWith(entryName, '/') ? entryName.substring(0, entryName.length() - 1) : nonNull(entryName);
    }

    /** Stores bytes in record {@code record} of "images" (a new record for -1); the id or -1. */
    public static int storeImage(int record, byte[] data, int length) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("images", true);
            // Only a positive record is overwritten; 0 or -1 adds a record. If the old record is
            // gone, the bytes go to a new record with another id, so callers must keep the id
            // returned.
            if (record > 0) {
                try {
                    rs.setRecord(record, data, 0, length);
                    return record;
                } catch (Exception e) {
                    // gone: add it anew below
                }
            }
            return rs.addRecord(data, 0, length);
        } catch (Exception e) {
            return -1;
        } finally {
            closeStore(rs);
        }
    }

    /** The logo stored by storeImage, or null. */
    public static Image loadLogo(int record) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("images", false);
            byte[] data = rs.getRecord(record);
            return Image.createImage(data, 0, data.length);
        } catch (Throwable e) {
            return null;
        } finally {
            closeStore(rs);
        }
    }

    /**
     * Each store keeps its data in record 1 alone.
     */
    private static byte[] readStore(String name) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            return rs.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(rs);
        }
    }

    private static void writeStore(String name, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            // The first record added to a new store gets id 1, which readStore reads.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            closeStore(rs);
        }
    }

    private static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    private static void closeStore(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /** A Vector of Object[] entries (String[] with {@code strings}) or of plain values. */
    private static Vector readEntries(String store, boolean strings) {
        byte[] data = readStore(store);
        if (data == null) {
            return null;
        }
        try {
            DataInputStream d = new DataInputStream(new ByteArrayInputStream(data));
            int n = d.readInt();
            Vector v = new Vector(n);
            for (int k = 0; k < n; k++) {
                int len = d.readInt();
                if (len < 0) {
                    v.addElement(readValue(d));
                    continue;
                }
                Object[] entry = strings ? new String[len] : new Object[len];
                for (int j = 0; j < len; j++) {
                    entry[j] = readValue(d);
                }
                v.addElement(entry);
            }
            return v;
        } catch (Exception e) {
            return null;
        }
    }

    private static void writeEntries(String store, Vector list) {
        // A null list deletes the store, so the next read returns null as well.
        if (list == null) {
            deleteStore(store);
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(bytes);
            d.writeInt(list.size());
            for (int k = 0; k < list.size(); k++) {
                Object o = list.elementAt(k);
                if (o instanceof Object[]) {
                    Object[] entry = (Object[]) o;
                    d.writeInt(entry.length);
                    for (int j = 0; j < entry.length; j++) {
                        writeValue(d, entry[j]);
                    }
                } else {
                    d.writeInt(-1);
                    writeValue(d, o);
                }
            }
            writeStore(store, bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    /**
     * One tag byte, then the value: 1 String (writeUTF), 2 byte[] (int length and the bytes), 3
     * Byte, 4 Short, 5 Integer, 6 Long. null and every other type write tag 0 and read back as
     * null.
     */
    private static void writeValue(DataOutputStream d, Object v) throws IOException {
        if (v instanceof String) {
            d.write(1);
            d.writeUTF((String) v);
        } else if (v instanceof byte[]) {
            d.write(2);
            d.writeInt(((byte[]) v).length);
            d.write((byte[]) v);
        } else if (v instanceof Byte) {
            d.write(3);
            d.writeByte(((Byte) v).byteValue());
        } else if (v instanceof Short) {
            d.write(4);
            d.writeShort(((Short) v).shortValue());
        } else if (v instanceof Integer) {
            d.write(5);
            d.writeInt(((Integer) v).intValue());
        } else if (v instanceof Long) {
            d.write(6);
            d.writeLong(((Long) v).longValue());
        } else {
            d.write(0);
        }
    }

    private static Object readValue(DataInputStream d) throws IOException {
        // read() gives -1 at the end of the data; like tag 0, it yields null instead of throwing.
        switch (d.read()) {
            case 1:
                return d.readUTF();
            case 2:
                byte[] data = new byte[d.readInt()];
                d.readFully(data);
                return data;
            case 3:
                return new Byte(d.readByte());
            case 4:
                return new Short(d.readShort());
            case 5:
                return new Integer(d.readInt());
            case 6:
                return new Long(d.readLong());
            default:
                return null;
        }
    }

    // ==== strings and URLs

    public static String nonNull(String s) {
        return s == null ? "" : s;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean startsWith(String s, char c) {
        return s != null && s.length() > 0 && s.charAt(0) == c;
    }

    public static boolean endsWith(String s, char c) {
        return s != null && s.length() > 0 && s.charAt(s.length() - 1) == c;
    }

    /** Lower case, Cyrillic included. */
    public static char normalizeChar(char c) {
        // ASCII A-Z and Cyrillic U+0410..U+042F lie exactly 32 below their lower case, e.g. U+0410
        // becomes U+0430.
        if (c >= 'A' && c <= 'Z' || c >= '\u0410' && c <= '\u042F') {
            return (char) (c + 32);
        }
        // U+0401 and U+0451 are 80 apart, so this pair needs its own case.
        if (c == '\u0401') {
            return '\u0451';
        }
        // Other ASCII stays as it is; the rest goes to Character.toLowerCase.
        return c < 0x80 ? c : Character.toLowerCase(c);
    }

    public static char toUpperChar(char c) {
        // The inverse of normalizeChar, with the same ranges.
        if (c >= 'a' && c <= 'z' || c >= '\u0430' && c <= '\u044F') {
            return (char) (c - 32);
        }
        if (c == '\u0451') {
            return '\u0401';
        }
        return c < 0x80 ? c : Character.toUpperCase(c);
    }

    public static String lowerCase(String s) {
        if (s == null) {
            return "";
        }
        char[] c = s.toCharArray();
        for (int k = 0; k < c.length; k++) {
            c[k] = normalizeChar(c[k]);
        }
        return new String(c);
    }

    public static boolean charsMatch(char a, char b, boolean matchCase) {
        // Without matchCase, 'A' and 'a' match after normalizeChar.
        return a == b || !matchCase && normalizeChar(a) == normalizeChar(b);
    }

    /** Link text: control characters become blanks and a leading "http://" is dropped. */
    public static String displayText(String s) {
        s = nonNull(s);
        if (s.startsWith("http://")) {
            s = s.substring(7);
        }
        return s.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');
    }

    /** The extra query part of a form field, "" when there is none. */
    public static String formatExtra(String extra) {
        // Example: "a=1" gives "&a=1", and "&a=1" stays as it is.
        return isEmpty(extra) ? "" : startsWith(extra, '&') ? extra : "&" + extra;
    }

    /** The last segment of a path or URL ("a/b/c.txt" gives "c.txt", "a/b/" gives "b"). */
    public static String baseName(String path) {
        path = nonNull(path);
        if (endsWith(path, '/')) {
            path = path.substring(0, path.length() - 1);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** "host[:port]" of a URL. */
    public static String hostOf(String url) {
        url = nonNull(url);
        int start = url.indexOf("://");
        start = start < 0 ? 0 : start + 3;
        int end = url.indexOf('/', start);
        return url.substring(start, end < 0 ? url.length() : end);
    }

    /**
     * Splits at {@code sep}. With count > 0 the result has exactly count parts (missing ones are
     * ""); with 0 it has as many as there are, none for null or "".
     */
    public static String[] split(String s, int count, char sep) {
        Vector parts = new Vector();
        if (!isEmpty(s)) {
            int pos = 0;
            // Every separator ends a part: "a,,b" gives "a", "", "b", and "a," gives "a", "". With
            // count 2, "a,b,c" gives "a", "b", and the extra parts are dropped.
            for (int at; (at = s.indexOf(sep, pos)) >= 0; pos = at + 1) {
                parts.addElement(s.substring(pos, at));
            }
            parts.addElement(s.substring(pos));
        }
        // With count 0, null or "" give an empty array.
        String[] r = new String[count > 0 ? count : parts.size()];
        for (int k = 0; k < r.length; k++) {
            r[k] = k < parts.size() ? (String) parts.elementAt(k) : "";
        }
        return r;
    }

    public static String systemProperty(String key) {
        return nonNull(System.getProperty(key));
    }

    /** "http://" is put before an address that has no scheme. */
    public static String completeUrl(String url) {
        url = nonNull(url).trim();
        int colon = url.indexOf(':');
        int slash = url.indexOf('/');
        if (url.length() == 0 || colon > 0 && (slash < 0 || colon < slash)) {
            return url;
        }
        return "http://" + url;
    }

    /**
     * The canonical form of a URL: trimmed, with a scheme, scheme and host in lower case. For
     * comparing, the anchor and a trailing '/' are dropped too. A text that is no address (with a
     * blank, or with neither a dot nor a colon, as a note) stays as it is.
     */
    public static String formatUrl(String url, boolean forCompare) {
        // Texts with a blank, or with neither '.' nor ':', are returned untouched, not even
        // trimmed.
        if ((url = nonNull(url)).indexOf(' ') >= 0 || url.indexOf('.') < 0 && url.indexOf(':') < 0) {
            return url;
        }
        url = completeUrl(url);
        int start = url.indexOf("://");
        if (start > 0) {
            int end = url.indexOf('/', start + 3);
            end = end < 0 ? url.length() : end;
            // Only the scheme and host are lowered; the path keeps its case.
            url = lowerCase(url.substring(0, end)) + url.substring(end);
        }
        if (forCompare) {
            int hash = url.indexOf('#');
            if (hash >= 0) {
                url = url.substring(0, hash);
            }
            if (endsWith(url, '/') && !url.endsWith(":///")) {
                url = url.substring(0, url.length() - 1);
            }
        }
        return url;
    }

    /**
     * URL coding. With {@code encode} the text is made URL-safe: form mode escapes everything but
     * letters, digits and "-_.!~*'()" and writes a blank as '+'; URL mode keeps the URL
     * delimiters too. Without {@code encode} the escapes are undone ('+' is a blank in form mode).
     * Characters go as UTF-8. null stays null.
     */
    public static String encode(String s, boolean form, boolean encode) {
        if (s == null) {
            return null;
        }
        if (encode) {
            char[] c = s.toCharArray();
            // Two passes: the first only counts the UTF-8 bytes so the array has the exact size,
            // the second fills it.
            byte[] b = new byte[encodeChars(c, 0, c.length, null, 0, true)];
            encodeChars(c, 0, c.length, b, 0, false);
            StringBuffer sb = new StringBuffer(b.length + 16);
            for (int k = 0; k < b.length; k++) {
                int v = b[k] & 0xFF;
                // Form mode keeps only the unreserved characters. URL mode also keeps
                // ";/?:@&=+$,#%", so delimiters and existing escapes pass through unchanged.
                // Example: "a b/ü" gives "a+b%2F%C3%BC" in form mode and "a%20b/%C3%BC" in URL
                // mode.
                if (v < 0x80 && (Character.isDigit((char) v) || v >= 'a' && v <= 'z' || v >= 'A' && v <= 'Z'
                        || "-_.!~*'()".indexOf(v) >= 0 || !form && ";/?:@&=+$,#%".indexOf(v) >= 0)) {
                    sb.append((char) v);
                } else if (v == ' ' && form) {
                    sb.append('+');
                } else {
                    sb.append('%').append("0123456789ABCDEF".charAt(v >> 4)).append("0123456789ABCDEF".charAt(v & 15));
                }
            }
            return sb.toString();
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream(s.length());
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            // A '%' needs two characters after it. A '%' at the end, or one followed by non-hex
            // characters, is kept literally.
            int hex = c == '%' && k + 2 < s.length() ? hexValue(s.charAt(k + 1), s.charAt(k + 2)) : -1;
            if (hex >= 0) {
                b.write(hex);
                k += 2;
            } else if (c == '+' && form) {
                b.write(' ');
            } else {
                // Unescaped characters become their UTF-8 bytes, so the final decode yields them
                // again next to the bytes of the escapes. u holds the up to three bytes one char
                // takes.
                char[] one = {c};
                byte[] u = new byte[3];
                b.write(u, 0, encodeChars(one, 0, 1, u, 0, false));
            }
        }
        byte[] bytes = b.toByteArray();
        char[] chars = new char[bytes.length];
        return new String(chars, 0, decodeChars(bytes, 0, bytes.length, chars, 0));
    }

    private static int hexValue(char a, char b) {
        // Hex digits are accepted in either case.
        int h = "0123456789ABCDEF".indexOf(toUpperChar(a)), l = "0123456789ABCDEF".indexOf(toUpperChar(b));
        return h < 0 || l < 0 ? -1 : h << 4 | l;
    }

    public static String urlEncode(String s) {
        return encode(s, true, true);
    }

    /** The value of a text box from a record: line ends as '\n'. */
    public static String decodeText(String s) {
        StringBuffer sb = new StringBuffer(nonNull(s).length());
        for (int k = 0; s != null && k < s.length(); k++) {
            // Only CR is dropped: "a\r\nb" becomes "a\nb".
            if (s.charAt(k) != '\r') {
                sb.append(s.charAt(k));
            }
        }
        return sb.toString();
    }

    /** "host:port" of a proxy address ("http://host:port/" gives "host:port"). */
    public static String parseAddress(String address) {
        return hostOf(address).trim();
    }

    /** The proxy for {@code host}: the proxy address, unless the hosts list leaves the host out. */
    public static String proxyFor(String host) {
        if (isEmpty(limitHosts) || limitHosts.equals("-")) {
            return proxyAddress;
        }
        String[] hosts = split(limitHosts, 0, ',');
        for (int k = 0; k < hosts.length; k++) {
            String h = hosts[k].trim();
            if (h.length() > 0 && (limitStrict ? h.equals(host) : nonNull(host).endsWith(h))) {
                return proxyAddress;
            }
        }
        return "";
    }

    public static String parseSetting(String value) {
        return nonNull(value).trim();
    }

    /** A setting value without control characters, at most 64 characters long. */
    public static String validSetting(String value) {
        StringBuffer sb = new StringBuffer();
        // Characters below a blank are dropped, and the result stops at 64 characters.
        for (int k = 0; k < value.length() && sb.length() < 64; k++) {
            if (value.charAt(k) >= ' ') {
                sb.append(value.charAt(k));
            }
        }
        return sb.toString();
    }

    /** "rwxr-x---" (the last nine characters count) gives "750". */
    public static String permissionCode(String rwx) {
        rwx = nonNull(rwx);
        if (rwx.length() < 9) {
            return "";
        }
        // Any character other than '-' counts as set, so "rwsr-x---" also gives "750". Example:
        // "drwxr-x---" uses "rwxr-x---": 4+2+1, 4+0+1, 0 gives "750".
        rwx = rwx.substring(rwx.length() - 9);
        StringBuffer sb = new StringBuffer(3);
        for (int k = 0; k < 9; k += 3) {
            int v = (rwx.charAt(k) != '-' ? 4 : 0) + (rwx.charAt(k + 1) != '-' ? 2 : 0) + (rwx.charAt(k + 2) != '-' ? 1 : 0);
            sb.append(v);
        }
        return sb.toString();
    }

    /** A folder setting as a file URL ending in '/': "e:/down" gives "file:///e:/down/". */
    public static String toLocation(String folder) {
        folder = nonNull(folder);
        if (folder.startsWith("file:///")) {
            folder = folder.substring(8);
        }
        // Leading slashes are dropped so that the result has exactly three slashes after "file:".
        while (startsWith(folder, '/')) {
            folder = folder.substring(1);
        }
        return "file:///" + folderName(folder);
    }

    // ==== numbers and time

    public static int parseInt(String s, int dflt) {
        try {
            // The text is trimmed first. null and non-numbers give dflt; the NullPointerException
            // is caught as well.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return dflt;
        }
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    public static int nonNegative(int v) {
        return v < 0 ? 0 : v;
    }

    /** The remaining text of the last chunk, at most 512 characters. */
    public static int chunkSize(int remaining) {
        // Example: 1300 remaining gives 512, and 200 gives 200.
        return min(remaining, 512);
    }

    /** A duration cut to whole seconds. */
    public static long adjustTime(long ms) {
        // Example: 2750 ms gives 2000.
        return ms - ms % 1000;
    }

    /** Bytes as "n B" below 1 KB, else KB with one decimal ("1.5 KB"). */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return new StringBuffer().append(bytes).append(' ').append(text(292).trim()).toString();
        }
        // Tenths are whole numbers, rounded down: 1536 bytes give 15 tenths, "1.5 KB", and 1100
        // bytes give "1.0 KB". The unit words come from texts 292 and 293.
        long tenths = bytes * 10 / 1024;
        return new StringBuffer().append(tenths / 10).append('.').append(tenths % 10).append(' ').append(text(293).trim())
                .toString();
    }

    /** "dd.mm.yyyy" and, with {@code withTime}, " hh:mm". */
    public static String formatDate(long time, boolean withTime) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(time));
        StringBuffer sb = new StringBuffer(16);
        two(sb, c.get(Calendar.DAY_OF_MONTH)).append('.');
        two(sb, c.get(Calendar.MONTH) + 1).append('.').append(c.get(Calendar.YEAR));
        if (withTime) {
            two(sb.append(' '), c.get(Calendar.HOUR_OF_DAY)).append(':');
            two(sb, c.get(Calendar.MINUTE));
        }
        return sb.toString();
    }

    /** "hh.mm.ss". */
    public static String formatDuration(long ms) {
        long secs = ms / 1000;
        StringBuffer sb = new StringBuffer(8);
        // Hours are not wrapped at 24: 3725000 ms gives "01.02.05".
        two(sb, (int) (secs / 3600)).append('.');
        two(sb, (int) (secs / 60 % 60)).append('.');
        return two(sb, (int) (secs % 60)).toString();
    }

    private static StringBuffer two(StringBuffer sb, int v) {
        // Pads to two digits only; 100 and more print all their digits.
        return sb.append(v < 10 ? "0" : "").append(v);
    }

    /** Now (half an hour later with {@code halfHourLater}), with the set time zone if {@code zoned}. */
    public static Calendar calendar(boolean halfHourLater, boolean zoned) {
        long t = System.currentTimeMillis() + (halfHourLater ? 1800000L : 0L);
        if (zoned) {
            // The set zone is added to the time itself; Calendar.getInstance still applies the
            // device's default zone on top.
            t += timeZoneHours * 3600000L + timeZoneMinutes * 60000L;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(t));
        return c;
    }

    /**
     * "hh:mm" of {@code hour} with the minutes of {@code c} (seconds too with withSeconds); with
     * {@code current}, the zoned time now.
     */
    public static String timeLabel(int hour, boolean withSeconds, boolean current, Calendar c) {
        // The hour argument is used only when a calendar is given and current is false.
        if (current || c == null) {
            c = calendar(false, true);
            hour = c.get(Calendar.HOUR_OF_DAY);
        }
        StringBuffer sb = new StringBuffer(8);
        two(sb, hour).append(':');
        two(sb, c.get(Calendar.MINUTE));
        if (withSeconds) {
            two(sb.append(':'), c.get(Calendar.SECOND));
        }
        return sb.toString();
    }

    // ==== bytes and arrays

    /** UTF-8 style coding (one to three bytes a char); a null output or countOnly just counts. */
    public static int encodeChars(char[] c, int off, int len, byte[] b, int boff, boolean countOnly) {
        int n = boff;
        // With countOnly or a null output the loop only counts, so the first pass needs no buffer.
        boolean write = b != null && !countOnly;
        for (int k = off; k < off + len; k++) {
            char ch = c[k];
            // Char 0 takes two bytes (0xC0 0x80), as writeUTF writes it, so the output holds no
            // zero byte.
            if (ch > 0 && ch < 0x80) {
                if (write) {
                    b[n] = (byte) ch;
                }
                n++;
            } else if (ch < 0x800) {
                if (write) {
                    b[n] = (byte) (0xC0 | ch >> 6);
                    b[n + 1] = (byte) (0x80 | ch & 0x3F);
                }
                n += 2;
            } else {
                // Chars from U+0800 up take three bytes; each half of a surrogate pair is coded on
                // its own.
                if (write) {
                    b[n] = (byte) (0xE0 | ch >> 12);
                    b[n + 1] = (byte) (0x80 | ch >> 6 & 0x3F);
                    b[n + 2] = (byte) (0x80 | ch & 0x3F);
                }
                n += 3;
            }
        }
        return n - boff;
    }

    /** Decodes what encodeChars (or writeUTF) wrote; returns the number of chars. */
    public static int decodeChars(byte[] b, int off, int len, char[] c, int coff) {
        int n = coff;
        for (int k = off; k < off + len; k++) {
            int v = b[k] & 0xFF;
            // A lead byte of 0xE0 or more takes the next two bytes, and one of 0xC0 or more takes
            // the next byte; continuation bytes are not checked. A lead byte too near the end
            // stays a single char of its own value. Example: C3 BC gives U+00FC.
            if (v >= 0xE0 && k + 2 < off + len) {
                v = (v & 0x0F) << 12 | (b[k + 1] & 0x3F) << 6 | b[k + 2] & 0x3F;
                k += 2;
            } else if (v >= 0xC0 && k + 1 < off + len) {
                v = (v & 0x1F) << 6 | b[k + 1] & 0x3F;
                k++;
            }
            c[n++] = (char) v;
        }
        return n - coff;
    }

    public static short readShort(byte[] b, int off) {
        return (short) ((b[off] & 0xFF) << 8 | b[off + 1] & 0xFF);
    }

    public static int readUnsignedShort(byte[] b, int off) {
        // The mask gives 0..65535: bytes FF FE give 65534, where readShort gives -2.
        return readShort(b, off) & 0xFFFF;
    }

    public static int readInt(byte[] b, int off) {
        // Big-endian, the order DataOutputStream uses.
        return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | b[off + 3] & 0xFF;
    }

    public static void writeShort(short v, byte[] b, int off) {
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }

    public static int[] resize(int[] a, int length) {
        int[] r = new int[length];
        // A longer result gets a zero-filled tail; a shorter one is cut.
        System.arraycopy(a, 0, r, 0, min(a.length, length));
        return r;
    }

    public static short[] resize(short[] a, int length) {
        short[] r = new short[length];
        System.arraycopy(a, 0, r, 0, min(a.length, length));
        return r;
    }

    public static int indexOf(int[] a, int count, int value) {
        // Only the first count elements are searched.
        for (int k = 0; k < count; k++) {
            if (a[k] == value) {
                return k;
            }
        }
        return -1;
    }

    /** Base64 of {@code len} bytes from {@code off}. */
    public static byte[] base64(byte[] data, int off, int len) {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        // Four output bytes per started group of three: 4 input bytes give 8, the last two '='.
        // The output is ASCII bytes without line breaks.
        byte[] r = new byte[(len + 2) / 3 * 4];
        for (int k = 0, n = 0; k < len; k += 3, n += 4) {
            int v = (data[off + k] & 0xFF) << 16 | (k + 1 < len ? (data[off + k + 1] & 0xFF) << 8 : 0)
                    | (k + 2 < len ? data[off + k + 2] & 0xFF : 0);
            r[n] = (byte) abc.charAt(v >> 18);
            r[n + 1] = (byte) abc.charAt(v >> 12 & 63);
            r[n + 2] = (byte) (k + 1 < len ? abc.charAt(v >> 6 & 63) : '=');
            r[n + 3] = (byte) (k + 2 < len ? abc.charAt(v & 63) : '=');
        }
        return r;
    }

    /** An RGB colour as the 16-bit colour (5-6-5 bits) of the layout records. */
    public static short packColor(int rgb) {
        // Keeps the top 5, 6 and 5 bits of red, green and blue: 0xFF8000 gives 0xFC00.
        return (short) ((rgb >> 8 & 0xF800) | (rgb >> 5 & 0x07E0) | (rgb >> 3 & 0x001F));
    }

    /** The value of a 'D' record: the text offset the text viewer writes, as a short. */
    public static short mapId(int value) {
        // Values above 32767 wrap to negative shorts.
        return (short) value;
    }

    /** The RGB colour of a packColor value. */
    public static int unpackColor(int packed) {
        int r = packed >> 11 & 31, g = packed >> 5 & 63, b = packed & 31;
        // The high bits are repeated into the low ones so that a full channel comes back as 255:
        // 0xFC00 gives 0xFF8200.
        return (r << 3 | r >> 2) << 16 | (g << 2 | g >> 4) << 8 | (b << 3 | b >> 2);
    }

    // ==== fonts and drawing

    private static Font bold(Font f, boolean bold) {
        if (f == null) {
            f = Font.getDefaultFont();
        }
        // A bold font is derived only when bold is asked for and the font is not bold already.
        return bold && !f.isBold() ? Font.getFont(f.getFace(), f.getStyle() | Font.STYLE_BOLD, f.getSize()) : f;
    }

    public static short fontHeight(Font f, boolean bold) {
        return (short) bold(f, bold).getHeight();
    }

    public static int measureText(Font f, String s, boolean bold) {
        return s == null ? 0 : bold(f, bold).stringWidth(s);
    }

    public static int charsWidth(Font f, char[] c, int off, int len, boolean bold) {
        return bold(f, bold).charsWidth(c, off, len);
    }

    /**
     * {@code s} cut to {@code width} pixels, ending in "..." with {@code ellipsis}; with
     * {@code oneLine} only its first line is taken.
     */
    public static String fitText(Font f, String s, int width, boolean ellipsis, boolean oneLine) {
        s = nonNull(s);
        if (f == null) {
            f = Font.getDefaultFont();
        }
        int nl = oneLine ? s.indexOf('\n') : -1;
        if (nl >= 0) {
            s = s.substring(0, nl);
        }
        if (f.stringWidth(s) <= width) {
            return s;
        }
        String tail = ellipsis ? "..." : "";
        int room = width - f.stringWidth(tail);
        int n = s.length();
        // Drops one char at a time from the end. When even "..." does not fit, the result is "..."
        // alone.
        while (n > 0 && f.substringWidth(s, 0, n) > room) {
            n--;
        }
        return s.substring(0, n) + tail;
    }

    /** Draws {@code s}; with {@code shadow} a light copy one pixel down and right first. */
    public static void drawText(Graphics g, Font f, String s, int x, int y, int anchor, int color, boolean shadow) {
        if (s == null) {
            return;
        }
        if (f != null) {
            g.setFont(f);
        }
        // The text takes the colour already set on g (both callers set it first); the colour
        // argument is the shadow's.
        if (shadow) {
            int ink = g.getColor();
            g.setColor(color);
            g.drawString(s, x + 1, y + 1, anchor);
            g.setColor(ink);
        }
        g.drawString(s, x, y, anchor);
    }

    /** A form field box: filled, framed, with the icon (if any) at its left. */
    public static void drawFrame(Graphics g, int fill, int x, int y, int w, int h, Image icon) {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.setColor(colors[22]);
        // drawRect covers w + 1 by h + 1 pixels, one more than the fill in each direction.
        g.drawRect(x, y, w, h);
        if (icon != null) {
            // The icon is centred vertically, and an odd spare pixel goes above it: h 17 with a
            // 12-pixel icon gives an offset of 3.
            g.drawImage(icon, x + 2, y + (h - icon.getHeight() + 1 >> 1), Graphics.TOP | Graphics.LEFT);
        }
    }

    /** A box in the button colour of the theme. */
    public static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.setColor(colors[8]);
        g.fillRect(x, y, w, h);
    }

    /** A vertical gradient from c1 (top) to c2 (bottom). */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int c1, int c2) {
        for (int k = 0; k < h; k++) {
            int c = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                int a = c1 >> shift & 0xFF, b = c2 >> shift & 0xFF;
                // Each channel is interpolated on its own. Dividing by h - 1 makes the last row
                // exactly c2, and max(..., 1) keeps a one-row gradient from dividing by zero.
                // Example: h 3 from 0x000000 to 0x0000FF gives blue 0x00, 0x7F, 0xFF.
                c |= (a + (b - a) * k / max(h - 1, 1)) << shift;
            }
            g.setColor(c);
            g.drawLine(x, y + k, x + w - 1, y + k);
        }
    }

    /** A framed bar filled to done/total; {@code highlight} uses the attention colours. */
    public static void drawProgressBar(Graphics g, int x, int y, int w, int h, int total, int done, boolean highlight) {
        g.setColor(colors[0]);
        g.fillRect(x, y, w, h);
        // The long product keeps done * (w - 1) from overflowing an int. done is capped at total,
        // and a total of 0 or less shows an empty bar. Example: w 101, total 400, done 100 give 25
        // pixels.
        int filled = total > 0 ? (int) ((long) min(done, total) * (w - 1) / total) : 0;
        if (filled > 0) {
            fillGradient(g, x + 1, y + 1, filled, h - 1, highlight ? colors[49] : colors[38], colors[39]);
        }
        g.setColor(colors[26]);
        g.drawRect(x, y, w - 1, h);
    }

    /** Fills the clip with the page background. */
    public static void drawBackground(Graphics g) {
        g.setColor(colors[0]);
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }

    // ==== images

    public static Image createImage(byte[] data, int off, int len) {
        return Image.createImage(data, off, len);
    }

    /** Decodes an icon once and keeps it under {@code key}. */
    public static Image loadImage(String key, byte[] data) {
        // Failed decodes are not cached, so the same key is tried again next time. refreshCaches
        // and resetState empty the cache.
        Image img = (Image) imageCache.get(key);
        if (img == null) {
            try {
                img = Image.createImage(data, 0, data.length);
                imageCache.put(key, img);
            } catch (Exception e) {
                return null;
            }
        }
        return img;
    }

    /** A copy scaled to w x h; a 0 side keeps the aspect ratio. */
    public static Image scaleImage(Image src, int w, int h) {
        int sw = src.getWidth(), sh = src.getHeight();
        // A non-positive side follows the aspect ratio: 100x50 scaled to w 40 and h 0 gives 40x20.
        // Pixels are sampled, not blended.
        if (w <= 0) {
            w = max(1, sw * h / sh);
        }
        if (h <= 0) {
            h = max(1, sh * w / sw);
        }
        int[] from = new int[sw * sh];
        // Pixels are read as ARGB, and the alpha is kept in the copy.
        src.getRGB(from, 0, sw, 0, 0, sw, sh);
        int[] to = new int[w * h];
        for (int ty = 0; ty < h; ty++) {
            int row = ty * sh / h * sw;
            for (int tx = 0; tx < w; tx++) {
                to[ty * w + tx] = from[row + tx * sw / w];
            }
        }
        return Image.createRGBImage(to, w, h, true);
    }

    /** The built-in icon of a numeric image name ("17" is icon 17), else {@code dflt}. */
    public static int iconIndex(String name, int dflt) {
        int n = parseInt(name, -1);
        // Only a canonical decimal name inside the icon array counts: "17" gives 17, "017" gives
        // dflt.
        return n >= 0 && icons != null && n < icons.length && String.valueOf(n).equals(name) ? n : dflt;
    }

    /** Icon of a file list row: 3 drive, 2 folder, 4 image, 5 sound, 6 video, 9 other. */
    public static int fileIcon(String name, boolean atRoot) {
        String lower = lowerCase(name);
        // At the root every row is a drive. After that, names ending in '/' are folders, and video
        // suffixes are checked before the image and sound lists.
        if (atRoot) {
            return 3;
        }
        if (lower.endsWith("/")) {
            return 2;
        }
        if (isVideoFile(lower)) {
            return 6;
        }
        if (hasSuffix(lower, ".png .jpg .jpeg .gif .bmp")) {
            return 4;
        }
        return hasSuffix(lower, ".mp3 .wav .wave .mid .midi .kar .amr .aac .m4a .mmf .imy") ? 5 : 9;
    }

    public static boolean isVideoFile(String name) {
        return hasSuffix(lowerCase(name), ".3gp .mp4 .mpg .mpeg");
    }

    private static boolean hasSuffix(String name, String suffixes) {
        String[] endings = split(suffixes, 0, ' ');
        for (int k = 0; k < endings.length; k++) {
            if (name.endsWith(endings[k])) {
                return true;
            }
        }
        return false;
    }

    /** A white w x h PNG (8-bit grey, stored deflate blocks). */
    private static byte[] blankPng(int w, int h) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        // Each row is a filter byte 0 followed by w grey bytes of 0xFF; for 98x24 that is 99 x 24
        // = 2376 bytes.
        int rowLen = w + 1, len = rowLen * h;
        // zlib header: deflate with a 32 KB window; 0x7801 is a multiple of 31, as the header
        // check requires.
        raw.write(0x78);
        raw.write(0x01);
        byte[] row = new byte[rowLen];
        for (int k = 1; k < rowLen; k++) {
            row[k] = (byte) 0xFF;
        }
        ByteArrayOutputStream rows = new ByteArrayOutputStream(len);
        for (int k = 0; k < h; k++) {
            rows.write(row, 0, rowLen);
        }
        byte[] data = rows.toByteArray();
        // Stored blocks hold at most 65535 bytes. Each has the final-block flag, then LEN and its
        // complement NLEN, both little-endian, then the bytes. 2376 bytes fit in one block.
        for (int pos = 0; pos < len; pos += 65535) {
            int n = min(65535, len - pos);
            raw.write(pos + n == len ? 1 : 0);
            raw.write(n);
            raw.write(n >> 8);
            raw.write(~n);
            raw.write(~n >> 8);
            raw.write(data, pos, n);
        }
        // Adler-32 of the uncompressed rows, written big-endian after the blocks as zlib requires.
        int a = 1, b = 0;
        for (int k = 0; k < len; k++) {
            a = (a + (data[k] & 0xFF)) % 65521;
            b = (b + a) % 65521;
        }
        int adler = b << 16 | a;
        for (int shift = 24; shift >= 0; shift -= 8) {
            raw.write(adler >> shift);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(0x89);
        png.write('P');
        png.write('N');
        png.write('G');
        png.write(13);
        png.write(10);
        png.write(26);
        png.write(10);
        // IHDR: width and height as 32-bit big-endian values (only the low 16 bits used), bit
        // depth 8, colour type 0 (grey), and compression, filter and interlace 0.
        byte[] ihdr = {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 0, 0, 0, 0};
        chunk(png, "IHDR", ihdr);
        chunk(png, "IDAT", raw.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) {
        byte[] all = new byte[4 + data.length];
        for (int k = 0; k < 4; k++) {
            all[k] = (byte) type.charAt(k);
        }
        System.arraycopy(data, 0, all, 4, data.length);
        // CRC-32 with the reflected polynomial 0xEDB88320, over the type and the data but not the
        // length.
        int crc = -1;
        for (int k = 0; k < all.length; k++) {
            crc ^= all[k] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc >>> 1) ^ (0xEDB88320 & -(crc & 1));
            }
        }
        crc = ~crc;
        for (int shift = 24; shift >= 0; shift -= 8) {
            // Chunk layout: a 4-byte big-endian data length, the type, the data, the CRC.
            png.write(data.length >> shift);
        }
        png.write(all, 0, all.length);
        for (int shift = 24; shift >= 0; shift -= 8) {
            png.write(crc >> shift);
        }
    }

    // ==== layout helpers (Page)

    /** A screen y as a y in the content of the current view. */
    public static int contentOffset(int y) {
        BrowserView v = browserScreen.view;
        // Example: top 20, scrollOffset 300 and y 50 give 330.
        return y - v.top + v.scrollOffset;
    }

    /** Style record 'S': font bits (style 0-2, size 3-4), packed colour, alignment. */
    public static FontStyle parseStyle(byte[] rec) {
        int sizeBits = rec[0] >> 3 & 3;
        // Size bits 1..3 pick small, medium and large; 0 takes the fontSize setting. Example:
        // style byte 0x11 gives medium, style 1. The colour comes from bytes 1-2 in packColor
        // form, and byte 3 is the alignment.
        int size = sizeBits == 1 ? Font.SIZE_SMALL : sizeBits == 2 ? Font.SIZE_MEDIUM : sizeBits == 3 ? Font.SIZE_LARGE : fontSize;
        return new FontStyle(Font.FACE_PROPORTIONAL, rec[0] & 7, size, unpackColor(readShort(rec, 1) & 0xFFFF), rec[3]);
    }

    /**
     * Walks the layout records of {@code page} from data offset {@code off}. Without {@code find}
     * the result holds the strings (split at '\0') of the link mark at {@code off}. With
     * {@code find} it holds the data offset, as a String, of the first text or link record at or
     * after {@code off} that contains {@code name} (compared in lower case unless
     * {@code matchCase}; as a whole word with {@code whole}), or an Integer -1 when none does.
     * At most {@code maxChars} characters of a record are compared.
     */
    public static Vector parseElement(int off, Page page, boolean find, int maxChars, String name, boolean matchCase,
            boolean whole, boolean linksOnly) {
        Vector result = new Vector(1);
        byte[] data = page.data;
        // decodeChars yields no more chars than it reads bytes, so maxChars * 3 is more than
        // enough.
        char[] buf = new char[maxChars * 3];
        if (!find) {
            // Without find, off points at a link mark: its length is at off + 1 and its text at
            // off + 3.
            String s = new String(buf, 0, decodeChars(data, off + 3, min(readUnsignedShort(data, off + 1), maxChars), buf, 0));
            result.addElement(split(s, 0, '\0'));
            return result;
        }
        for (int pos = off; pos >= 0 && pos < data.length;) {
            int tag = data[pos] & 0xFF;
            int start = -1, len = 0;
            // Text records (tags 84 and 85) have their length at pos + 2 and their text at pos +
            // 4. Link records have them at pos + 1 and pos + 3. With linksOnly, a start of pos + 3
            // picks out the link records.
            if (tag == 84 || tag == 85) {
                start = pos + 4;
                len = readUnsignedShort(data, pos + 2);
            } else if (BrowserScreen.isLink(tag)) {
                start = pos + 3;
                len = readUnsignedShort(data, pos + 1);
            }
            if (start >= 0 && (!linksOnly || start == pos + 3)) {
                String s = new String(buf, 0, decodeChars(data, start, min(len, maxChars), buf, 0));
                // Only the page text is lowered, so name must already be in lower case unless
                // matchCase.
                if (!matchCase) {
                    s = lowerCase(s);
                }
                for (int at = s.indexOf(name); at >= 0; at = s.indexOf(name, at + 1)) {
                    int end = at + name.length();
                    // With whole, a match counts only between non-word characters or the ends of
                    // the text; otherwise the next occurrence is tried.
                    if (!whole || (at == 0 || !isWordChar(s.charAt(at - 1))) && (end == s.length() || !isWordChar(s.charAt(end)))) {
                        result.addElement(String.valueOf(pos));
                        return result;
                    }
                }
            }
            // Tag 81 ends the records; the walk stops after checking it.
            if (tag == 81) {
                break;
            }
            pos = BrowserScreen.next(data, pos, page.legacyFormat);
        }
        result.addElement(new Integer(-1));
        return result;
    }

    private static boolean isWordChar(char c) {
        // A word character is a digit or a character whose upper and lower case differ. Letters
        // without case and punctuation end a word.
        return Character.isDigit(c) || normalizeChar(c) != toUpperChar(c);
    }

    // ==== files and streams

    /** The given FileAccess, or a new one; null when the phone has no file API. */
    public static FileAccess obtainFile(FileAccess f) {
        if (f != null) {
            return f;
        }
        try {
            // Throwable, as in initMedia: without the API the class may fail to load.
            return System.getProperty("microedition.io.file.FileConnection.version") != null ? new FileAccess() : null;
        } catch (Throwable e) {
            return null;
        }
    }

    /** The disk cache cannot be used: nothing is saved to files. */
    public static void onStorageFailure() {
        // Turns off every setting that writes files: file mode, folder mode and auto save.
        BrowserScreen.fileMode = false;
        BrowserScreen.folderMode = false;
        autoSaveFiles = false;
    }

    /** Size of the file at {@code path} ("file:///" optional), -1 if unknown. */
    public static long sizeOf(String path) {
        file = obtainFile(file);
        if (file == null || path == null) {
            return -1;
        }
        file.setPath(path.startsWith("file:///") ? path.substring(8) : path);
        return file.getFileSize();
    }

    /** A directory path ends in '/'. */
    public static boolean isFilePath(String path) {
        // Any non-null path not ending in '/' counts as a file.
        return path != null && !path.endsWith("/");
    }

    public static String[] toPathArray(Enumeration names, String prefix) {
        Vector v = new Vector();
        while (names.hasMoreElements()) {
            v.addElement(prefix + names.nextElement());
        }
        String[] r = new String[v.size()];
        v.copyInto(r);
        return r;
    }

    public static String encodePath(String path) {
        return encode(path, false, true);
    }

    public static String decodePath(String path) {
        return encode(path, false, false);
    }

    /** Copies {@code length} bytes (to the end for length <= 0). */
    public static void copyStream(InputStream from, OutputStream to, int length) throws IOException {
        byte[] buf = new byte[2048];
        // A length of 0 or less copies until read returns 0 or less.
        int left = length > 0 ? length : Integer.MAX_VALUE;
        for (int n; left > 0 && (n = from.read(buf, 0, min(buf.length, left))) > 0; left -= n) {
            to.write(buf, 0, n);
            // Cancellation is checked after each chunk, so up to 2048 more bytes are written after
            // it is set.
            if (fileTask != null && fileTask.cancelled) {
                break;
            }
        }
        // Flushed also when cancelled.
        to.flush();
    }

    private static byte[] readAll(InputStream is) {
        if (is == null) {
            return null;
        }
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            copyStream(is, b, 0);
            return b.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            // The stream is closed in every case.
            close(is);
        }
    }

    /** Closes a stream or connection; null and errors are ignored. */
    public static void close(Object o) {
        try {
            if (o instanceof InputStream) {
                ((InputStream) o).close();
            } else if (o instanceof OutputStream) {
                ((OutputStream) o).close();
            } else if (o instanceof Connection) {
                ((Connection) o).close();
            }
        } catch (Exception e) {
        }
    }

    private static int answer;

    /**
     * Asks whether {@code dst} may be overwritten by {@code src}, and waits for the answer:
     * 1 overwrite, 2 skip this file, 3 cancel. Not for the event thread.
     */
    public static int confirmOverwrite(String src, long srcSize, String dst, long dstSize) {
        // The message is text 614 with the target's name, then the sizes as "target > source".
        final Alert alert = new Alert(text(344), new StringBuffer(format(614, baseName(dst))).append("\n")
                .append(formatSize(dstSize)).append(" > ").append(formatSize(srcSize)).toString(), null,
                AlertType.CONFIRMATION);
        final Command yes = new Command(text(602), Command.OK, 1);
        final Command no = new Command(text(603), Command.BACK, 2);
        alert.addCommand(yes);
        alert.addCommand(no);
        alert.addCommand(new Command(text(1), Command.CANCEL, 3));
        alert.setTimeout(Alert.FOREVER);
        final Displayable back = display.getCurrent();
        // answer is static, so only one such dialog may wait at a time.
        answer = 0;
        // The listener runs on the event thread: it stores the answer, wakes the waiting caller
        // and brings back the previous screen. Called on the event thread, the wait below would
        // keep the command from ever arriving.
        alert.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                synchronized (alert) {
                    answer = c == yes ? 1 : c == no ? 2 : 3;
                    alert.notify();
                }
                display.setCurrent(back);
            }
        });
        // setCurrent and the loop run under the alert's lock, so an answer given at once is not
        // lost: the listener blocks until wait releases the lock. An interrupt counts as cancel
        // (3).
        synchronized (alert) {
            display.setCurrent(alert);
            while (answer == 0) {
                try {
                    alert.wait();
                } catch (InterruptedException e) {
                    answer = 3;
                }
            }
        }
        return answer;
    }

    // ==== screens and threads

    public static void show(Displayable d) {
        if (display != null) {
            display.setCurrent(d);
        }
    }

    /** Creates the local file pane (and the local file of the properties page) when missing. */
    public static void openLocalFiles() {
        if (localFiles == null) {
            localFiles = new FilePane(true);
        }
        if (localFile == null) {
            localFile = new FileAccess();
        }
    }

    /** Opens the local file list (page 26189) in screen mode {@code mode} (1, 2, 3, 15, 20). */
    public static void showLocalFiles(int mode) {
        openLocalFiles();
        if (browserScreen != null && browserScreen.view != null) {
            browserScreen.view.mode = mode;
            browserScreen.showPage(26189);
        }
    }

    /** Fills an option list from its form item before it is shown. */
    public static void populateMenu(ItemList list) {
        list.populate();
    }

    /** Lists the remote folder into remoteFiles. */
    public static void listRemoteFiles(boolean reload, boolean wait) {
        if (remoteFiles == null) {
            remoteFiles = new FilePane(false);
        }
        if (activeSession != null) {
            activeSession.list(remoteFiles, reload, wait);
        }
    }

    /** Clears the file client's message log and error state. */
    public static void resetMessages(boolean log, boolean errors) {
        if (activeSession != null) {
            activeSession.clearMessages(log, errors);
        }
    }

    public static void runSerially(Runnable r) {
        // Runs r on the event thread after the events already queued.
        display.callSerially(r);
    }

    public static void startThread(Runnable r) {
        new Thread(r).start();
    }

    /** Runs {@code task} once, at once, on the shared timer thread. */
    public static void execute(TimerTask task) {
        if (timer == null) {
            timer = new Timer();
        }
        // One timer thread runs all tasks in turn, so a long task delays the next one. shutdown
        // cancels the timer; the next call here starts a new one.
        timer.schedule(task, 0);
    }

    /** While another screen covers the canvas, the canvas is shown again on resume. */
    public static void setCanvasAway(boolean away) {
        needsRedraw = away;
    }

    /** A key was pressed on another canvas: the next activity check treats the canvas as away. */
    public static void onKeyInput() {
        skipCheck = true;
    }

    /** The main view repaints fully when it is shown again. */
    public static void resetView() {
        if (browserScreen != null && browserScreen.view != null) {
            browserScreen.view.needsRepaint = true;
        }
    }

    /** The player ended: its memory goes and the canvas is shown again on resume. */
    public static void playbackFinished() {
        Displayable d = display.getCurrent();
        // The player's screen (its canvas, or the Form of a video) gives way to the browser; a
        // picture, a colour being edited or any other screen stays.
        if (d instanceof MediaCanvas && ((MediaCanvas) d).image == null || d instanceof Form) {
            resetView();
            show(browserScreen);
        }
        // Also set when the player's screen stays, so the canvas is shown again on resume.
        needsRedraw = true;
        freeMemory();
    }

    public static void playNotification() {
        AlertType.INFO.playSound(display);
    }

    public static void freeMemory() {
        // The memory figures are taken after asking for a collection.
        System.gc();
        Runtime rt = Runtime.getRuntime();
        memoryTotal = rt.totalMemory();
        memoryUsed = memoryTotal - rt.freeMemory();
    }
}
