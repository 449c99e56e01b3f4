import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Font;

public final class Page extends OutputStream
                       implements Runnable
{
    public ByteArrayOutputStream buffer;
    public String text = "";
    public int cursor;
    public int bytesIn;
    public int bytesOut;
    public boolean closed = false;
    public boolean ready = false;
    public boolean callPending = false;
    public boolean paused = false;
    public boolean canDraw;
    public boolean alternateMode;
    public boolean secure;
    public boolean fast;
    public static boolean debugMode;
    public boolean autoBreak;
    public static boolean debugMode2 = false;
    private BrowserScreen owner;
    public BrowserView page;
    private StreamConnection streamConnection;
    private static HttpConnection cachedConnection = null;
    private static DataInputStream cachedInput = null;
    private DataOutputStream dataOut;
    public int cursorIndex;
    public int depth;
    public int[] fontFlags;
    public int[] offsets;
    public int pageIndex;
    private FontStyle currentElement;
    private boolean closing;
    public String[] labels;
    public short[] codes;
    public int[] ids;
    public int[] values;
    public short[] attrs;
    public short[] attrWidths;
    public GameState[] states;
    public Object[] items;
    private String fontName;
    private int errorLine;
    public int anchor;
    public int imageIndex;
    public boolean partial;
    public String focusName;
    public boolean chunked;
    public int firstItem;
    public int footerHeight;
    public int columnCount;
    public boolean dirty;
    public boolean autoSave;
    public boolean hasEntries;
    public boolean animating;
    public boolean enabled;
    public boolean failed;
    public SoftKey leftCommand;
    public SoftKey rightCommand;
    public boolean compact;
    public boolean enabled2;
    private int maxWidth;
    private int lineSpacing;
    private int offset;
    public int phase;
    private boolean dataIncomplete;
    private String attributes;
    private boolean busy2 = false;
    public boolean started;
    public static boolean sharedMode;
    public static boolean busy;
    public boolean loaded;
    public String currentLabel;
    public static int editIndex;
    public static String pendingName;
    public int retryDelay = -1;

    /**
     * Shows the stored message if one exists; otherwise it shows the sender line followed by the
     * body.
     */
    private RecordReader buildSmsPage() throws IOException {
        this.enabled2 = true;
        this.leftCommand = App.smsLeftKey;
        this.rightCommand = App.smsRightKey;
        this.writeOptionGroup("SMS", null);
        this.writeLink(App.text(383) + '?', null);
        if (owner.smsMessage == null) {
            this.writeStringField(owner.smsSender + ":", 0);
            this.writeStringField(owner.smsBody, 0);
        } else {
            this.writeStringField(owner.smsMessage, 0);
        }
        return this.toResponse();
    }

    private void writeLabeledOption(int number, int number2) throws IOException {
        this.writeOptionGroup(App.text(number), App.ref(number2));
    }

    /**
     * Every form starts with the request header. The extra record is written only when a second
     * value is given.
     */
    private void writeOptionGroup(String string, String string2) throws IOException {
        this.writeRequestHeader(0);
        this.writeStringRecord(App.nonNull(string));
        if (string2 != null) {
            this.writeByte(70);
            this.writeUtf(string2);
            this.writeByte(0);
            this.writeUtf("");
        }
    }

    /**
     * Field layout: name, the value "1", the checked flag, then the label and an end marker.
     * writeNumberField follows the same layout with a typed entry as its label.
     */
    private void writeCheckbox(String string, int number, boolean bl) throws IOException {
        this.writeByte(99);
        this.writeUtf(string);
        this.writeUtf("1");
        this.writeByte(bl ? 1 : 0);
        this.writeStringField(App.text(number), 0);
        this.writeEnd();
    }

    private void writeNumberField(String string, int number, int number2, boolean bl) throws IOException {
        this.writeByte(99);
        this.writeUtf(string);
        this.writeUtf("1");
        this.writeByte(bl ? 1 : 0);
        this.writeTypedEntry(App.ref(number), App.text(number2), 8);
        this.writeEnd();
    }

    private void writeTextField(String string, String string2, int number, boolean bl) throws IOException {
        this.writeInputField(string, string2, App.text(number), bl);
    }

    /**
     * Same layout as the checkbox, but the value is given by the caller, so several fields with
     * one name can stand for choices.
     */
    private void writeInputField(String string, String string2, String string3, boolean bl) throws IOException {
        this.writeByte(114);
        this.writeUtf(string);
        this.writeUtf(string2);
        this.writeByte(bl ? 1 : 0);
        this.writeStringField(string3, 0);
        this.writeEnd();
    }

    private void writeSpacer() throws IOException {
        this.writeByte(82);
        this.dataOut.writeShort(App.packColor(11184810));
    }

    /**
     * Writes n leading separators, three shaded bands and then n2 trailing separators; the flag
     * only changes the first two shades.
     */
    private void writeColorBar(boolean bl, int n, int n2) throws IOException {
        int n3 = 0;
        while (n3 < n) {
            this.writeByte(118);
            ++n3;
        }
        if (bl) {
            this.writeEnd();
            this.writeNumericRef(14606046);
            this.writeByte(118);
            this.writeEnd();
            this.writeNumericRef(9737364);
            this.writeByte(118);
            this.writeEnd();
            this.writeNumericRef(15658734);
            this.writeByte(118);
        } else {
            this.writeEnd();
            this.writeNumericRef(11842740);
            this.writeByte(118);
            this.writeEnd();
            this.writeNumericRef(14606046);
            this.writeByte(118);
            this.writeEnd();
            this.writeNumericRef(15658734);
            this.writeByte(118);
        }
        this.writeNumericRef(16777215);
        n3 = 0;
        while (n3 < n2) {
            this.writeByte(118);
            ++n3;
        }
    }

    /**
     * With a target, the label is written between the target and a closing byte; without one, it
     * is written with style 1. Both forms end with the same bar.
     */
    private void writeLink(String string, String string2) throws IOException {
        this.writeByte(86);
        this.writeEnd();
        if (string2 != null) {
            this.writeByte(160);
            this.writeByte(76);
            this.writeUtf(string2);
            this.writeStringField(string, 8);
            this.writeByte(69);
        } else {
            this.writeStringField(string, 1);
        }
        this.writeColorBar(false, 0, 2);
    }

    // "Z" seçim listesinin yarım saatlik dilimlerini güncel saate göre yeniden doldurur.
    public final void fillTimeSlots() {
        if (this.states == null || this.states.length == 0) {
            return;
        }
        Calendar calendar = App.calendar(false, false);
        Calendar calendar2 = App.calendar(true, false);
        for (int i = 0; i < this.states.length; ++i) {
            // Only a "Z" list that already holds all 48 entries is refilled, because the loop
            // writes indices 0 to 47 in place.
            if (this.states[i] == null || this.states[i].name == null || !this.states[i].name.equals("Z") || this.states[i].filledCount != 48 || this.owner == null) continue;
            GameState state = this.states[i];
            String string = App.timeLabel(-1, false, true, null);
            int minute = App.calendar(false, false).get(12);
            int n2 = 0;
            // The entries come in pairs for hours 0 to 23, two entries per hour. Which calendar
            // fills the even index and which fills the odd one swaps with the current half hour,
            // so each index keeps meaning the same half hour that the settings form applies.
            while (n2 < 48) {
                String string2;
                state.keys[0][n2] = string2 = App.timeLabel(n2 >> 1, false, false, minute < 30 ? calendar : calendar2);
                state.values[0][n2] = String.valueOf(n2);
                state.selected[0][n2] = string2.equals(string);
                state.keys[0][n2 + 1] = string2 = App.timeLabel(n2 >> 1, false, false, minute < 30 ? calendar2 : calendar);
                state.values[0][n2 + 1] = String.valueOf(n2 + 1);
                state.selected[0][n2 + 1] = string2.equals(string);
                n2 += 2;
            }
            // The cached text is cleared once the labels have changed; the loop then stops after
            // the first matching list.
            state.cachedText = null;
            break;
        }
    }

    // Değersiz anahtar için "", anahtar yoksa null döner.
    public static String getQueryParam(String string, String string2) {
        if (string != null && string2 != null) {
            int n;
            string = '&' + string + '&';
            if (string.indexOf('&' + string2 + '&') != -1) {
                return "";
            }
            if ((n = string.indexOf('&' + string2 + '=')) != -1) {
                // Skips the leading '&', the key and the '=' to land on the first character of the
                // value.
                n += string2.length() + 2;
                return string.substring(n, string.indexOf(38, n));
            }
        }
        return null;
    }

    private static boolean hasQueryParam(String string, String string2) {
        return getQueryParam(string, string2) != null;
    }

    private RecordReader buildStartPage() throws IOException {
        this.chunked = true;
        this.firstItem = App.metrics[10];
        this.footerHeight = App.metrics[12];
        this.leftCommand = BrowserScreen.primaryKey;
        this.rightCommand = BrowserScreen.secondaryKey;
        this.writeOptionGroup(App.text(494), null);
        this.lineSpacing = 4;
        this.hasEntries = true;
        this.writeKeyValue(App.ref(43690), App.text(185));
        this.writeEnd();
        this.writeKeyValue(App.ref(43691), App.text(186));
        return this.toResponse();
    }

    private RecordReader buildNetworkPage() throws IOException {
        this.phase = 2;
        this.leftCommand = App.settingsLeftKey;
        this.rightCommand = App.settingsRightKey;
        this.hasEntries = true;
        String string;
        // A suffix means the form was submitted: settings are applied and no page is returned.
        // Without a suffix the form itself is built.
        if ((string = this.getSuffix()) != null) {
            this.page.fitWidth = App.fitWidth = hasQueryParam(string, "I");
            App.showImages = hasQueryParam(string, "M");
            boolean changed = false;
            boolean bl;
            if ((bl = hasQueryParam(string, "B")) != App.boldFont) {
                App.boldFont = bl;
                changed = true;
            }
            String string2;
            if ((string2 = getQueryParam(string, "F")) != null) {
                int n = Integer.parseInt(string2);
                // Only 0, 8 and 16 are accepted, matching the MIDP medium, small and large font
                // sizes; any other number falls back to 8.
                int n2 = n == 0 || n == 8 || n == 16 ? n : 8;
                if (App.fontSize != n2) {
                    changed = true;
                    App.fontSize = n2;
                }
            }
            App.showTitle = hasQueryParam(string, "h");
            App.compactMode = hasQueryParam(string, "c");
            String string3;
            if ((string3 = getQueryParam(string, "Z")) != null) {
                try {
                    int slot = Integer.parseInt(string3);
                    int hour = App.calendar(false, false).get(11);
                    int minute = App.calendar(false, false).get(12);
                    // The slot index halved gives the hour, and the offsets are kept relative to
                    // the current clock. For example, at 13:40 slot 29 gives hourOffset 1 and
                    // minuteOffset 0, while slot 28 gives minuteOffset 30 and hourOffset 0.
                    App.hourOffset = (slot >> 1) - hour;
                    if (slot % 2 == 0 && minute < 30 || slot % 2 == 1 && minute >= 30) {
                        App.minuteOffset = 0;
                    } else {
                        App.minuteOffset = 30;
                        if (minute >= 30) {
                            App.hourOffset--;
                        }
                    }
                }
                catch (NumberFormatException e) {}
            }
            // While the form is shown, busy is true; it is cleared here before the layout is
            // refreshed in both modes.
            busy = false;
            this.owner.refreshLayout(false);
            this.owner.refreshLayout(true);
            App.highlightLinks = hasQueryParam(string, "H");
            App.smoothScroll = hasQueryParam(string, "S");
            App.updateStyle();
            App.statusBar = hasQueryParam(string, "s");
            App.password = App.nonNull(App.password);
            App.askPassword = hasQueryParam(string, "1");
            App.protectSettings = hasQueryParam(string, "2");
            String string4 = App.nonNull(getQueryParam(string, "3"));
            // The password is replaced only in two cases: the old one is set, field "4" repeats it
            // and field "3" differs, or no password is set and a non-empty one is given. An empty
            // old password and an empty new one leave it unchanged.
            if (App.password.length() > 0 && App.password.equals(getQueryParam(string, "4")) && !App.password.equals(string4) || App.password.length() == 0 && string4.length() > 0) {
                App.password = string4;
                this.owner.showNotice(null, App.text(585), null, 2500);
            }
            this.owner.applySettings(false);
            App.saveSettings();
            this.owner.refresh();
            // A font or size change invalidates the laid-out pages, so the first cached page is
            // dropped and the home page is reloaded, either right away or through a task delayed
            // by 500 ms.
            if (changed) {
                this.page.document.leftCommand = BrowserScreen.primaryKey;
                this.page.document.rightCommand = BrowserScreen.primaryKey;
                this.owner.resetPage();
                this.page.scrollPos = 0;
                this.page.focusPos = 0;
                App.pageCache[0] = null;
                this.owner.reinit();
                this.owner.resetLayout();
                this.owner.relayout();
                if (App.deferredReload) {
                    App.reloading = true;
                    this.owner.repaint();
                    this.owner.view.needsRedraw = true;
                    DelayedTask task = new DelayedTask(6);
                    this.owner.timer.schedule(task, 500L);
                } else {
                    this.owner.open(App.homePage);
                }
            } else {
                // Without a font change the settings apply in place and the browser just steps
                // back.
                this.page.goBack(false);
            }
            return null;
        }
        busy = true;
        this.owner.refreshLayout(false);
        this.owner.refreshLayout(true);
        this.writeLabeledOption(9, 290);
        this.writeLink(App.text(125), null);
        this.writeByte(86);
        this.writeKeyValue(App.ref(17235), App.text(122) + "...");
        this.writeEnd();
        this.writeByte(86);
        // The box shows as checked if either the page or the global fit-width flag is set.
        this.writeCheckbox("I", 14, this.page.fitWidth || App.fitWidth);
        this.writeByte(86);
        this.writeCheckbox("H", 88, App.highlightLinks);
        this.writeStringField(App.text(89), 4);
        this.writeByte(86);
        this.writeCheckbox("M", 13, App.showImages);
        if (!App.boldUnsupported) {
            this.writeByte(86);
            this.writeCheckbox("B", 117, App.boldFont);
        }
        int baseSizes = 268437508;
        // Her bayt bir yazı tipi boyutu; 255 olanlar atlanır.
        int sizes = 0x10000804 | 0xff;
        if (Font.getFont(0, 0, 0).getHeight() == Font.getFont(0, 0, 8).getHeight()) {
            sizes |= 0xffff0000;
        }
        // The selector is written only when the small and medium fonts differ in height; otherwise
        // the whole font-size block is left out.
        if (sizes != -63233) {
            this.writeByte(86);
            this.writeStringField(App.text(127) + ": ", 0);
            this.writeEnd();
            this.writeByte(62);
            this.writeByte(115);
            this.writeUtf("F");
            this.writeByte(0);
            this.writeShort((short)4);
            int n4 = 0;
            while (n4 < 4) {
                // The low byte is read before each shift, so the four passes take the bytes in
                // order from least to most significant.
                int n5 = sizes & 255;
                sizes >>= 8;
                if (n5 != 255) {
                    this.writeByte(111);
                    this.writeUtf(App.text(117 + n4));
                    this.writeUtf(String.valueOf(n5));
                    this.writeByte(App.fontSize != n5 ? 0 : 1);
                }
                ++n4;
            }
            this.writeEnd();
        }
        this.writeByte(86);
        this.writeCheckbox("S", 105, App.smoothScroll);
        if (!App.statusBarFixed) {
            this.writeByte(86);
            this.writeCheckbox("s", 121, App.statusBar);
        }
        this.writeLink(App.text(126), null);
        this.writeByte(86);
        this.writeCheckbox("h", 26, App.showTitle);
        this.writeCheckbox("c", 422, App.compactMode);
        this.writeByte(86);
        this.writeStringField(App.text(90) + " ", 0);
        // 48 yarım saatlik dilim
        this.writeByte(62);
        this.writeByte(115);
        this.writeUtf("Z");
        this.writeByte(0);
        // The count written here must equal the options that follow: 24 hours times two half-hour
        // entries gives 48.
        this.writeShort((short)48);
        String current = App.timeLabel(-1, false, true, null);
        int minute = App.calendar(false, false).get(12);
        Calendar calendar = App.calendar(false, false);
        Calendar calendar2 = App.calendar(true, false);
        int n6 = 0;
        while (n6 < 48) {
            String string5 = App.timeLabel(n6 >> 1, false, false, minute < 30 ? calendar : calendar2);
            this.writeByte(111);
            this.writeUtf(string5);
            this.writeUtf(String.valueOf(n6));
            this.writeByte(string5.equals(current) ? 1 : 0);
            String string6 = App.timeLabel(n6 >> 1, false, false, minute < 30 ? calendar2 : calendar);
            this.writeByte(111);
            this.writeUtf(string6);
            this.writeUtf(String.valueOf(n6 + 1));
            this.writeByte(string6.equals(current) ? 1 : 0);
            n6 += 2;
        }
        this.writeByte(86);
        this.writeEnd();
        // The label style depends on whether a password is already set.
        this.writeStringField(App.text(581), App.nonNull(App.password).length() > 0 ? 11 : 1);
        this.writeColorBar(false, 0, 2);
        this.writeNamedPair(5, "3", "");
        this.writeStringField(App.text(584) + " ", 0);
        this.writeEnd();
        this.writeNamedPair(5, "4", "");
        this.writeCheckbox("1", 582, App.askPassword);
        this.writeCheckbox("2", 583, App.protectSettings);
        return this.toResponse();
    }

    private RecordReader buildDisplayPage() throws IOException {
        this.phase = 2;
        this.leftCommand = App.settingsLeftKey;
        this.rightCommand = App.settingsRightKey;
        this.hasEntries = true;
        String string;
        if ((string = this.getSuffix()) != null) {
            DownloadSettings.prefix = App.decodeParam(getQueryParam(string, "p"), true, false);
            if (DownloadSettings.prefix == null) {
                DownloadSettings.prefix = "";
            }
            // The prefix length is taken before the '/' is appended; folder mode below needs it to
            // be over 4.
            int n2 = DownloadSettings.prefix.length();
            if (!App.endsWith(DownloadSettings.prefix, '/')) {
                DownloadSettings.prefix = DownloadSettings.prefix + '/';
            }
            DownloadSettings.maxSizeKb = App.sanitize(App.parseInt(getQueryParam(string, "r"), 100));
            int n3 = 0;
            String string3 = getQueryParam(string, "n");
            if (string3 != null) {
                int n4;
                // Shrinking the list size, or the cache size below, forces a page reset; the cache
                // is trimmed first when it shrinks.
                if ((n4 = App.parseInt(string3, 20)) < App.listSize) {
                    n3 = 1;
                }
                App.listSize = n4;
            }
            String string4;
            if ((string4 = getQueryParam(string, "h")) != null) {
                int n5;
                if ((n5 = App.parseInt(string4, 30)) < App.cacheSize) {
                    this.owner.trimCache();
                    n3 = 1;
                }
                App.cacheSize = n5;
            }
            App.autoSaveFiles = hasQueryParam(string, "s");
            boolean fileMode;
            if ((fileMode = getQueryParam(string, "y").equals("2")) != BrowserScreen.fileMode) {
                BrowserScreen.fileMode = fileMode;
                n3 = 1;
            }
            boolean folderMode;
            // Folder mode is accepted only with a non-empty prefix. Switching it cancels an active
            // download, and it forces a reset only in file mode.
            if ((folderMode = getQueryParam(string, "l").equals("2") && DownloadSettings.prefix.length() != 0 && n2 > 4) != BrowserScreen.folderMode) {
                BrowserScreen.folderMode = folderMode;
                if (this.owner.download != null && this.owner.download.active) {
                    this.owner.download.cancel();
                }
                if (BrowserScreen.fileMode) {
                    n3 = 1;
                }
            }
            App.downloadNotify = hasQueryParam(string, "f");
            debugMode2 = hasQueryParam(string, "R");
            App.multiDownload = hasQueryParam(string, "m");
            App.confirmDownloads = hasQueryParam(string, "c");
            boolean bl = hasQueryParam(string, "S");
            // Changing the storage mode drops the current directory and both cached listings,
            // since they belong to the previous storage.
            if (App.separateStorage != bl) {
                App.separateStorage = bl;
                if (!bl) {
                    App.storageType = App.defaultStorageType;
                } else {
                    App.storageType = 4;
                }
                App.currentDir = "";
                App.dirList = null;
                App.fileList = null;
            }
            App.saveDownloadSettings();
            // After a reset, file mode combined with folder mode and no download opens screen 2
            // instead of the home page. Without a reset, the same condition opens screen 3, and
            // otherwise the browser steps back.
            if (n3 != 0) {
                this.owner.resetPage();
                this.page.scrollPos = 0;
                this.page.focusPos = 0;
                if (BrowserScreen.fileMode && BrowserScreen.folderMode && this.owner.download == null) {
                    App.showScreen(2);
                } else {
                    this.owner.open(App.homePage);
                }
            } else if (BrowserScreen.fileMode && BrowserScreen.folderMode && this.owner.download == null) {
                App.showScreen(3);
            } else {
                this.page.goBack(false);
            }
            return null;
        }
        this.writeLabeledOption(147, 29518);
        this.writeStringField(App.text(360), 0);
        this.writeByte(115);
        this.writeUtf("n");
        this.writeByte(0);
        // Options are 1 to 4 and then every multiple of 5 up to 50, which is 4 + 10 = 14 entries;
        // the count must match the loop.
        this.writeShort((short)14);
        int n8 = 1;
        while (n8 < 51) {
            if (n8 < 5 || n8 % 5 == 0) {
                this.writeByte(111);
                this.writeUtf(String.valueOf(n8));
                this.writeUtf(String.valueOf(n8));
                this.writeByte(n8 == App.listSize ? 1 : 0);
            }
            ++n8;
        }
        this.writeStringField(App.text(361), 4);
        this.writeEnd();
        this.writeStringField(App.text(487), 0);
        this.writeByte(115);
        this.writeUtf("h");
        this.writeByte(0);
        // Options are 1 to 5 and then every multiple of 10 up to 100, which is 5 + 10 = 15
        // entries.
        this.writeShort((short)15);
        n8 = 1;
        while (n8 <= 100) {
            if (n8 <= 5 || n8 % 10 == 0) {
                this.writeByte(111);
                this.writeUtf(String.valueOf(n8));
                this.writeUtf(String.valueOf(n8));
                this.writeByte(n8 == App.cacheSize ? 1 : 0);
            }
            ++n8;
        }
        this.writeLink(App.text(354), null);
        // Both "y" fields share a name and differ only in value; submitting reads "2" as file
        // mode. The "l" pair below works the same way for folder mode.
        this.writeTextField("y", "1", 355, !BrowserScreen.fileMode);
        this.writeCheckbox("s", 366, App.autoSaveFiles || BrowserScreen.fileMode);
        this.writeStringField(App.text(367), 4);
        this.writeEnd();
        this.writeSpacer();
        this.writeTextField("y", "2", 356, BrowserScreen.fileMode);
        this.writeLink(App.text(446), App.iconBase + "0");
        this.writeByte(40);
        this.writeStringField(App.text(357), 0);
        this.writeEnd();
        this.writeTextField("l", "1", 358, !BrowserScreen.folderMode);
        this.writeTextField("l", "2", 359, BrowserScreen.folderMode);
        this.writeEnd();
        this.writeLink(App.text(362) + "...", App.ref(28739));
        this.writeNamedPair(3, "p", DownloadSettings.prefix);
        this.writeEnd();
        this.writeStringField(App.text(363), 0);
        this.writeNamedPair(1, "r", String.valueOf(DownloadSettings.maxSizeKb));
        this.writeByte(41);
        this.writeSpacer();
        this.writeCheckbox("f", 364, App.downloadNotify);
        this.writeEnd();
        this.writeCheckbox("R", 365, debugMode2);
        this.writeCheckbox("m", 453, App.multiDownload);
        this.writeSpacer();
        this.writeCheckbox("c", 576, App.confirmDownloads);
        return this.toResponse();
    }

    private RecordReader buildServerPage() throws IOException {
        this.phase = 2;
        this.leftCommand = App.settingsLeftKey;
        this.rightCommand = App.settingsRightKey;
        this.hasEntries = true;
        String string;
        if ((string = this.getSuffix()) != null) {
            App.persistentConnection = hasQueryParam(string, "S");
            App.connectionUrl = App.decodeParam(getQueryParam(string, "U"), true, false);
            if (App.connectionUrl == null) {
                App.connectionUrl = "";
            }
            App.timeoutEnabled = hasQueryParam(string, "T");
            // The field is in seconds and is stored in milliseconds; the default of 120 gives
            // 120000.
            App.timeoutMs = App.parseInt(getQueryParam(string, "t"), 120) * 1000;
            App.proxyEnabled = hasQueryParam(string, "1");
            App.proxyHost = getQueryParam(string, "2");
            App.proxyPort = getQueryParam(string, "3");
            // The proxy stays off unless the host has at least 7 characters and the port parses to
            // a positive number.
            if (App.proxyHost.length() < 7 || App.parseInt(App.proxyPort, -1) <= 0) {
                App.proxyEnabled = false;
            }
            App.proxyUser = getQueryParam(string, "4");
            App.proxyPassword = getQueryParam(string, "5");
            String string2;
            // Only an address longer than 9 characters is taken. It is added to the saved server
            // list once and becomes both the base URL and the server URL.
            if ((string2 = App.nonNull(App.decodeParam(getQueryParam(string, "a"), true, false))) != null && string2.length() > 9) {
                if (!App.servers.contains(string2)) {
                    App.servers.addElement(string2);
                    App.saveList("servers");
                }
                App.serverUrl = App.baseUrl = "http://" + string2 + '/';
            }
            App.reconnect = hasQueryParam(string, "r");
            App.fastMode = hasQueryParam(string, "f");
            String string3;
            if ((string3 = getQueryParam(string, "B")) != null) {
                // The value defaults to 5 and is passed through sanitize and then limit with 255
                // before it replaces the level.
                int n = App.limit(App.sanitize(App.parseInt(string3, 5)), 255);
                if (Level.value != n) {
                    Level.value = n;
                }
            }
            debugMode = hasQueryParam(string, "o");
            App.saveSettings();
            App.updateConnection();
            App.updateTimers();
            // Without a persistent connection, the shared cached streams are released right after
            // the settings change.
            if (!App.persistentConnection) {
                releaseStreams();
            }
            this.page.goBack(false);
            return null;
        }
        this.writeLabeledOption(168, 29509);
        this.writeLink(App.text(388), null);
        this.writeCheckbox("S", 389, App.persistentConnection);
        this.writeEnd();
        this.writeStringField(App.text(390), 0);
        this.writeNamedPair(3, "U", App.connectionUrl);
        this.writeEnd();
        // The text index is 391 when a persistent connection has a live cached connection and
        // input, and 392 otherwise.
        this.writeStringField(App.text(132 + (App.persistentConnection && cachedConnection != null && cachedInput != null ? 259 : 260)), 11);
        this.writeEnd();
        this.writeSpacer();
        this.writeCheckbox("T", 393, App.timeoutEnabled);
        this.writeEnd();
        this.writeStringField(App.text(515), 0);
        this.writeNamedPair(1, "t", String.valueOf(App.timeoutMs / 1000));
        this.writeLink(App.text(394), null);
        this.writeStringField(App.text(552), 0);
        this.writeEnd();
        this.writeStringField(App.systemProperty("microedition.http_proxy"), 0);
        this.writeEnd();
        this.writeSpacer();
        this.writeCheckbox("1", 546, App.proxyEnabled);
        this.writeEnd();
        this.writeStringField(App.text(547), 0);
        this.writeNamedPair(3, "2", App.nonNull(App.proxyHost));
        this.writeEnd();
        this.writeStringField(App.text(548), 0);
        this.writeNamedPair(1, "3", App.nonNull(App.proxyPort));
        this.writeEnd();
        this.writeStringField(App.text(549), 0);
        this.writeNamedPair(4, "4", App.nonNull(App.proxyUser));
        this.writeEnd();
        this.writeStringField(App.text(550), 0);
        this.writeNamedPair(5, "5", App.nonNull(App.proxyPassword));
        this.writeEnd();
        this.writeStringField(App.text(551), 11);
        this.writeLink(App.text(395), null);
        this.writeNamedPair(3, "a", App.hostOf(App.baseUrl));
        this.writeEnd();
        this.writeCheckbox("r", 580, App.reconnect);
        this.writeSpacer();
        this.writeCheckbox("f", 569, App.fastMode);
        this.writeSpacer();
        this.writeStringField(App.text(353), 0);
        this.writeNamedPair(1, "B", String.valueOf(Level.value));
        this.writeSpacer();
        this.writeCheckbox("o", 476, debugMode);
        return this.toResponse();
    }

}
