import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * Browser page. Built-in screens (key help, start page, bookmarks, history,
 * dialogs) are written as a stream of tagged records.
 */
public final class Page extends OutputStream implements Runnable {
    public ByteArrayOutputStream byteBuffer;
    public String content = "";
    public int startIndex;
    public int endIndex;
    public int position;
    public boolean loading = false;
    public boolean loaded = false;
    public boolean failed = false;
    public boolean cancelled = false;
    public boolean editingBookmark;
    public boolean editingQuickLink;
    public boolean visible;
    public boolean modified;
    public boolean redraw;
    public boolean paused;
    public static boolean busy;
    public boolean reload;
    public static boolean offline = false;
    private Browser browser;
    public Tab tab;
    private static HttpConnection connection = null;
    private InputStream input;
    private DataOutputStream output;
    private Loader loader;
    public int contentLength;
    public int bytesRead;
    public short[] tagOffsets;
    public int[] lineOffsets;
    public boolean[] lineFlags;
    public int[] linkStarts;
    public int[] linkEnds;
    public int linkCount;
    public TextStyle[] styles;
    private int styleIndex;
    private int lineIndex;
    private TextStyle currentStyle;
    private boolean styleChanged;
    public String[] linkUrls;
    public short[] linkLines;
    public int[] linkPositions;
    public short[] imageIds;
    private int imageCount;
    public boolean hasForm;
    public boolean scrollable;
    public int textColor;
    public int linkColor;
    public boolean menuPage;
    public boolean compact;
    public boolean centered;
    public boolean wrapDisabled;
    public SoftKey leftKey;
    public SoftKey rightKey;
    public byte dialogType;
    private int pageWidth;
    private int layoutMode;
    public boolean hasImages;
    public Image background;
    private byte searchEngine;
    private int styleOffset;
    public int scrollMode;
    public boolean startPage;
    private boolean keepKeys;
    private String baseUrl;
    private Vector images;
    private boolean flushed = false;
    private boolean closed = false;
    public String charset;

    /** Lists the actions bound to the number keys and the key combinations. */
    private Document buildKeyHelp() throws IOException {
        leftKey = Browser.okKey;
        rightKey = Browser.backKey;
        writeHeader(Globals.text(30), null);
        StringBuffer buffer = new StringBuffer(0);
        // Codes 48 to 57 are the characters '0' to '9'. The cast below prints the digit itself.
        for (int key = 48; key < 58; key++) {
            String label;
            // with navigation keys on, keys 2, 4, 5, 6 and 8 are not listed
            if ((!Globals.navKeys || Globals.navKeys && "24568".indexOf(key) == -1) && (label = Browser.keyLabel(browser.keyAction(key, false))) != null && label.length() != 0) {
                writeStyled(buffer.append((char) key).append(": ").toString(), 3);
                // The buffer is reused for each key, so it is emptied after every prefix.
                buffer.setLength(0);
                writeStyled(label, 0);
                writeBreak();
            }
        }
        writeBreak();
        writeSeparator();
        // The second pass lists "#" followed by a digit, using the bindings returned for the
        // second flag.
        for (int key = 48; key < 58; key++) {
            String label;
            if ((label = Browser.keyLabel(browser.keyAction(key, true))) != null && label.length() != 0) {
                writeStyled(buffer.append("#").append((char) key).append(": ").toString(), 3);
                buffer.setLength(0);
                writeStyled(label, 0);
                writeBreak();
            }
        }
        // Cleared only once both key passes have been written.
        browser.keysChanged = false;
        writeBreak();
        writeSeparator();
        writeStyled("#, #: ", 3);
        writeStyled(Globals.text(33), 0);
        writeBreak();
        writeStyled("*, *: ", 3);
        writeStyled(Globals.text(61), 0);
        writeBreak();
        writeStyled("*, #: ", 3);
        writeStyled(Globals.text(154), 0);
        writeBreak();
        writeStyled("#, *: ", 3);
        writeStyled(Globals.text(153), 0);
        writeBreak();
        writeStyled("#, <-o->: ", 3);
        writeStyled(Globals.text(386), 0);
        return finish();
    }

    private Document buildInfoPage() throws IOException {
        leftKey = Browser.okKey;
        rightKey = Browser.backKey;
        writeHeader(Globals.text(63), null);
        writeInfo();
        return finish();
    }

    private Document buildStartPage() throws Exception {
        writeHeader(Globals.appName, "goto:///");
        startPage = true;
        writeSection(Globals.text(572), new StringBuffer().append(Globals.sectionPrefix).append("0").toString());
        writeTag(40);
        writeInput(3, "q", "");
        writeTag(102);
        writeTag(86);
        short lineHeight = Globals.fontHeight(Browser.font, compact);
        // The logo is resolved once and cached in logos[0]. Later start pages reuse it and skip
        // the engine index check below.
        if (Globals.logos[0] == null) {
            Image logo = null;
            if (Globals.logoId != -1) {
                int logoId = Globals.logoId;
                if (lineHeight > 16) {
                    logoId = Globals.largeLogoId;
                }
                // When the logo fails to load, both ids are set to -1 so later builds skip loading
                // and fall back to icon 18. logoChanged flags the new logo setting.
                if ((logo = Globals.loadImage(logoId)) == null) {
                    Globals.largeLogoId = -1;
                    Globals.logoId = -1;
                    Globals.logoName = "yahoo-m";
                    Globals.logoChanged = true;
                }
            }
            if (logo == null) {
                logo = Globals.icons[18];
            }
            Globals.logos[0] = logo;
            // An engine index past the end of the list, e.g. 3 with three engines, falls back to
            // 0.
            if (Globals.searchEngines == null || Globals.searchEngine >= Globals.searchEngines.size()) {
                Globals.searchEngine = 0;
            }
        }
        // Engine -1 makes the first form carry no hidden "q" field (see writeSearchForm).
        writeSearchForm(-1, false);
        writeTag(86);
        writeSearchForm(Globals.searchEngine, true);
        writeTag(118);
        writeTag(41);
        writeSection(Globals.text(65), new StringBuffer().append(Globals.sectionPrefix).append("1").toString());
        writeTag(40);
        writeLinkItem(Globals.appName, Globals.homeUrl, null, ' ', false, 19);
        writeBreak();
        writeLinkItem(new StringBuffer().append(Globals.appName).append(Globals.appSuffix).toString(), Globals.settingString(Globals.config, 72, 30, true), null, ' ', false, 20);
        writeBookmarks(true);
        if (Globals.history != null) {
            int size = Globals.history.size();
            // At most three entries are shown. With 10 entries, indices 9, 8 and 7 are listed.
            int count = Globals.min(3, size);
            if (size > 0) {
                writeTag(118);
                writeTag(118);
                writeTag(118);
                writeSection(new StringBuffer().append(Globals.text(17)).append("...").toString(), Globals.actionUrl(87));
                // the most recent entries come first
                for (int index = size - 1; index >= size - count; index--) {
                    writeEntry(null, (Object[]) Globals.history.elementAt(index), true, false, -1, ' ', true);
                    writeBreak();
                }
                writeBreak();
            }
        }
        return finish();
    }

    /**
     * Writes the bookmarks. With {@code pinnedOnly} set, the preset entries
     * come first and only pinned bookmarks follow, numbered 1 to 9.
     */
    private void writeBookmarks(boolean pinnedOnly) throws Exception {
        // Loading is retried when either list is missing. Only a still-missing preset list ends
        // the method here.
        if (Globals.bookmarks == null || Globals.presetBookmarks == null) {
            Globals.loadBookmarks();
        }
        if (Globals.presetBookmarks == null) {
            return;
        }
        if (pinnedOnly) {
            if (!Globals.presetBookmarks.isEmpty()) {
                writeSeparator();
                for (int index = 0; index < Globals.presetBookmarks.size(); index++) {
                    Object[] entry;
                    if ((entry = (Object[]) Globals.presetBookmarks.elementAt(index)) != null && entry[1] != null
                            && !entry[1].equals(Globals.settingString(Globals.config, 10, 1, true))) {
                        writeEntry(null, entry, false, true, -1, ' ', false);
                    }
                    // A break is written for every preset entry, including the one skipped because
                    // it matches setting 10.
                    writeBreak();
                }
            }
            // Pairs with the tag 40 that buildStartPage writes after its section heading. It is
            // written only in pinned mode.
            writeTag(41);
        }
        if (Globals.bookmarks.items == null) {
            return;
        }
        if (pinnedOnly) {
            writeSection(new StringBuffer().append(Globals.text(7)).append("...").toString(), Globals.actionUrl(98));
        }
        writeBreak();
        int shortcut = 0;
        int size = Globals.bookmarks.items.size();
        for (int index = 0; index < size; index++) {
            Object[] entry;
            boolean pinned = (Globals.entryFlags(entry = (Object[]) Globals.bookmarks.items.elementAt(index)) & 1) != 0;
            // In the full list every entry is written. In pinned mode only entries with flag bit 1
            // are written, and they are passed index -1.
            if (!pinnedOnly || pinnedOnly && pinned) {
                // 49 + shortcut gives the keys '1' to '9'. Only pinned entries advance the count,
                // so a tenth pinned entry and any later ones get a blank key.
                writeEntry(Globals.bookmarks, entry, false, pinnedOnly, pinnedOnly ? -1 : index, pinned && shortcut < 9 ? (char) (49 + shortcut) : ' ', false);
                if (pinned) {
                    shortcut++;
                }
                writeBreak();
            }
        }
    }

    private void writeQuickLinks() throws IOException {
        if (Globals.quickLinks == null) {
            Globals.loadQuickLinks();
        }
        if (Globals.quickLinks == null) {
            return;
        }
        int size = Globals.quickLinks.items.size();
        for (int index = 0; index < size; index++) {
            Object[] entry = (Object[]) Globals.quickLinks.items.elementAt(index);
            writeEntry(Globals.quickLinks, entry, false, false, index, ' ', false);
            writeBreak();
        }
    }

    /** Writes one menu line; some actions get a checked or an arrow mark. */
    private void writeMenuItem(int action, int labelId, boolean plain) throws IOException {
        // Icon tags are offset by 128.
        writeTag(Browser.iconFor(labelId) + 128);
        if (!plain) {
            // Action 65 links to the current URL instead of an action URL.
            String url = action != 65 ? Globals.actionUrl(action) : Globals.currentUrl;
            writeTag(76);
            writeString(url);
        }
        writeStyled(Globals.text(labelId), plain ? 5 : 2);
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
                if (Globals.smallScreen) {
                    writeCheckMark();
                }
                break;
            case 24889:
                writeIcon(7, 12, 12, 32, 32666);
                break;
            case 30568:
                if (browser.rotated) {
                    writeCheckMark();
                }
                break;
            case 30576:
                if (Browser.vibrate) {
                    writeCheckMark();
                }
                break;
            // These five display-mode entries check modes 0, 1, 2, 3 and 6 in turn.
            case 53253:
                if (Globals.displayMode == 0) {
                    writeCheckMark();
                }
                break;
            case 53254:
                if (Globals.displayMode == 1) {
                    writeCheckMark();
                }
                break;
            case 53255:
                if (Globals.displayMode == 2) {
                    writeCheckMark();
                }
                break;
            case 53256:
                if (Globals.displayMode == 3) {
                    writeCheckMark();
                }
                break;
            case 53257:
                if (Globals.displayMode == 6) {
                    writeCheckMark();
                }
                break;
            case 53258:
                if (Globals.nightMode) {
                    writeCheckMark();
                }
                break;
            case 61490:
                if (Globals.autoLoad) {
                    writeCheckMark();
                }
                break;
            default:
                break;
        }
        // Tag 69 is written only when tag 76 opened a link above, keeping the two paired.
        if (!plain) {
            writeTag(69);
        }
        writeBreak();
    }

    private void writeCheckMark() throws IOException {
        writeIcon(23, 5, 5, 132, 32666);
        writeIcon(24, 5, 5, 136, 32666);
    }

    private void writeFileManagerItem() throws IOException {
        if (FileManager.current != null) {
            writeMenuItem(24889, 112, false);
            writeSeparator();
        }
    }

    private void setupMenuPage() throws IOException {
        begin(-1);
        scrollMode = 2;
        scrollable = true;
        compact = true;
        centered = true;
        textColor = Globals.colors[7];
        linkColor = Globals.colors[9];
        layoutMode = 2;
        wrapDisabled = true;
        menuPage = true;
        setBackground(15132390);
    }

    private void writeSearchForm(int engine, boolean framed) throws IOException {
        writeTag(70);
        writeString(new StringBuffer().append("search:///").append(engine).toString());
        writeTag(0);
        writeString("");
        if (framed) {
            writeTag(62);
        }
        writeInput(4, "q", "");
        if (engine != -1) {
            writeTag(37);
            writeString("q");
            writeString("");
        }
        writeTag(102);
    }

    private Document buildSearchEngines() throws IOException {
        // With keepKeys set, the soft keys, colors and layout already on the page are kept.
        if (!keepKeys) {
            searchEngine = (byte) Globals.searchEngine;
            leftKey = Globals.searchKey;
            rightKey = Browser.backKey;
            scrollable = true;
            menuPage = true;
            textColor = Globals.colors[10];
            linkColor = Globals.colors[12];
            layoutMode = 4;
        }
        writeHeader(Globals.text(45), null);
        for (int index = 0; index < Globals.searchEngines.size(); index++) {
            writeIconLink(new StringBuffer().append("setsrh:///").append(index).toString(), (String) Globals.searchEngineField(index, 1), -1,
                    (byte[]) Globals.searchEngineField(index, 2), -1, true, 0, false);
        }
        writeBreak();
        writeTag(86);
        writeLink("se:", Globals.text(124));
        return finish();
    }

    private void writeLinkItem(String title, String url, byte[] icon, char accessKey, boolean markVisited, int iconIndex) throws IOException {
        // A missing URL writes nothing, not even the indent.
        if (url == null) {
            return;
        }
        writeIndent(1);
        // File URLs show the file manager's icon for the file, then tag 122 with -9 followed by
        // image 17.
        if (url.startsWith("file:///")) {
            writeImage(String.valueOf(FileManager.iconIndex(url, false)), (byte[]) null, true);
            writeTag(122);
            writeShort((short) -9);
            writeImage(String.valueOf(17), (byte[]) null, true);
            writeIndent(3);
        } else {
            // With no icon index, the URL serves as the image key together with the given icon
            // bytes.
            writeImage(iconIndex == -1 ? url : String.valueOf(iconIndex), icon, iconIndex != -1);
        }
        writeIndent(5);
        // style 8 marks a link that is already open
        int style = 7;
        if (markVisited && browser.findVisited(tab, url, null, false) != null) {
            style = 8;
        }
        // The access key is stored offset by 192. The default ' ' becomes 224, and '1' becomes
        // 241.
        writeTag(accessKey + 192);
        String text = Globals.displayText(title != null && title.length() != 0 ? title : url);
        if (!markVisited || markVisited && !Globals.fullTitles) {
            // Text is cut to the page width minus 28, e.g. 240 gives 212. Only visited-marked
            // links with full titles enabled are left whole.
            text = Globals.truncate(styles[style + styleOffset].font, text, pageWidth - 28, false, true);
        }
        writeLinkText(url, text, style);
    }

    private void writeIconLink(String url, String text, int iconIndex, byte[] icon, int prefixIcon, boolean customIcon, int style, boolean iconOnly) throws IOException {
        writeTag(76);
        writeString(url);
        if (prefixIcon != -1) {
            writeImage(String.valueOf(prefixIcon), (byte[]) null, true);
            writeIndent(2);
        } else {
            writeIndent(1);
        }
        if (iconOnly) {
            if (iconIndex != -1) {
                writeImage(String.valueOf(iconIndex), (byte[]) null, true);
                writeIndent(5);
            }
        } else {
            if (url.startsWith("file:///")) {
                writeImage(String.valueOf(FileManager.iconIndex(url, false)), (byte[]) null, true);
                writeTag(122);
                writeShort((short) -9);
                writeImage(String.valueOf(17), (byte[]) null, true);
            } else {
                writeImage(iconIndex == -1 ? url : String.valueOf(iconIndex), icon, !customIcon);
            }
            writeIndent(5);
        }
        writeLabel(text, style);
        writeTag(69);
        writeBreak();
    }

    private Document buildHistory() throws IOException {
        if (!keepKeys) {
            leftKey = Globals.openKey;
            rightKey = Browser.backKey;
            menuPage = true;
        }
        if (!Globals.keepScroll) {
            scrollMode = 2;
        }
        writePageHeader(17, 87);
        // Nothing is listed without a tab. Entries run from newest to oldest.
        if (tab != null && Globals.history != null) {
            for (int index = Globals.history.size() - 1; index >= 0; index--) {
                writeEntry(null, (Object[]) Globals.history.elementAt(index), true, false, -1, ' ', true);
                writeBreak();
            }
        }
        return finish();
    }

    /** Lists the stored files, one page at a time when paging is on. */
    private Document buildFileList() throws IOException {
        leftKey = Globals.openKey;
        rightKey = Browser.backKey;
        menuPage = true;
        Vector files;
        int size;
        if ((files = browser.downloads.files) != null && (size = files.size()) > 0) {
            // An offset beyond the list, e.g. after files were removed, restarts paging at the
            // first file.
            if (browser.downloads.offset > size) {
                browser.downloads.offset = 0;
            }
            // The argument grows by 2048 per file shown. A page size of 10 gives 10 << 11 = 20480.
            begin((Globals.paged ? Globals.pageSize : size) << 11);
            int first = Globals.paged ? browser.downloads.offset : 0;
            // With offset 20, page size 10 and 25 files, entries 20 to 24 are listed and the title
            // reads "[21/25]".
            int end = Globals.min(Globals.paged ? browser.downloads.offset + Globals.pageSize : size, size);
            writeTitle(new StringBuffer(Globals.text(578)).append(" [").append(first + 1).append("/").append(end).append("]").toString());
            // ">>" appears only when files remain after this page. "<<" below appears only when
            // the offset is past the start.
            if (Globals.paged && browser.downloads.offset + Globals.pageSize < size) {
                writeLink(Globals.actionUrl(53270), ">>");
                writeSeparator();
            }
            Object[] entry;
            // Listing stops early at the first null entry.
            for (int index = first; index < end && (entry = (Object[]) files.elementAt(index)) != null; index++) {
                writeTag(76);
                writeString(new StringBuffer().append("file:///").append(Storage.root).append(entry[0]).toString());
                writeStyled(new StringBuffer().append(index + 1).append(".").toString(), 0);
                writeStyled(String.valueOf(entry[0]), 0);
                writeTag(69);
                writeBreak();
                writeTag(76);
                writeString(Globals.formatUrl((String) entry[1], false));
                writeStyled(Globals.formatUrl((String) entry[1], false), 7);
                writeTag(69);
                writeSeparator();
            }
            if (Globals.paged && browser.downloads.offset > 0) {
                writeLink(Globals.actionUrl(53271), "<<");
            }
        } else {
            begin(0);
        }
        return finish();
    }

    /** Builds the confirmation dialog chosen by {@link #dialogType}. */
    private Document buildDialog() throws IOException {
        scrollMode = 2;
        leftKey = Globals.yesKey;
        rightKey = Globals.noKey;
        begin(0);
        String data;
        // A submitted type 5 dialog builds no page. It only records whether the "r" checkbox was
        // set, then returns null.
        if ((data = pendingInput()) != null && dialogType == 5) {
            Globals.confirmed = isFieldSet(data, "r");
            return null;
        }
        // two-part messages hold their parts separated by a '\0'
        if (dialogType == 1) {
            writeTitle(Globals.text(344));
            writeSection(new StringBuffer().append(Globals.text(15)).append(' ').append(Globals.text(345)).toString(), null);
        } else if (dialogType != 2 && dialogType != 3) {
            if (dialogType == 4) {
                writeTitle(Globals.text(59));
                writeSection(Globals.text(369), null);
                // The data must contain a '\0'. Without one, indexOf returns -1 and substring(0,
                // -1) throws.
                writeStyled(data.substring(0, data.indexOf(0)), 1);
                writeBreak();
                writeStyled(data.substring(data.indexOf(0) + 1), 8);
            } else if (dialogType == 5) {
                writeTitle(Globals.text(59));
                writeSection(Globals.text(60), null);
                writeStyled("r", 67, false);
            } else if (dialogType != 6 && dialogType != 10) {
                if (dialogType == 7) {
                    writeTitle(Globals.text(344));
                    writeSection(new StringBuffer().append(Globals.text(15)).append("? ").toString(), null);
                    writeStyled(data, 1);
                } else if (dialogType == 8) {
                    writeTitle(Globals.text(344));
                    writeSection(Globals.text(533), null);
                } else if (dialogType == 9) {
                    writeTitle(Globals.text(344));
                    writeSection(Globals.text(537), null);
                } else if (dialogType == 11 || dialogType == 12) {
                    writeTitle(Globals.text(344));
                    writeSection(new StringBuffer().append(Globals.text(15)).append("? ").toString(), null);
                }
            } else {
                writeTitle(Globals.text(28));
                writeSection(Globals.text(28), null);
                writeStyled(data.substring(0, data.indexOf(0)), 1);
                writeBreak();
                writeStyled(data.substring(data.indexOf(0) + 1), 8);
            }
        } else {
            // Types 2 and 3 write both parts in style 1 with no break between them.
            writeTitle(Globals.text(344));
            writeSection(new StringBuffer().append(Globals.text(15)).append("? ").toString(), null);
            writeStyled(data.substring(0, data.indexOf(0)), 1);
            writeStyled(data.substring(data.indexOf(0) + 1), 1);
        }
        return finish();
    }

    /**
     * Builds the form that adds or edits an entry of a bookmark or quick link
     * list; once the form has been submitted, stores the entry instead.
     */
    private Document buildEntryEditor(ItemList list, Object[] entry, int index) throws IOException {
        // The list's filter and search state are reset whenever the editor opens or submits.
        list.dirty = false;
        list.filter = "";
        list.searching = false;
        boolean isBookmark;
        if (isBookmark = list == Globals.bookmarks) {
            editingBookmark = true;
        } else if (list == Globals.quickLinks) {
            editingQuickLink = true;
        }
        scrollMode = 2;
        leftKey = Globals.saveKey;
        rightKey = Globals.cancelKey;
        String data;
        if ((data = pendingInput()) != null) {
            String position = getField(data, "i");
            String title = getField(data, "t");
            String url = getField(data, "u");
            boolean favorite = isFieldSet(data, "f");
            if (url != null && url.length() != 0) {
                String value = Globals.cleanText(url, isBookmark, false);
                if (isBookmark) {
                    value = Globals.normalizeUrl(value);
                }
                String label;
                if (title != null && title.length() != 0) {
                    label = Globals.cleanText(title, true, false);
                } else {
                    // without a title, the quoted start of the value is used
                    int length = Globals.min(32, value.length());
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
                newEntry[2] = isBookmark ? Globals.pendingIcon : null;
                newEntry[3] = new Byte((byte) (isBookmark && favorite ? 1 : 0));
                newEntry[4] = list.group;
                // The icon set aside in pendingIcon when the form was built (see the end of this
                // method) is moved into the saved entry here and then cleared, so it cannot attach
                // to a later entry.
                Globals.pendingIcon = null;
                if (position != null) {
                    // The "i" field is written only when an existing entry was edited (index !=
                    // -1), so its presence means replace in place; without it the entry is
                    // appended.
                    list.set(list.items, newEntry, Integer.parseInt(position), true);
                } else {
                    list.items.addElement(newEntry);
                }
            } else {
                // With an empty URL nothing is stored, but the list is still saved below.
                browser.closeTab(false, tab);
                browser.showNotice("notice", Globals.text(92), "info", 2500);
            }
            if (isBookmark) {
                Globals.saveBookmarks();
            } else {
                Globals.saveQuickLinks();
            }
            list.selected = -1;
            tab.refresh(false);
            return null;
        }
        String label = entry != null && entry[1] != null ? (String) entry[1] : "";
        String url;
        if (isBookmark) {
            url = entry != null && entry[0] != null ? Globals.formatUrl((String) entry[0], false) : "www.";
        } else {
            url = entry != null ? Globals.entryValue((String) entry[0]) : "";
        }
        byte[] icon = isBookmark && entry != null && entry[2] != null ? (byte[]) entry[2] : null;
        // The favorite box starts checked only when editing an existing entry whose flag is set.
        boolean favorite = isBookmark && entry != null && entry[3] != null && index != -1 ? Globals.entryFlag(entry, 1) : false;
        if (isBookmark) {
            writePageHeader(93, 101);
        } else {
            writePageHeader(414, 53266);
        }
        writeSection(Globals.text(94), null);
        if (index != -1) {
            writeTag(104);
            writeString("i");
            writeString(String.valueOf(index));
        }
        writeInput(4, "t", label);
        if (!isBookmark) {
            writeSection(Globals.text(414), null);
            writeTag(120);
            writeTag(0);
        } else if (!Globals.isLockedUrl(url)) {
            writeSection(Globals.text(87), null);
            writeTag(120);
            writeTag(3);
        } else {
            writeTag(104);
        }
        writeString("u");
        writeString(url);
        // The favorite checkbox appears only for bookmarks and only outside lite mode.
        if (!Globals.liteMode && isBookmark) {
            writeBreak();
            writeTag(86);
            writeStyled(new StringBuffer().append(Globals.text(96)).append(": ").toString(), 1);
            writeTag(99);
            writeString("f");
            writeString("1");
            writeTag(favorite ? 1 : 0);
            writeTag(102);
            writeBreak();
            writeTag(86);
            writeStyled(Globals.text(25), 4);
            writeBreak();
            writeTag(86);
        }
        Globals.pendingIcon = icon;
        return finish();
    }
}
