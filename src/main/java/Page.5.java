import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public final class Page extends OutputStream implements Runnable {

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
    public boolean dataLength;
    public boolean ready;
    public static boolean debugMode2 = false;
    private BrowserScreen owner;
    public BrowserView page;
    public int pageIndex;
    private int lastLength;
    public int bodyLength;
    public short[] formats;
    public short[] lineAlign;
    public int[] breakPositions;
    public boolean[] flags;
    public int[] values;
    public int count;
    public int currentIndex;
    public short currentLine;
    public int imageCount;
    private int[] imageIds;
    private int fetchIndex;
    private short entryCount;
    public String[] labels;
    public short[] codes;
    public int[] ids;
    public GameState[] states;
    public Object[] items;
    public int imageIndex;
    public int columnCount;
    public boolean animating;
    public int lastIndex;
    public String focusName;
    public boolean chunked;
    public int firstItem;
    public int footerHeight;
    public int anchor;
    public boolean hasEntries;
    public SoftKey leftCommand;
    public SoftKey rightCommand;
    public boolean enabled2;
    public byte mode;
    public boolean authMode;
    private int lineSpacing;
    private byte encoding;
    private int offset;
    public int phase;
    public boolean hasSelection;
    private byte[] keyBytes = null;
    private boolean dataIncomplete = false;
    private short checksum;
    public static boolean flagH;
    public static int editIndex;
    public static String pendingName;
    public static String[] cachedNames = null;

    private RecordReader toResponseSettings() throws IOException {
        phase = 2;
        String suffix;
        String result;

        leftCommand = App.submitKey;
        rightCommand = App.cancelKey;
        hasEntries = true;

        // submitted form: apply the values and go back
        if ((suffix = getSuffix()) != null) {
            // An unchecked box sends no parameter, so a missing key turns the option off.
            App.keepClipboard = hasQueryParam(suffix, "c");
            // Turning this option off also empties the clipboard right away.
            if (!App.keepClipboard) UserData.clipboard = "";
            App.keepHistory = hasQueryParam(suffix, "e");
            // Turning this option off empties the stored history and drops it, so it is null
            // afterwards.
            if (!App.keepHistory && UserData.history != null) {
                UserData.history.removeAllElements();
                UserData.history = null;
            }
            App.generalOptionP = hasQueryParam(suffix, "p");
            if ((result = getQueryParam(suffix, "n")) != null) App.firstSizeLimit = App.parseInt(result, 384);
            if ((result = getQueryParam(suffix, "b")) != null) App.secondSizeLimit = App.parseInt(result, 384);
            // Runs after both limits are read, so it sees the new values even when only one of
            // them came in the submit.
            App.applySizeLimits();
            App.generalOptionM = hasQueryParam(suffix, "m");
            App.generalOptionA = hasQueryParam(suffix, "A");
            App.generalOptionNine = hasQueryParam(suffix, "9");
            // The "C" checkbox is only written when deviceClass is not 1, so a submit from such a
            // device always turns this option off.
            App.generalOptionC = hasQueryParam(suffix, "C");
            App.generalOptionT = hasQueryParam(suffix, "t");
            App.generalOptionR = hasQueryParam(suffix, "R");
            App.generalOptionF = hasQueryParam(suffix, "f");
            App.styleSetting = App.validSetting(App.parseSetting(getQueryParam(suffix, "S")));
            if ((result = getQueryParam(suffix, "u")) != null) App.modeChoice = App.parseInt(result, 2);
            App.applySettings();
            App.saveSettings();
            page.goBack(false);
            return null;
        }
        writeLabeledOption(169, 29524);
        writeCheckbox("c", 407, App.keepClipboard);
        writeCheckbox("e", 479, App.keepHistory);
        writeCheckbox("p", 415, App.generalOptionP);
        writeStringField(App.text(408), 0);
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
        writeEnd();
        writeStringField(App.text(409), 0);
        writeByte(115);
        writeUtf("b");
        writeByte(0);
        writeShort((short)24);
        // Same 24 values as the "n" list; keep the two loops and both counts in step.
        for (int size = 128; size <=10240; size += size >= 1024 ? 1024 : 64) {
            writeByte(111);
            writeUtf(String.valueOf(size));
            writeUtf(String.valueOf(size));
            writeByte(size == App.secondSizeLimit ? 1 : 0);
        }
        writeEnd();
        writeCheckbox("m", 410, App.generalOptionM);
        writeCheckbox("A", 411, App.generalOptionA);
        writeCheckbox("9", 412, App.generalOptionNine);
        if (App.deviceClass != 1) {
            writeByte(99);
            writeUtf("C");
            writeUtf("1");
            writeByte(App.generalOptionC ? 1 : 0);
            writeStringField(App.text(413), 11);
            writeEnd();
        }
        writeNumberField("t", 53264, 137, App.generalOptionT);
        writeEnd();
        writeCheckbox("R", 416, App.generalOptionR);
        writeSpacer();
        writeCheckbox("f", 417, App.generalOptionF);
        writeSpacer();
        writeStringField(App.text(571), 0);
        writeNamedPair(0, "S", App.normalize(App.styleSetting));
        writeStringField(App.text(534), 0);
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
        writeEnd();
        writeSpacer();
        writeStringField(App.text(478), 11);

        return toResponse();
    }

    private RecordReader mailSettings() throws IOException {
        phase = 2;
        String suffix;
        leftCommand = App.submitKey;
        rightCommand = App.cancelKey;
        hasEntries = true;
        String result;

        // submitted form: apply the values and go back
        if ((suffix = getSuffix()) != null) {
            App.extraOptionG = hasQueryParam(suffix, "g");
            App.extraOptionI = hasQueryParam(suffix, "i");
            // Stored inverted: the "t" checkbox shows the opposite of this flag, so a checked box
            // clears it.
            App.extraOptionTDisabled = !hasQueryParam(suffix, "t");
            App.extraOptionP = hasQueryParam(suffix, "p");
            App.extraOptionUnderscore = hasQueryParam(suffix, "_");
            App.extraOptionDash = hasQueryParam(suffix, "-");
            // Placed after the six options above, so it sees their new values.
            owner.refreshTextOptions();
            App.extraOptionUpperD = hasQueryParam(suffix, "D");
            App.extraOptionZero = hasQueryParam(suffix, "0");
            App.extraOptionA = hasQueryParam(suffix, "a");
            App.extraValueE = App.parseInt(getQueryParam(suffix, "e"), 10);
            App.extraOptionK = hasQueryParam(suffix, "k");
            App.extraOptionZ = hasQueryParam(suffix, "z");
            App.extraValueOne = App.parseInt(getQueryParam(suffix, "1"), 120);
            App.extraValueTwo = App.parseInt(getQueryParam(suffix, "2"), 100);
            App.extraOptionY = hasQueryParam(suffix, "y");
            App.extraOptionLowerV = hasQueryParam(suffix, "v");
            // Turning "b" on forces direct mode and clears both the default and the pending direct
            // mode. Turning it off restores direct mode from the default.
            if (App.extraOptionB = hasQueryParam(suffix, "b")) {
                BrowserScreen.directMode = true;
                BrowserScreen.defaultDirectMode = false;
                BrowserScreen.pendingDirectMode = false;
            } else BrowserScreen.directMode = BrowserScreen.defaultDirectMode;
            App.extraOptionS = hasQueryParam(suffix, "s");
            // A checked "f" means a scale of 2, and anything else means 1. The form shows the box
            // checked only for 2.
            App.scaleFactor = hasQueryParam(suffix, "f") ? 2 : 1;
            owner.applyScale();
            App.extraOptionUpperV = hasQueryParam(suffix, "V");
            int rotation;
            // Relayout only when the parsed rotation differs from the current one; an unchanged
            // value costs nothing.
            if ((result = getQueryParam(suffix, "r")) != null && (rotation = App.parseInt(result, 0)) != BrowserScreen.rotation) {
                BrowserScreen.rotation = rotation;
                owner.relayout();
            }
            boolean previousI = BrowserScreen.layoutOptionI;
            // The "I" and "R" layout flags each trigger a relayout only when they actually change.
            if ((BrowserScreen.layoutOptionI = hasQueryParam(suffix, "I")) != previousI) owner.relayout();
            boolean previousR = BrowserScreen.layoutOptionR;
            if ((BrowserScreen.layoutOptionR = hasQueryParam(suffix, "R")) != previousR) owner.relayout();
            App.extraOptionLowerD = hasQueryParam(suffix, "d");
            App.extraOptionSix = hasQueryParam(suffix, "6");
            App.extraOptionSeven = hasQueryParam(suffix, "7");
            App.extraOptionEight = hasQueryParam(suffix, "8");
            App.extraOptionO = hasQueryParam(suffix, "o");
            App.extraOptionC = hasQueryParam(suffix, "c");
            if ((result = getQueryParam(suffix, "B")) != null) App.extraValueB = App.parseInt(result, 10);
            App.extraOptionTwo = hasQueryParam(suffix, "2");
            if ((result = getQueryParam(suffix, "L")) != null) App.extraPercentL = App.parseInt(result, 100);
            App.extraOptionE = hasQueryParam(suffix, "E");
            App.extraOptionJ = hasQueryParam(suffix, "j");
            App.extraValueM = App.normalize(App.parseInt(getQueryParam(suffix, "m"), 25));
            // Never below 16, whatever was sent.
            App.extraValueL = App.atLeast(App.normalize(App.parseInt(getQueryParam(suffix, "l"), 32)), 16);
            // custom width and height, kept only when larger than the screen
            if ((result = getQueryParam(suffix, "w")) != null) {
                String temp = getQueryParam(suffix, "h");
                if (temp != null) {
                    int width;
                    if ((width = App.normalize(App.parseInt(result, 0))) > BrowserScreen.screenWidth()) {
                        owner.customWidth = width;
                    } else owner.customWidth = 0;
                    int height;
                    if ((height = App.normalize(App.parseInt(temp, 0))) > BrowserScreen.screenHeight() && owner.customWidth != 0) {
                        owner.customHeight = height;
                    } else {
                        owner.customWidth = 0;
                        owner.customHeight = 0;
                    }
                    // Runs whenever both values were sent, even if nothing changed.
                    owner.relayout();
                }
            }
            App.refreshLayout();
            App.refreshTimers();
            App.refreshConnections();
            App.refreshCaches();
            App.applySettings();
            App.saveSettings();
            // Takes its value from "a", which was read above.
            owner.setNotify(App.extraOptionA);

            page.goBack(false);

            return null;
        }
        writeLabeledOption(170, 29508);
        writeCheckbox("g", 560, App.extraOptionG);
        writeCheckbox("i", 452, App.extraOptionI);
        writeCheckbox("t", 398, !App.extraOptionTDisabled);
        writeCheckbox("p", 399, App.extraOptionP);
        writeCheckbox("_", 557, App.extraOptionUnderscore);
        writeCheckbox("-", 558, App.extraOptionDash);
        writeCheckbox("b", 400, App.extraOptionB);
        writeCheckbox("s", 401, App.extraOptionS);
        writeByte(99);
        writeUtf("f");
        writeUtf("1");
        writeByte(App.scaleFactor == 2 ? 1 : 0);
        writeStringField(App.text(449), 11);
        writeEnd();
        writeCheckbox("k", 459, App.extraOptionK);
        writeCheckbox("y", 473, App.extraOptionY);
        writeCheckbox("z", 470, App.extraOptionZ);
        writeStringField(App.text(471), 4);
        writeNamedPair(1, "1", String.valueOf(App.extraValueOne));
        writeStringField(App.text(472), 4);
        writeNamedPair(1, "2", String.valueOf(App.extraValueTwo));
        writeSpacer();
        writeCheckbox("V", 451, App.extraOptionUpperV);
        writeCheckbox("v", 445, App.extraOptionLowerV);
        writeCheckbox("D", 387, App.extraOptionUpperD);
        writeCheckbox("0", 538, App.extraOptionZero);
        writeSpacer();
        writeCheckbox("a", 539, App.extraOptionA);
        writeStringField(new StringBuffer().append(App.text(190)).append("[").append(App.text(193)).append("]").toString(), 0);
        writeNamedPair(1, "e", String.valueOf(App.extraValueE));
        writeLink(App.text(255), null);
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
        writeStringField(App.text(403), 4);
        writeEnd();
        writeByte(99);
        writeUtf("R");
        writeUtf("1");
        writeByte(BrowserScreen.layoutOptionR ? 1 : 0);
        writeStringField(App.text(404), 11);
        writeEnd();
        writeStringField(App.text(405), 4);
        writeEnd();
        writeCheckbox("d", 457, App.extraOptionLowerD);
        writeStringField(App.text(458), 4);
        writeSpacer();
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
        writeSpacer();
        writeCheckbox("j", 516, App.extraOptionJ);
        writeStringField(App.text(517), 0);
        writeNamedPair(1, "m", String.valueOf(App.extraValueM));
        writeSpacer();
        writeStringField(App.text(579), 0);
        writeNamedPair(1, "l", String.valueOf(App.extraValueL));
        if (App.altBuild || App.liteBuild || App.deviceClass == 1 || App.fullBuild) {
            writeLink(App.text(194), null);
            writeStringField(new StringBuffer().append(App.text(195)).append("[").
                    append(App.text(192)).append("]").toString(), 0);
            writeByte(115);
            writeUtf("B");
            writeByte(0);
            writeShort((short)27);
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
                    writeCheckbox("2", 575, App.extraOptionTwo);
                }
                writeByte(86);
                writeStringField(new StringBuffer().append(App.text(196)).append("[%]").
                        toString(), 0);
                writeEnd();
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
        writeLink(App.text(406), null);
        // Shows the custom size when one is set, and the real screen size otherwise, so the form
        // never shows 0.
        writeNamedPair(1, "w", String.valueOf(owner.customWidth != 0 ? owner.customWidth : BrowserScreen.screenWidth()));
        writeNamedPair(1, "h", String.valueOf(owner.customHeight != 0 ? owner.customHeight : BrowserScreen.screenHeight()));
        writeEnd();
        writeSpacer();
        writeStringField(App.text(478), 11);

        return toResponse();
    }

    private RecordReader feedSettings() throws IOException {
        phase = 2;
        String suffix;
        leftCommand = App.submitKey;
        rightCommand = App.cancelKey;
        hasEntries = true;
        String result;

        // submitted form: apply the values and go back
        if ((suffix = getSuffix()) != null) {
            // The interval goes both to this page and to the saved setting.
            if ((result = getQueryParam(suffix, "t")) != null) App.savedInterval = page.refreshInterval = App.parseInt(result, 87);
            page.autoRefresh = hasQueryParam(suffix, "a");
            page.goBack(false);
            page.setAutoRefresh(page.autoRefresh);
            App.intervalChanged = true;
            return null;
        }
        writeLabeledOption(189, 28786);
        writeLink(App.text(189), null);
        writeStringField(new StringBuffer().append(App.text(190)).append("[").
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
            writeByte(interval == page.refreshInterval ? 1 : 0);
        }
        writeByte(86);
        writeCheckbox("a", 191, page.autoRefresh);

        return toResponse();
    }

    private RecordReader accountList() throws IOException {
        // Accounts is created empty when it is null, so the list and the editor can index it
        // without a null check.
        if (App.accounts == null) App.accounts = new Vector(0);
        App.resetMessages(false, false);
        phase = 2;
        chunked = true;
        firstItem = App.layoutMetrics[10];
        footerHeight = App.layoutMetrics[12];
        lineSpacing = 4;
        leftCommand = App.listKey;
        rightCommand = App.cancelKey;
        writeLabeledOption(495, 61446);
        writeEnd();
        if (App.accounts != null && !App.accounts.isEmpty()) {
            for (int i = 0; i < App.accounts.size(); i++) {
                // Each link carries the account's position in App.accounts, so removing or
                // reordering accounts changes what existing links point to.
                writeTypedEntry(new StringBuffer().append("setfac:///").append(i).toString(),
                        new StringBuffer().append('\u00BB').append(((String[])App.accounts.elementAt(i))[0]).toString(),
                        i == App.currentAccount && App.currentSession != null && App.currentSession.isConnected() &&
                        !App.currentSession.closing ? 8 : 7);
                writeEnd();
            }
            // Entries are flagged only when at least one account exists.
            hasEntries = true;
        }

        return toResponse();
    }

    private RecordReader buildAccountPage(String[] dbNode, int position) throws IOException {
        phase = 2;
        leftCommand = App.submitKey;
        rightCommand = App.cancelKey;
        hasEntries = true;
        String[] data;
        String suffix;

        // submitted form: store the account
        if ((suffix = getSuffix()) != null) {
            // Account record slots: 0 name, 1 host, 2 port, 3 user, 4 password, 5 "a", 6 "A" flag,
            // 7 "s", 8 "r", 9 "N" flag, 10 "t", 11 path, 12 "l", 13 two flag characters ("C" then
            // "P").
            data = new String[14];
            data[0] = App.normalize(App.clean(getQueryParam(suffix, "n"), true, false));
            data[1] = App.normalize(App.clean(getQueryParam(suffix, "h"), true, false));
            // Name and host are required. Without them nothing is stored, the form is closed, a
            // notice is shown, and both pending values are cleared.
            if (data[0] == null || data[1] == null || data[0].length() == 0 || data[1].length() == 0) {
                owner.closeView(false, page);
                owner.showAlert("notice", App.text(504), App.text(9), 2500);
                pendingName = null; cachedNames = null;
                return null;
            }
            data[2] = App.normalize(App.clean(getQueryParam(suffix, "p"), true, false));
            data[3] = App.normalize(App.clean(getQueryParam(suffix, "u"), true, false));
            data[4] = App.normalize(App.clean(getQueryParam(suffix, "w"), true, false));
            data[5] = App.normalize(App.clean(getQueryParam(suffix, "a"), true, false));
            data[6] = hasQueryParam(suffix, "A") ? "1" : "0";
            data[7] = App.normalize(App.clean(getQueryParam(suffix, "s"), true, false));
            data[8] = App.normalize(App.clean(getQueryParam(suffix, "r"), true, false));
            data[9] = hasQueryParam(suffix, "N") ? "1" : "0";
            data[10] = App.normalize(App.clean(getQueryParam(suffix, "t"), true, false));
            data[11] = App.normalize(App.clean(getQueryParam(suffix, "f"), true, false));
            // A non-empty path always starts with '/', so "docs" is stored as "/docs".
            if (data[11].length() > 0 && data[11].charAt(0) != '/') data[11] = new StringBuffer().
                    append('/').append(data[11]).toString();
            data[12] = App.normalize(App.clean(getQueryParam(suffix, "l"), true, false));
            data[13] = hasQueryParam(suffix, "C") ? "1" : "0";
            // Slot 13 holds two characters, "C" first and "P" second. For example, "10" means C is
            // on and P is off. The form reads P from position 1.
            data[13] = new StringBuffer().append(data[13]).
                    append(hasQueryParam(suffix, "P") ? "1" : "0").toString();
            // While flagH is set, the draft is kept in cachedNames and not saved. If "l" is set it
            // is loaded first, and then screen 20 is shown. The flag is cleared, so the next
            // submit saves normally.
            if (flagH) {
                flagH = false;
                cachedNames = data;
                if (data[12].length() > 0) {
                    App.prepareLoader();
                    App.loader.load(App.toLocation(data[12]));
                }
                App.showScreen(20);
                return null;
            }
            // Replaces the account at the position the form was opened for. An index of -1 or one
            // past the end appends a new account instead.
            if (editIndex != -1 && editIndex < App.accounts.size()) {
                App.replaceAt(App.accounts, data, editIndex);
            } else App.accounts.addElement(data);

            App.accountsChanged = true; App.saveAccounts();
            App.navigator.open(61446);
            pendingName = null; cachedNames = null;
            return null;
        } else {
            // A null node renders a blank form with each field's default.
            if (dbNode == null) dbNode = new String[14];
            writeLabeledOption(9, 61448);
            // The position is remembered here and used when the form is submitted.
            editIndex = position;
            writeLink(App.text(9), null);
            writeStringField(App.text(496), 0);
            writeNamedPair(4, "n", App.normalize(dbNode[0]));
            writeEnd();
            writeStringField(App.text(497), 0);
            writeNamedPair(3, "h", App.normalize(dbNode[1]));
            writeEnd();
            writeStringField(App.text(498), 0);
            // The port defaults to "21" and the "t" value to "90" when none is stored.
            writeNamedPair(1, "p", dbNode[2] != null ? dbNode[2] : "21");
            writeEnd();
            writeStringField(App.text(499), 0);
            writeNamedPair(4, "u", App.normalize(dbNode[3]));
            writeEnd();
            writeStringField(App.text(500), 0);
            writeByte(112);
            writeUtf("w");
            writeUtf(App.normalize(dbNode[4]));
            writeEnd();
            writeStringField(App.text(501), 0);
            writeNamedPair(4, "a", App.normalize(dbNode[5]));
            writeEnd();
            writeCheckbox("A", 502, dbNode[6] != null ? dbNode[6].equals("1") : false);
            writeEnd();
            writeStringField(App.text(499), 0);
            writeNamedPair(4, "s", dbNode[7] != null ? dbNode[7] : "anonymous");
            writeEnd();
            writeStringField(App.text(500), 0);
            writeNamedPair(4, "r", dbNode[8] != null ? dbNode[8] : "anonymous@host.domain");
            writeSpacer();
            writeStringField(App.text(508), 0);
            writeNamedPair(4, "f", App.normalize(dbNode[11]));
            writeEnd();
            writeLink(App.text(509), App.link(17461));
            // A non-empty pendingName takes priority over the stored value.
            writeNamedPair(4, "l", pendingName != null && pendingName.length() > 0 ? pendingName : (App.normalize(dbNode[12])));
            writeEnd();
            writeSpacer();
            writeCheckbox("P", 561, dbNode[13] != null && dbNode[13].length() > 1 ? dbNode[13].charAt(1) == '1' : false);
            writeSpacer();
            writeCheckbox("N", 503, dbNode[9] != null ? dbNode[9].equals("1") : false);
            writeEnd();
            writeStringField(new StringBuffer().append(App.text(190)).append("[").
                    append(App.text(192)).append("]").toString(), 0);
            writeNamedPair(1, "t", dbNode[10] != null ? dbNode[10] : "90");
            writeSpacer();
            // With no stored flags, "C" starts checked.
            writeCheckbox("C", 518, dbNode[13] != null ? dbNode[13].startsWith("1") : true);
        }

        return toResponse();
    }

    private void licenseBlock() throws IOException {
        writeByte(86);
        writeLink(App.text(71), null);
        // The compact about page leaves out text 57.
        if (!App.compactAbout) writeStringField(App.text(57), 0);
        writeByte(86);
        writeKeyValue(App.link(80), App.text(103));
        writeByte(86);
        writeLink(App.text(72), null);
        writeStringField(new StringBuffer().append(App.text(73)).append(" ").
                append(App.text(74)).toString(), 0);
        writeByte(86);
        writeStringField(App.text(58), 0);
        writeByte(86);
        writeStringField(App.format(70, App.buildInfo), 0);
    }

    private RecordReader buildLicensePage() throws IOException {
        phase = 2;
        leftCommand = App.licenseKey;
        rightCommand = BrowserScreen.dismissKey;
        writeOptionGroup(App.licenseTitle, null);
        writeByte(86);
        writeStringField(App.text(55), 0);
        licenseBlock();
        return toResponse();
    }

    private RecordReader buildAboutPage() throws IOException {
        leftCommand = BrowserScreen.dismissKey;
        rightCommand = BrowserScreen.moreKey;
        writeOptionGroup(App.text(2), null);
        writeEnd();
        // the picture only on colour displays
        if (owner.display.numColors() > 2)
            writeImageData(App.resource((byte)5), 98, 24, 1);
        writeEnd();
        writeByte(86);
        writeStringField(App.versionString(false), 0);
        writeEnd();
        writeByte(86);
        writeStringField("Copyright (c) 2005-2006 ", 0);
        writeKeyValue("http://www.vendor.example/", "Example Vendor Ltd ");
        writeStringField(". All rights reserved.", 0);
        writeEnd();
        writeByte(86);
        writeKeyValue("server:license", App.text(131));
        writeByte(86);
        writeEnd();
        writeStringField(App.text(418), 0);
        writeKeyValue(App.excerpt(App.credits, 136, 74, true),
                App.excerpt(App.credits, 210, 5, true));
        writeEnd();
        writeStringField(App.text(419), 0);
        writeKeyValue(App.excerpt(App.credits, 72, 30, true),
                App.text(420));
        writeEnd();
        writeKeyValue(App.excerpt(App.credits, 41, 31, true),
                App.text(421));

        return toResponse();
    }

    /**
     * Writes the key followed by ": ", then the value, then an end marker.
     */
    private void writeLabeledField(String key, String value) throws IOException {
        writeStringField(new StringBuffer().append(key).append(": ").toString(),
                1);
        writeStringField(value, 0);
        writeEnd();
    }



}
