import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

/**
 * The browser's canvas: draws the page of the current view from the layout data Page builds,
 * with a status line and the soft-key labels, and turns keys and pointer gestures into
 * scrolling, focus moves, link and form actions.
 */
public final class BrowserScreen extends Canvas implements Runnable, CommandListener {

    /** Soft keys of the built-in pages; labels are UI texts, types are SoftKey's. */
    public static SoftKey okKey, cancelKey, backKey, selectKey, submitKey, optionsKey, openKey, yesKey, noKey,
            closeKey, callKey, sendKey, exitKey, doneKey, editKey, returnKey, emptyKey, dismissKey, moreKey,
            licenseKey, startPageKey, lastPageKey;
    /** The find form's left key; Page creates it on first use. */
    public static SoftKey searchKey;
    /** Commands of the option lists (ItemList) of select items. */
    public static Command selectCommand, infoCommand, moreCommand;
    /** Default text font and bold heading font, in the size setting App.fontSize. */
    public static Font font, headingFont;

    public static boolean startPageSet, startPageFailed;
    public static boolean diskCacheEnabled = true;
    public static boolean fileMode, folderMode;
    public static int rotation;
    public static boolean layoutOptionI, layoutOptionR;
    public static boolean directMode, defaultDirectMode, pendingDirectMode;
    public static boolean namesEnabled, localCompressed, showProgress, needRefresh;
    /** Login of the sync/credentials pages (Page.java reads them as screen.loginName ...). */
    public static String loginName = "", loginSecret = "", loginToken = "";

    /** Creates the soft keys, commands and fonts; App.loadResources calls it after the texts. */
    public static void initStatics() {
        okKey = new SoftKey(App.text(0), SoftKey.OK, 1);
        cancelKey = new SoftKey(App.text(1), SoftKey.CANCEL, 1);
        backKey = new SoftKey(App.text(4), SoftKey.BACK, 1);
        selectKey = new SoftKey(App.text(45), SoftKey.OK, 1);
        submitKey = new SoftKey(App.text(600), SoftKey.SUBMIT, 1);
        optionsKey = new SoftKey(App.text(37), SoftKey.MENU, 1);
        openKey = new SoftKey(App.text(601), SoftKey.OK, 1);
        // With type PAGE, the third argument is the page code that pressSoftKey opens through
        // showPage(key.priority).
        yesKey = new SoftKey(App.text(602), SoftKey.PAGE, 286);
        noKey = new SoftKey(App.text(603), SoftKey.BACK, 1);
        closeKey = new SoftKey(App.text(604), SoftKey.BACK, 1);
        callKey = new SoftKey(App.text(605), SoftKey.OK, 1);
        sendKey = new SoftKey(App.text(606), SoftKey.SUBMIT, 1);
        exitKey = new SoftKey(App.text(607), SoftKey.EXIT, 1);
        doneKey = new SoftKey(App.text(608), SoftKey.BACK, 1);
        editKey = new SoftKey(App.text(609), SoftKey.OK, 1);
        returnKey = new SoftKey(App.text(610), SoftKey.BACK, 1);
        emptyKey = new SoftKey("", SoftKey.NONE, 0);
        dismissKey = new SoftKey(App.text(611), SoftKey.BACK, 1);
        moreKey = new SoftKey(App.text(98), SoftKey.OK, 1);
        licenseKey = new SoftKey(App.text(612), SoftKey.ACCEPT, 1);
        startPageKey = new SoftKey(App.text(185), SoftKey.PAGE, 43690);
        lastPageKey = new SoftKey(App.text(186), SoftKey.PAGE, 43691);
        selectCommand = new Command(App.text(45), Command.OK, 1);
        infoCommand = new Command(App.text(613), Command.SCREEN, 2);
        moreCommand = new Command(App.text(98), Command.SCREEN, 3);
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, App.fontSize);
        headingFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, App.fontSize);
    }

    /**
     * Returns 0 until App.browserScreen is set.
     */
    public static int screenWidth() {
        return App.browserScreen != null ? App.browserScreen.getWidth() : 0;
    }

    public static int screenHeight() {
        return App.browserScreen != null ? App.browserScreen.getHeight() : 0;
    }

    public static String version() {
        return App.versionString(true);
    }

    /** Page code of the options menu (the left soft key of pages without their own keys). */
    public static final int MENU_PAGE = 270;

    /** Key actions: each is the number of its label's text (App.keyLabel shows App.text(action)). */
    private static final int BACK = 4, FORWARD = 587, RELOAD = 586, STOP = 590, PAGE_UP = 588,
            PAGE_DOWN = 589, START = 185, BOOKMARKS = 7, HISTORY = 17, FIND = 158, MENU = 36,
            KEYS = 30, HELP = 63, ABOUT = 2, GO_TO = 33, FULL_SCREEN = 61, TOP_BOOKMARKS = 153,
            ADD_BOOKMARK = 154, SWITCH_VIEW = 386;
    /** Actions of the keys 0-9, and of '#' followed by 0-9. */
    private static final int[] DIGIT_ACTIONS = {START, BOOKMARKS, PAGE_UP, RELOAD, BACK, FIND, FORWARD, HISTORY, PAGE_DOWN, MENU};
    /**
     * 0 is no action: perform ignores it. The index is the digit, so '#' then 5 is STOP.
     */
    private static final int[] HASH_ACTIONS = {KEYS, HELP, ABOUT, 0, 0, STOP, 0, 0, 0, 0};
    private static final int FOCUS_COLOUR = 0x0049AA, PRESSED_COLOUR = 0x808080;

    public Display display;
    public Browser owner;
    public DiskCache cache;
    public BrowserView view;
    public Timer timer = new Timer();
    /** The item list of a select control that is opened (GameState.open, TimedAction 14). */
    public ItemList menuRef;
    public TimedAction pendingTask, clickTimer, tapTimer;
    /** The gesture TimedAction 2 hands to handleEvent: int[] {0 tap / 1 fling, x, y, dx, dy}. */
    public Object pendingEvent;
    /** The link a context menu was opened for. */
    public String pendingLink;
    public boolean busy, loadingShown, needsReload, gestureActive, pendingRefresh, slowMode, wasSlowMode,
            pointerDown, clickPending, menuOpen, menuActive, showingImage, longPress,
            pressConsumed, fullScreenHint, rotated, keysChanged = true;
    /**
     * -1 means no key yet; keyPressed only looks for a two-key prefix after a real key time.
     */
    public long lastRefreshTime, lastPointerTime, touchStartTime, lastKeyTime = -1;
    public int softKeyHeight, customWidth, customHeight;
    public String smsMessage, smsNumber, smsBody;

    private Vector views = new Vector();
    private boolean started, autosave, notify, dragged, laidRotated;
    private TimedAction loadingTask;
    private Timer pumpTimer, boxTimer;
    private Page shown;
    private int statusHeight, screenW, screenH, prefix, pressX, pressY, dragX, dragY, dragDx, dragDy;
    private Image buffer;
    private Command okCommand, cancelCommand;
    /** The box that asks for the settings password, and the URL the right one opens. */
    private TextBox passwordBox;
    private String lockedUrl;
    /** The text box's mark, copy, paste, page up, page down and input history commands. */
    Command[] boxCommands;
    /** State of walk(): style, colour, background, focus span, link flag, decoded chars. */
    private Font wFont;
    private int wColour, wBg, focusStart, focusEnd, wAccess;
    private boolean bgSet, inLink;
    /**
     * Grows to the longest text op decoded so far and is kept for later lines.
     */
    private char[] chars = new char[256];

    public BrowserScreen(Browser midlet) {
        owner = midlet;
        display = midlet.display;
        cache = new DiskCache();
        setFullScreenMode(App.fullScreen);
        new BrowserView(this);
        updateView();
    }

    /** First start (Display.callSerially): shows the canvas and the start page. */
    public final void run() {
        display.setCurrent(this);
        // The once-a-second TimedAction 3 is scheduled only on the first run; later runs only show
        // the canvas and the page.
        if (!started) {
            started = true;
            timer.schedule(new TimedAction(3), 1000, 1000);
        }
        // The weekly background check through the gateway (a failed one is back-dated 3.5 days).
        if (App.gatewayUrl.length() > 0 && System.currentTimeMillis() - App.lastCheckTime > 604800000L) {
            // Runs on its own thread so the first page does not wait for the check.
            Page check = new Page(this, view, App.excerpt(App.resource((byte) 4), 0, 30, false), null, null, false);
            check.backgroundCheck = true;
            new Thread(check).start();
        }
        // the licence comes first until the user accepts it
        unlock(App.licenseAccepted ? App.homeUrl : App.pageUrl(80), App.licenseAccepted);
    }

    /**
     * Opens url; with a settings password set, first asks for it in a password box: at the start
     * with "Ask for it at start", before the settings menu with "Protect settings".
     */
    final void unlock(String url, boolean start) {
        // Loads at once when no password is set. At the start, askPassword decides; otherwise only
        // page 272 asks, and only with protectSettings on.
        if (App.nonNull(App.password).length() == 0 || !(start ? App.askPassword : App.protectSettings && App.pageId(url) == 272)) {
            view.loadUrl(url, false, true, null, null);
            return;
        }
        lockedUrl = url;
        // The box takes at most 64 characters and masks the input.
        passwordBox = new TextBox(App.text(581), "", 64, TextField.PASSWORD);
        passwordBox.addCommand(new Command(App.text(0), Command.OK, 1));
        passwordBox.addCommand(new Command(App.text(1), Command.CANCEL, 2));
        passwordBox.setCommandListener(this);
        display.setCurrent(passwordBox);
    }

    public final void shutdown() {
        for (int i = views.size(); --i >= 0;) {
            ((BrowserView) views.elementAt(i)).stop();
        }
        timer.cancel();
        if (pumpTimer != null) {
            pumpTimer.cancel();
        }
        if (boxTimer != null) {
            boxTimer.cancel();
        }
    }

    final void addView(BrowserView v) {
        views.addElement(v);
        if (view == null) {
            view = v;
        }
        refreshLayout(true);
    }

    // ---------------------------------------------------------------- painting

    protected final void paint(Graphics g) {
        long start = System.currentTimeMillis();
        // Only 90, 180 and 270 draw rotated; any other value draws straight onto the canvas.
        int angle = rotated ? rotation : 0;
        if (angle != 90 && angle != 180 && angle != 270) {
            draw(g);
        } else {
            // The buffer has the drawing size, which refreshLayout swaps for 90 and 270. A new one
            // is made when that size changes.
            if (buffer == null || buffer.getWidth() != screenW || buffer.getHeight() != screenH) {
                buffer = Image.createImage(screenW, screenH);
            }
            draw(buffer.getGraphics());
            g.drawRegion(buffer, 0, 0, screenW, screenH, angle == 90 ? Sprite.TRANS_ROT90 : angle == 180 ? Sprite.TRANS_ROT180
                    : Sprite.TRANS_ROT270, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        pendingRefresh = false;
        // A paint of more than 100 ms sets slowMode.
        slowMode = System.currentTimeMillis() - start > 100;
    }

    private void draw(Graphics g) {
        BrowserView v = view;
        // A rotation toggled since the last layout lays the views out again before drawing.
        if (rotated != laidRotated) {
            refreshLayout(true);
        }
        if (v.needsRepaint) {
            v.needsRepaint = false;
            // Clamped once after a change, not on every paint.
            v.clamp();
        }
        int w = screenW;
        g.setClip(0, 0, w, screenH);
        g.setColor(0xFFFFFF);
        g.fillRect(0, v.top, w, v.height);
        Page p = v.currentPage;
        if (p != null) {
            g.clipRect(0, v.top, w, v.height);
            // An exception while drawing the page is dropped, so the status and soft-key bars are
            // still drawn.
            try {
                scan(g, v, p, 1, 0, 0);
            } catch (Throwable e) {
            }
            if (v.progressState == 2 && v.progress != null) {
                try {
                    v.progress.paint(g, v.height);
                } catch (Throwable e) {
                }
            }
            // The page clip is undone so the bars outside the view can be drawn.
            g.setClip(0, 0, w, screenH);
        }
        g.setFont(font);
        Page loading = v.loadingPage();
        String state = null;
        int percent = 0;
        if (loadingShown && loading != null) {
            percent = loading.getProgress();
            // Shows a percentage when the load knows one, else the size loaded so far.
            state = percent > 0 ? percent + "%" : App.formatSize(loading.getBytesLoaded());
        } else if (prefix != 0) {
            // A '#' or '*' that waits for its second key shows in the centre of the bar.
            state = String.valueOf((char) prefix);
        }
        if (statusHeight > 0) {
            bar(g, 0, p == null ? null : App.showTitle ? p.getTitle(true) : p.getUrl(), null, null);
            if (loadingShown && loading != null) {
                // The progress bar sits in the rightmost 40 px of the status bar, 2 px inside its
                // edges.
                App.drawProgressBar(g, w - 40, 2, 38, statusHeight - 4, 100, percent, false);
            }
        }
        SoftKey left = softKey(true), right = softKey(false);
        bar(g, screenH - softKeyHeight, left == null ? null : left.label, state, right == null ? null : right.label);
    }

    /** A bar of the chrome with up to three texts (left, centre, right). */
    private void bar(Graphics g, int y, String left, String centre, String right) {
        // The status bar also uses softKeyHeight; refreshLayout gives it that height or 0.
        int w = screenW, h = softKeyHeight;
        g.setColor(App.colors[7]);
        g.fillRect(0, y, w, h);
        g.setColor(0xFFFFFF);
        if (left != null) {
            // The left text gets the whole width when it is alone, else a third.
            g.drawString(App.fitText(font, left, centre == null && right == null ? w - 4 : w / 3, true, true), 2, y + 2, Graphics.TOP | Graphics.LEFT);
        }
        if (centre != null) {
            g.drawString(centre, w >> 1, y + 2, Graphics.TOP | Graphics.HCENTER);
        }
        if (right != null) {
            g.drawString(App.fitText(font, right, w / 3, true, true), w - 2, y + 2, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Goes through the lines of the page's layout data. mode 1 draws the visible lines; mode 2
     * returns the offset of the item at (hx, hy) in screen coordinates; mode 3 returns the offset
     * of the link after the access key hx. Lines above the view are read for their state only.
     */
    private int scan(Graphics g, BrowserView v, Page p, int mode, int hx, int hy) {
        byte[] d = p.data;
        int[] starts = p.lineOffsets;
        int[] bottoms = p.lineBottoms;
        short[] heights = p.lineHeights;
        short[] align = p.lineAlign;
        if (d == null || starts == null || bottoms == null || heights == null || align == null) {
            return -1;
        }
        // The focus span is the selected mark's offsets; -1 for both when nothing is selected or
        // the mark is not found.
        int j = v.selected < 0 ? -1 : p.findMarkIndex(v.selected);
        focusStart = j < 0 ? -1 : v.selected;
        focusEnd = j < 0 ? -1 : p.markEnds[j];
        // Style, colour, background and link state carry from line to line, so they start fresh
        // and lines above the view are still walked (lineMode 0) to bring them up to date.
        wFont = font;
        wColour = 0;
        bgSet = inLink = false;
        wAccess = -1;
        // Only lines laid out so far (up to currentLine) are read.
        int last = Math.min(p.currentLine, starts.length - 1);
        int bottom = v.top + v.height;
        for (int line = 0; line <= last; line++) {
            int off = starts[line];
            if (off >= d.length) {
                break;
            }
            // The last line runs to the end of the data.
            int end = line < last ? Math.min(starts[line + 1], d.length) : d.length;
            // Offsets out of order make the line run to the end of the data.
            if (end < off) {
                end = d.length;
            }
            // Screen y of the line: with v.top 20, scrollOffset 100 and the line above ending at
            // 150, the line starts at 70.
            int top = v.top - v.scrollOffset + (line == 0 ? 0 : bottoms[line - 1]);
            int lh = heights[line];
            // Lines of a collapsed range are walked for their state but are never drawn, hit or
            // used to end the loop.
            boolean shown = p.isRangeEnabled(line);
            int lineMode = 0;
            // Mode 3 looks at every line, wherever it lies.
            if (mode == 3) {
                lineMode = 3;
            } else if (shown && top >= bottom) {
                break;
            } else if (shown && top + lh > v.top) {
                lineMode = mode == 1 ? 1 : hy >= top && hy < top + lh ? 2 : 0;
            }
            if (lineMode == 1) {
                // A background set by an earlier op 12 fills every later line.
                if (bgSet) {
                    g.setColor(wBg);
                    g.fillRect(v.left, top, v.right - v.left, lh);
                }
                // In a menu, the focused mark's rows get the full-width focus bar before their
                // content is drawn.
                if (p.menuPage && off < focusEnd && end > focusStart) {
                    g.setColor(clickPending ? PRESSED_COLOUR : p.focusBarColor);
                    g.fillRect(v.left, top, v.right - v.left, lh);
                }
            }
            int found = walk(g, v, p, d, off, end, v.left + v.marginX + align[line] - v.scrollOffsetX, top, lh, lineMode, hx);
            if (found >= 0 || lineMode == 2) {
                return found;
            }
        }
        return -1;
    }

    /** One line of scan(): follows styles and colours, draws (mode 1) or finds an item (mode 2, 3). */
    private int walk(Graphics g, BrowserView v, Page p, byte[] d, int i, int end, int x, int top, int lh, int mode, int hx) {
        int lineX = x;
        while (i < end) {
            int op = d[i] & 0xFF;
            int n = next(d, i, p.legacyFormat);
            // An op that runs past the line's end is not read.
            if (n > end) {
                break;
            }
            boolean focus = i >= focusStart && i < focusEnd;
            // w stays -1 for ops that take no width, so x does not move for them.
            int w = -1, h = 0, x0 = x;
            Image img = null;
            switch (op) {
                case 84:
                case 85: {
                    // Text: byte 1 is the stored width (0 or 255: measure it), bytes 2-3 are the
                    // length of the encoded text at i + 4.
                    int len = App.readUnsignedShort(d, i + 2);
                    w = d[i + 1] & 0xFF;
                    // Decoding is skipped unless drawing, or unless mode 2 needs the width
                    // measured.
                    if (mode == 1 || mode == 2 && (w == 0 || w == 255)) {
                        if (chars.length < len) {
                            chars = new char[len];
                        }
                        int count = App.decodeChars(d, i + 4, len, chars, 0);
                        if (w == 0 || w == 255) {
                            w = wFont.charsWidth(chars, 0, count);
                        }
                        if (mode == 1) {
                            int colour = p.menuPage && focus ? p.focusTextColor : wColour;
                            // Vertically centred: with lh 20 and a 14 px font, the text starts 3
                            // px down.
                            int ty = top + ((lh - wFont.getHeight()) >> 1);
                            // Outside menus, focused text is drawn white on a box in its own
                            // colour.
                            if (focus && !p.menuPage) {
                                g.setColor(clickPending ? PRESSED_COLOUR : wColour);
                                g.fillRect(x, ty, w, wFont.getHeight());
                                colour = 0xFFFFFF;
                            }
                            g.setFont(wFont);
                            g.setColor(colour);
                            g.drawChars(chars, 0, count, x, ty, Graphics.TOP | Graphics.LEFT);
                            // The link underline is one pixel below the baseline.
                            if (inLink && App.highlightLinks) {
                                g.drawLine(x, ty + wFont.getBaselinePosition() + 1, x + w - 1, ty + wFont.getBaselinePosition() + 1);
                            }
                        }
                    }
                    break;
                }
                case 89:
                case 121: {
                    // Op 89 has a one-byte style index and op 121 a two-byte one. An index with no
                    // style gives the default font in black.
                    int index = op == 89 ? d[i + 1] & 0xFF : App.readUnsignedShort(d, i + 1);
                    FontStyle style = p.styles != null && index < p.styles.length ? p.styles[index] : null;
                    wFont = style != null && style.font != null ? style.font : font;
                    wColour = style != null ? style.color : 0;
                    break;
                }
                case 68: {
                    int c = App.readUnsignedShort(d, i + 1);
                    // 0xFFFF means no fill.
                    if (mode == 1 && c != 0xFFFF) {
                        g.setColor(App.unpackColor(c));
                        // An op at the start of the line fills from the view's left edge, else
                        // from x.
                        g.fillRect(x == lineX ? v.left : x, top, v.right - (x == lineX ? v.left : x), lh);
                    }
                    break;
                }
                case 12: {
                    wBg = App.readInt(d, i + 1) & 0xFFFFFF;
                    bgSet = true;
                    if (mode == 1) {
                        // the focused row of a menu keeps its fill when the background starts on its line
                        g.setColor(p.menuPage && i < focusEnd && end > focusStart ? clickPending ? PRESSED_COLOUR : p.focusBarColor : wBg);
                        g.fillRect(x == lineX ? v.left : x, top, v.right - (x == lineX ? v.left : x), lh);
                    }
                    break;
                }
                case 82:
                    if (mode == 1) {
                        g.setColor(App.unpackColor(App.readShort(d, i + 1)));
                        // A one-pixel rule at mid-line, inset by the margin on both sides.
                        g.fillRect(v.left + v.marginX, top + (lh >> 1), v.right - v.left - (v.marginX << 1), 1);
                    }
                    break;
                case 122:
                    // readShort is signed, so the skip can move x left.
                    x += App.readShort(d, i + 1);
                    break;
                case 37:
                case 99:
                case 104:
                case 105:
                case 112:
                case 114:
                case 115:
                case 117:
                case 120: {
                    GameState s = control(p, i);
                    if (s != null) {
                        w = s.getWidth(false);
                        h = s.getHeight();
                        if (mode == 1) {
                            // A 'c' control is aligned to the top of the line, the others are
                            // centred.
                            int sy = s.type == 'c' ? top : top + ((lh - h) >> 1);
                            s.paint(g, x, sy, lh);
                            if (focus) {
                                g.setColor(clickPending ? PRESSED_COLOUR : FOCUS_COLOUR);
                                g.drawRect(x, top + ((lh - h) >> 1), w - 1, h - 1);
                            }
                        }
                    }
                    break;
                }
                case 73:
                case 75:
                    // With bit value 2 of byte 7 set, the image starts at the margin's left edge
                    // instead of at x.
                    if ((d[i + 7] & 2) != 0) {
                        x0 = x - v.marginX;
                    }
                    img = p.getImage(App.readUnsignedShort(d, i + 5));
                    // fall through: drawn as a box of the given size
                case 74:
                    // Width in bytes 1-2 and height in bytes 3-4; op 74 never has an image, so it
                    // is drawn as a grey frame.
                    w = App.readUnsignedShort(d, i + 1);
                    h = App.readUnsignedShort(d, i + 3);
                    if (mode == 1) {
                        int iy = top + ((lh - h) >> 1);
                        if (img != null) {
                            g.drawImage(img, x0, iy, Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.setColor(0xC0C0C0);
                            g.drawRect(x0, iy, w - 1, h - 1);
                        }
                        if (focus) {
                            // Two nested frames, 2 px thick in all.
                            g.setColor(clickPending || showingImage ? PRESSED_COLOUR : FOCUS_COLOUR);
                            g.drawRect(x0, iy, w - 1, h - 1);
                            g.drawRect(x0 + 1, iy + 1, w - 3, h - 3);
                        }
                    }
                    break;
                case 76:
                case 80:
                case 87:
                case 90:
                case 94:
                case 109:
                    inLink = true;
                    // In mode 3, hx is the key code and wAccess is op - 192. With MIDP's KEY_NUM1
                    // of 49, op 241 marks the link that key 1 opens.
                    if (mode == 3 && wAccess == hx) {
                        return i;
                    }
                    break;
                case 69:
                    inLink = false;
                    break;
                default:
                    // An access-key op takes no width and skips the reset at the bottom, so its
                    // key applies to the op right after it.
                    if (op >= 192) {
                        wAccess = op - 192;
                        i = n;
                        continue;
                    }
                    // Ops 128-191 are icons from App.icons; one pixel of gap is added to the
                    // width.
                    if (op >= 128 && App.icons != null && op - 128 < App.icons.length && (img = App.icons[op - 128]) != null) {
                        w = img.getWidth() + 1;
                        if (mode == 1) {
                            g.drawImage(img, x, top + ((lh - img.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    break;
            }
            // Any op other than an access key clears the access key.
            wAccess = -1;
            if (w >= 0) {
                // A hit is x0 <= hx < x0 + w, measured from where the item starts.
                if (mode == 2 && hx >= x0 && hx < x0 + w) {
                    return i;
                }
                x = x0 + w;
            }
            i = n;
        }
        return -1;
    }

    /** The offset of the op after the one at i in the layout data (compact: 'I' lengths are shorts). */
    static int next(byte[] d, int i, boolean compact) {
        // These sizes must match walk() and the data Page writes: an op missing here counts as one
        // byte and every later offset on the line is misread.
        switch (d[i] & 0xFF) {
            case 12:
                // Op and a 4-byte colour.
                return i + 5;
            case 37:
            case 99:
            case 104:
            case 105:
            case 112:
            case 114:
            case 115:
            case 117:
            case 120:
            case 68:
            case 82:
            case 121:
            case 122:
                // Op and a 2-byte value.
                return i + 3;
            case 70:
                return i + 4 + App.readUnsignedShort(d, i + 1);
            case 73: {
                // Bytes 8-9 give the length of what precedes a length field; that field is 2 bytes
                // in compact data and 4 otherwise, and the payload follows it.
                int lengthAt = i + 10 + App.readUnsignedShort(d, i + 8);
                return compact ? lengthAt + 2 + App.readUnsignedShort(d, lengthAt) : lengthAt + 4 + App.readInt(d, lengthAt);
            }
            case 74:
                return i + 5;
            case 75:
                return i + 8;
            case 76:
            case 80:
            case 87:
            case 90:
            case 94:
            case 109:
                // Op, a 2-byte length and that many bytes.
                return i + 3 + App.readUnsignedShort(d, i + 1);
            case 84:
            case 85:
                return i + 4 + App.readUnsignedShort(d, i + 2);
            case 89:
                return i + 2;
            default:
                return i + 1;
        }
    }

    /** The form control whose tag is at offset i of the page's layout data. */
    private static GameState control(Page p, int i) {
        byte[] d = p.data;
        // i + 2 must lie in the data for the two-byte index to be read.
        if (d == null || i < 0 || i + 2 >= d.length || p.states == null) {
            return null;
        }
        switch (d[i] & 0xFF) {
            case 37:
            case 99:
            case 104:
            case 105:
            case 112:
            case 114:
            case 115:
            case 117:
            case 120:
                int index = App.readUnsignedShort(d, i + 1);
                // An index beyond p.states gives null, not an exception.
                return index < p.states.length ? p.states[index] : null;
            default:
                return null;
        }
    }

    static boolean isLink(int op) {
        return op == 76 || op == 80 || op == 87 || op == 90 || op == 94 || op == 109;
    }

    /** The soft key of the current page, or the default (options, back). */
    private SoftKey softKey(boolean left) {
        Page p = view.currentPage;
        SoftKey key = p == null ? null : left ? p.leftKey : p.rightKey;
        // A page without its own key gets options on the left and back on the right.
        return key != null ? key : left ? optionsKey : backKey;
    }

    public final void drawPanel(Graphics g, int x, int y, int w, int h, boolean shadow, boolean frame) {
        if (shadow) {
            g.setColor(0x808080);
            // The shadow is offset 2 px down and right, under the panel drawn next.
            g.fillRect(x + 2, y + 2, w, h);
        }
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, w, h);
        if (frame) {
            g.setColor(App.colors[26]);
            g.drawRect(x, y, w - 1, h - 1);
        }
    }

    /** Paints now (transfer progress). */
    public final void refreshView() {
        repaint();
        serviceRepaints();
    }

    /** Drops the drawing buffer so that everything is drawn anew. */
    public final void clearView() {
        // The next rotated paint makes a new buffer.
        buffer = null;
        view.needsRepaint = true;
    }

    /** Lays the screen out again (size, status bar, soft keys) and repaints. */
    public final void updateView() {
        // The bar heights come first, because the view rectangles are computed from them.
        refreshLayout(false);
        refreshLayout(true);
        repaint();
    }

    /** false: the bar heights from the font and settings; true: the views' rectangles. */
    public final void refreshLayout(boolean viewRects) {
        if (!viewRects) {
            // The font height plus 4; the bar text is drawn 2 px down.
            softKeyHeight = font.getHeight() + 4;
            statusHeight = App.statusBar ? softKeyHeight : 0;
            return;
        }
        screenW = getWidth();
        screenH = getHeight();
        laidRotated = rotated;
        // For 90 and 270 the drawing size is the canvas size turned: a 240 × 320 canvas is drawn
        // as 320 × 240.
        if (rotated && (rotation == 90 || rotation == 270)) {
            int s = screenW;
            screenW = screenH;
            screenH = s;
        }
        for (int i = this.views.size(); --i >= 0;) {
            BrowserView v = (BrowserView) this.views.elementAt(i);
            v.left = 0;
            // customWidth can make the view wider than the screen.
            v.right = Math.max(screenW, customWidth);
            v.top = statusHeight;
            // With a 320 px screen and 18 px bars, the view is 284 px high.
            v.height = screenH - statusHeight - softKeyHeight;
            v.clamp();
        }
    }

    /** A setting that changes the layout of pages was changed: pages are laid out anew. */
    public final void relayout() {
        updateView();
        trimCache();
    }

    /** The fonts follow the font size setting. */
    public final void reinit() {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, App.fontSize);
        headingFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, App.fontSize);
        updateView();
    }

    /** The pages kept for going back are dropped (they were laid out for other settings). */
    public final void trimCache() {
        view.invalidate(false);
    }

    /** trimCache, and the shown page starts again at its top. */
    public final void resetPage() {
        trimCache();
        view.scrollOffset = 0;
        view.selected = -1;
    }

    public final void applySettings(boolean save) {
        setFullScreenMode(App.fullScreen);
        view.fitWidth = App.fitWidth;
        updateView();
        // a message shown now (the new password's) shows this screen again when it closes
        if (!(display.getCurrent() instanceof Alert)) {
            timer.schedule(new TimedAction(19), 200);
        }
        if (save) {
            App.saveSettings();
        }
    }

    /** With notify on, the backlight flashes when a page finished loading while another screen was shown. */
    public final void setNotify(boolean on) {
        notify = on;
    }

    protected final void sizeChanged(int w, int h) {
        // The shown screen lays out again 50 ms later through TimedAction 1; any other instance
        // does it at once.
        if (App.browserScreen == this) {
            timer.schedule(new TimedAction(1), 50);
        } else {
            refreshLayout(true);
        }
    }

    protected final void showNotify() {
        refreshLayout(true);
    }

    // ---------------------------------------------------------------- loading

    /** A view's page changed (TimedAction 0 brings the screen up to date). */
    public final void onPage(BrowserView v) {
        if (owner == null) {
            // the program has ended (destroyApp): a load that stops now finds the timer cancelled
            return;
        }
        // Only the current view goes through the timer; another view updates at once.
        if (v == view) {
            timer.schedule(new TimedAction(0), 0);
        } else {
            v.update();
        }
    }

    /** While a page loads: shows its newest state; a due automatic reload starts. */
    public final void processNext() {
        update();
        if (needsReload) {
            needsReload = false;
            view.refresh(false);
        }
        // busy is cleared only once no load runs.
        if (!view.isPageLoading()) {
            busy = false;
        }
        repaint();
    }

    /** No page loads: the last state is shown and the loading indicator goes off. */
    public final void handleIdle() {
        update();
        // The flash needs the indicator to be showing, so it only follows loads longer than 300
        // ms.
        if (notify && loadingShown && display.getCurrent() != this) {
            display.flashBacklight(1000);
        }
        setLoading(false, view);
        busy = false;
        // A deferred relayout runs once the load is over.
        if (needRefresh) {
            needRefresh = false;
            updateView();
        }
        repaint();
    }

    /** Runs view.update() on the timer; the autosave (TimedAction 23) starts once a page is shown. */
    private void update() {
        try {
            view.update();
        } catch (Throwable e) {
        }
        // A new page clears the pressed and image-press looks of the old one.
        if (view.currentPage != shown) {
            shown = view.currentPage;
            clickPending = showingImage = false;
        }
        // Scheduled once: a minute after the first page shows, then every minute.
        if (!autosave && view.currentPage != null) {
            autosave = true;
            timer.schedule(new TimedAction(23), 60000, 60000);
        }
    }

    /** Each second (TimedAction 3): an automatic reload falls due. */
    public final void checkAutoReload() {
        BrowserView v = view;
        // refreshInterval is in seconds: 30 means 30000 ms since loadedAt. processNext starts the
        // reload.
        if (v.autoRefresh && v.refreshInterval > 0 && !v.isPageLoading()
                && System.currentTimeMillis() - v.loadedAt >= v.refreshInterval * 1000L) {
            needsReload = true;
        }
    }

    public final boolean isBusy() {
        return busy || view.isPageLoading();
    }

    /** The loading indicator shows when a load runs longer than 300 ms (TimedAction 12). */
    public final void setLoading(boolean on, BrowserView v) {
        if (v != view) {
            return;
        }
        if (!on) {
            loadingShown = false;
            // Turning off also cancels an indicator that is still waiting for its 300 ms.
            if (loadingTask != null) {
                loadingTask.cancel();
                loadingTask = null;
            }
        } else if (!loadingShown && loadingTask == null) {
            // Nothing shows yet, so there is no repaint.
            timer.schedule(loadingTask = new TimedAction(12), 300);
            return;
        }
        repaint();
    }

    /** Memory ran out at the given stage: frees up to that stage for the view. */
    public final void outOfMemory(int stage, BrowserView v) {
        // Frees one more step per stage and stops at the first step that frees nothing. Only steps
        // after the second (all true) may clear the image cache.
        for (int i = 0; i <= stage && releaseMemory(v, i > 1); i++) {
        }
        v.needsRepaint = true;
        repaint();
    }

    /** Frees something for a view that needs memory; false when nothing was left to free. */
    public final boolean releaseMemory(BrowserView v, boolean all) {
        boolean freed = v.invalidate(false);
        Page p = v.currentPage;
        // The images of a page that is still loading are kept.
        if (!freed && p != null && p.images != null && p != v.loadingPage()) {
            p.images = null;
            freed = true;
        }
        if (!freed && all && !v.imageCache.isEmpty()) {
            v.imageCache.clear();
            freed = true;
        }
        // Runs after every step, whether or not anything was freed.
        System.gc();
        return freed;
    }

    /** The pixels of a page icon ('X' record): 3 (RGB), 2 (RGB 5-6-5) or 1 (grey) bytes each; highlighted ones lighter. */
    public final int[] decodeRgb(byte[] bytes, int count, boolean highlighted) {
        int[] pixels = new int[count];
        // Bytes per pixel follow from the array length: 48 bytes for 16 pixels gives 3. No pixels
        // give an all-zero array.
        int perPixel = count > 0 ? bytes.length / count : 0;
        for (int i = 0; i < count && perPixel > 0; i++) {
            // Grey puts the same byte in red, green and blue: 0x40 becomes 0x404040.
            int rgb = perPixel >= 3 ? (bytes[3 * i] & 0xFF) << 16 | App.readUnsignedShort(bytes, 3 * i + 1) : perPixel == 2 ? App.unpackColor(App.readShort(bytes, 2 * i)) : (bytes[i] & 0xFF) * 0x010101;
            if (highlighted) {
                // Halves each channel and adds 0x80. The mask keeps bits from crossing into the
                // next channel. Black becomes 0x808080 and white stays 0xFFFFFF.
                rgb = (rgb >> 1 & 0x7F7F7F) + 0x808080;
            }
            // Every pixel is fully opaque.
            pixels[i] = 0xFF000000 | rgb;
        }
        return pixels;
    }

    /** The saved copy of a page in the disk cache as a Page (cacheIndex: its index there, cacheName: its file). */
    public final Page findPage(BrowserView v, String url, String original, boolean exact) {
        if (!cacheEnabled()) {
            return null;
        }
        ItemData record = cache.findRecord(url, original, exact);
        if (record == null) {
            return null;
        }
        Page p = new Page(this, v, url, record.pageTitle, null, false);
        // The entry of the new Page is kept unless the record has a payload.
        if (record.payload != null) {
            p.entry = record.payload;
        }
        p.buffer = record.buffer;
        p.states = record.states;
        p.anchor = record.anchor;
        p.referrer = record.referrer;
        p.cacheIndex = cache.entries.indexOf(cache.findEntryByKey(record.fileName));
        p.cacheName = record.fileName;
        return p;
    }

    final boolean cacheEnabled() {
        return diskCacheEnabled && App.useCache && cache != null && cache.entries != null;
    }

    /** The entry (or page) with the URL in the view's history, or in any view's when all. */
    public final Object findVisited(BrowserView v, String url, Object entry, boolean all) {
        if (entry != null) {
            // A given entry replaces url with its own URL.
            url = v.urlOf(entry);
        }
        for (int i = views.size(); --i >= 0;) {
            BrowserView other = (BrowserView) views.elementAt(i);
            // Without all, only v's own history is searched.
            Object found = other == v || all ? other.findEntry(url) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Closes a view of its own (a task's), else goes back in it. */
    public final void closeView(boolean reload, BrowserView v) {
        // The first view is never closed: there, and with a single view, this goes back instead.
        if (views.size() > 1 && v != views.elementAt(0)) {
            v.stop();
            views.removeElement(v);
            if (view == v) {
                // Closing the current view makes the first view current.
                view = (BrowserView) views.elementAt(0);
            }
            updateView();
        } else {
            v.goBack(reload);
        }
    }

    // ---------------------------------------------------------------- navigation

    public final void open(String url) {
        view.loadUrl(url, false, true, null, null);
    }

    /** Opens a built-in page; a context menu (TimedAction 25) remembers the focused link. */
    public final void showPage(int code) {
        Page p = view.currentPage;
        // A long press keeps the focused link for the context menu and is cleared here, so it
        // counts once.
        if (longPress) {
            longPress = false;
            pendingLink = p == null ? null : p.getStringAt(view.selected);
        }
        // no step of the history: the text viewer drawn again after a replace (30323) takes the place of the
        // form, the local list as a folder chooser (every mode but the file manager's, 15) that of its page
        view.loadUrl(App.pageUrl(code), false, code != 30323 && (code != 26189 || view.mode == 15), null, null);
    }

    /** Redisplays the view after its page was laid out again in place. */
    public final void show(boolean now, BrowserView v) {
        v.needsRepaint = true;
        if (now && v == view && !(display.getCurrent() instanceof Alert)) {
            display.setCurrent(this);
        }
        repaint();
    }

    public final void show(Displayable d) {
        display.setCurrent(d);
    }

    /** Shows the browser again (a media player goes on in the background). */
    public final void returnToBrowser() {
        display.setCurrent(this);
        updateView();
    }

    /** Opens the call page of a number (a tel: link, or the label of a page's call key). */
    private void call(Page p, String number) {
        p.callNumber = number;
        // "tel:" is added only when it is not already there.
        view.loadUrl(number.startsWith("tel:") ? number : "tel:" + number, false, true, null, null);
    }

    /** Leaves the program (the EXIT soft key and the menu's exit entry); destroyApp saves the state. */
    public final void exit() {
        Browser midlet = owner;
        // MIDP's notifyDestroyed does not call destroyApp, so it is called here first.
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    final void perform(int action) {
        BrowserView v = view;
        if (!App.licenseAccepted) {
            return; // until the licence is accepted, its page is all there is: no key actions
        }
        switch (action) {
            case BACK:
                v.goBack(false);
                break;
            case FORWARD:
                v.goForward();
                break;
            case RELOAD:
                v.refresh(true);
                break;
            case STOP:
                v.abort(false);
                break;
            case PAGE_UP:
            case PAGE_DOWN:
                scrollPage(action == PAGE_DOWN);
                break;
            case START:
                open(App.homeUrl);
                break;
            case BOOKMARKS:
            case TOP_BOOKMARKS:
                showPage(98);
                break;
            case HISTORY:
                showPage(87);
                break;
            case FIND:
                // the text viewer (keys OK and Close) has the find-and-replace form
                Page p = v.currentPage;
                showPage(p != null && p.leftKey == okKey && p.rightKey == closeKey ? 53251 : 29556);
                break;
            case MENU:
                showPage(MENU_PAGE);
                break;
            case KEYS:
                showPage(76);
                break;
            case HELP:
                showPage(75);
                break;
            case ABOUT:
                showPage(89);
                break;
            case ADD_BOOKMARK:
                showPage(101);
                break;
            case GO_TO:
                edit(new GameState('x', "q", "", "goto:///", 0, v.right - v.left, TextField.URL), App.text(GO_TO));
                break;
            case FULL_SCREEN:
                App.fullScreen = !App.fullScreen;
                // The new value is saved at once.
                applySettings(true);
                break;
            case SWITCH_VIEW:
                if (views.size() > 1) {
                    // Goes to the next view and wraps: with 3 views, the third goes back to the
                    // first.
                    view = (BrowserView) views.elementAt((views.indexOf(v) + 1) % views.size());
                    updateView();
                }
                break;
            default:
                break;
        }
    }

    /** The action of a number key (hash: after '#'); 0 for none. */
    public final int keyAction(int key, boolean hash) {
        // MIDP key codes 0-9 are consecutive, so the code minus KEY_NUM0 is the table index. Any
        // other key gives 0.
        return key < KEY_NUM0 || key > KEY_NUM9 ? 0 : (hash ? HASH_ACTIONS : DIGIT_ACTIONS)[key - KEY_NUM0];
    }

    /** Navigation keys as game actions (1 up, 2 left, 5 right, 6 down, 8 fire), the soft keys as -6/-7, other keys as they are. */
    public final int getKeyAction(int key) {
        // The soft keys keep their codes (left -6, right -7) and never go to getGameAction.
        if (key == -6 || key == -7) {
            return key;
        }
        if (key >= KEY_NUM0 && key <= KEY_NUM9 || key == KEY_POUND || key == KEY_STAR) {
            // Digits, '#' and '*' come back as themselves before getGameAction could map them to
            // directions; with navKeys, only 2, 4, 5, 6 and 8 act as arrows and fire.
            if (App.navKeys) {
                switch (key) {
                    case KEY_NUM2:
                        return UP;
                    case KEY_NUM4:
                        return LEFT;
                    case KEY_NUM5:
                        return FIRE;
                    case KEY_NUM6:
                        return RIGHT;
                    case KEY_NUM8:
                        return DOWN;
                    default:
                        break;
                }
            }
            return key;
        }
        // MIDP's getGameAction throws for a code it does not know; the raw code is then used.
        try {
            int action = getGameAction(key);
            if (action == UP || action == DOWN || action == LEFT || action == RIGHT || action == FIRE) {
                return action;
            }
        } catch (Exception e) {
        }
        return key;
    }

    protected final void keyPressed(int code) {
        App.onKeyInput();
        long now = System.currentTimeMillis();
        int key = getKeyAction(code);
        // An earlier '#' or '*' counts as a prefix only when this key follows within 1.5 s.
        int first = lastKeyTime != -1 && now - lastKeyTime < 1500 ? prefix : 0;
        // Every key clears the prefix, so a prefix applies once.
        prefix = 0;
        lastKeyTime = now;
        if (first != 0) {
            if (key == KEY_POUND || key == KEY_STAR) {
                // '#' '#' is go to, '#' '*' top bookmarks, '*' '#' add bookmark, '*' '*' full
                // screen.
                perform(first == KEY_POUND ? key == KEY_POUND ? GO_TO : TOP_BOOKMARKS : key == KEY_POUND ? ADD_BOOKMARK : FULL_SCREEN);
                repaint();
                return;
            }
            // With navKeys on, 4 and 6 arrive as LEFT and RIGHT, so '#' 4 and '#' 6 switch the
            // view too.
            if (first == KEY_POUND && (key == LEFT || key == RIGHT)) {
                perform(SWITCH_VIEW);
                return;
            }
            if (first == KEY_POUND && key >= KEY_NUM0 && key <= KEY_NUM9) {
                perform(keyAction(key, true));
                return;
            }
        }
        // A lone '#' or '*' does nothing yet: it waits up to 1.5 s for its second key and shows in
        // the status bar meanwhile.
        if (key == KEY_POUND || key == KEY_STAR) {
            prefix = key;
            repaint();
            return;
        }
        key(key);
        repaint();
    }

    protected final void keyRepeated(int code) {
        int key = getKeyAction(code);
        // Only arrows repeat; fire, digits and soft keys act once per press.
        if (key == UP || key == DOWN || key == LEFT || key == RIGHT) {
            key(key);
        }
    }

    private void key(int key) {
        BrowserView v = view;
        switch (key) {
            case -6:
            case -7:
                pressSoftKey(key == -6);
                break;
            case UP:
            case DOWN:
                moveFocus(key == DOWN);
                break;
            case LEFT:
            case RIGHT:
                scrollPage(key == RIGHT);
                break;
            case FIRE:
                activate(v.selected, FIRE);
                break;
            default:
                if (key >= KEY_NUM0 && key <= KEY_NUM9) {
                    Page p = v.currentPage;
                    // A digit first opens the link marked with its access key and falls back to
                    // its key action only when there is none.
                    int m = p == null ? -1 : scan(null, v, p, 3, key, 0);
                    if (m >= 0) {
                        v.selected = m;
                        activate(m, key);
                    } else {
                        perform(keyAction(key, false));
                    }
                }
                break;
        }
    }

    private void pressSoftKey(boolean left) {
        SoftKey key = softKey(left);
        Page p = view.currentPage;
        if (key == sendKey && p != null && p.smsPage) {
            // the SMS page: its number and text go out in the background; the page is left
            new SmsSender(this, smsNumber, smsBody, true).start();
            view.goBack(false);
            return;
        }
        // The call key only calls while the page has callPending set; otherwise it acts by its
        // type below.
        if (key == callKey && p != null && p.callPending) {
            if (p.isLocal()) {
                // the call page: TimedAction 7 hands its tel: URL to the phone
                timer.schedule(new TimedAction(7), 0);
            } else {
                call(p, App.nonNull(p.callNumber));
            }
            return;
        }
        switch (key.type) {
            case SoftKey.SUBMIT:
                submit(p, focusedControl(p));
                break;
            case SoftKey.BACK:
            case SoftKey.CANCEL:
                view.goBack(false);
                break;
            case SoftKey.OK:
                GameState s = focusedControl(p);
                // OK follows a focused link first, then sends a form, else goes back.
                if (p != null && view.selected >= 0 && isLink(p.byteAt(view.selected))) {
                    activate(view.selected, FIRE);
                } else if (s != null) {
                    submit(p, s);
                } else {
                    view.goBack(false);
                }
                break;
            case SoftKey.MENU:
                showPage(MENU_PAGE);
                break;
            case SoftKey.EXIT:
                exit();
                break;
            case SoftKey.PAGE:
                // A PAGE key opens the page whose code is its priority: startPageKey opens 43690.
                showPage(key.priority);
                break;
            case SoftKey.ACCEPT:
                // Once the licence is accepted, the accept key only goes back.
                if (App.licenseAccepted) {
                    view.goBack(false);
                    break;
                }
                App.licenseAccepted = true;
                App.saveSettings();
                view.loadUrl(App.homeUrl, false, false, null, null); // the licence is no step of the history
                break;
            default:
                break;
        }
    }

    /** The focused form control, else the first control of a form on the page. */
    private GameState focusedControl(Page p) {
        GameState s = p == null ? null : control(p, view.selected);
        // The first control with a form URL is used only when nothing is focused. A focused
        // control without one gives null.
        for (int i = 0; s == null && p != null && p.states != null && i < p.states.length; i++) {
            if (p.states[i] != null && p.states[i].url != null) {
                s = p.states[i];
            }
        }
        return s != null && s.url != null ? s : null;
    }

    /** Moves the focus to the next or previous link or control in view, else scrolls. */
    private void moveFocus(boolean down) {
        BrowserView v = view;
        Page p = v.currentPage;
        if (p == null || p.data == null || p.lineOffsets == null) {
            return;
        }
        int top = v.scrollOffset, bottom = top + v.height;
        int cur = v.selected;
        // A focus scrolled out of view is ignored, and the search starts from the edge of the
        // view.
        if (cur >= 0 && outOfView(p, cur)) {
            cur = -1;
        }
        if (cur < 0) {
            int line = lineAt(p, down ? top : bottom - 1);
            // Down starts just before the first visible line; up starts at the start of the line
            // after the last visible one, or at the data end on the last laid-out line. With no
            // line there, the search covers all the data.
            cur = line < 0 ? (down ? -1 : p.data.length) : down ? p.lineOffsets[line] - 1 : line < p.currentLine ? p.lineOffsets[line + 1] : p.data.length;
        }
        int m = down ? p.findNextMark(cur, false, cur < 0) : p.findPrevMark(cur, false);
        // A mark is taken only if it reaches into the view from the side we move to; otherwise
        // half a screen is scrolled.
        if (m >= 0 && (down ? markTop(p, m) < bottom : markBottom(p, m) > top)) {
            v.selected = m;
            if (down && markBottom(p, m) > bottom) {
                // Scrolls until the mark's bottom shows, but never past its top: a mark from 500
                // to 900 in a 300 px view gives 500.
                v.scrollOffset = Math.min(markBottom(p, m) - v.height, markTop(p, m));
            } else if (!down && markTop(p, m) < top) {
                // Scrolls until the mark's top shows, unless the mark is taller than the view: 100
                // to 600 in 300 px gives 300, which shows its bottom.
                v.scrollOffset = Math.max(markTop(p, m), markBottom(p, m) - v.height);
            }
            v.clamp();
        } else {
            // A negative dy moves the content up, which shows what lies below.
            scroll(down ? -(v.height >> 1) : v.height >> 1);
        }
        repaint();
    }

    private void scrollPage(boolean down) {
        // One line overlaps between pages. The step is at least 1 px.
        int step = Math.max(view.height - font.getHeight(), 1);
        scroll(down ? -step : step);
    }

    /** Moves the content by dy px (positive: down, as BrowserView.move); a focus that leaves the view is dropped. */
    private void scroll(int dy) {
        BrowserView v = view;
        v.move(0, dy, true);
        Page p = v.currentPage;
        if (p != null && v.selected >= 0 && outOfView(p, v.selected)) {
            v.selected = -1;
        }
    }

    /** The mark m lies wholly above or below the view. */
    private boolean outOfView(Page p, int m) {
        return markBottom(p, m) <= view.scrollOffset || markTop(p, m) >= view.scrollOffset + view.height;
    }

    private static int markTop(Page p, int m) {
        return BrowserView.lineTop(p, p.lineForOffset(m));
    }

    private static int markBottom(Page p, int m) {
        int j = p.findMarkIndex(m);
        // The end line is capped at currentLine, the last laid-out line.
        int line = j < 0 ? p.lineForOffset(m) : Math.min(p.markEndLines[j], p.currentLine);
        return p.lineBottoms[line];
    }

    /** The shown line at content y, or -1. */
    private static int lineAt(Page p, int y) {
        int previous = 0;
        // A line holds the content y from the bottom of the line above up to its own bottom,
        // excluded.
        for (int line = 0; line <= p.currentLine; line++) {
            int end = p.lineBottoms[line];
            if (y >= previous && y < end) {
                return line;
            }
            previous = end;
        }
        return -1;
    }

    /** Follows the link or operates the control whose mark is at m (key: the key that did it). */
    private void activate(int m, int key) {
        Page p = view.currentPage;
        if (p == null || m < 0) {
            return;
        }
        if (isLink(p.byteAt(m))) {
            // clickTimer is cleared unless a click is pending.
            if (!clickPending) {
                clickTimer = null;
            }
            showingImage = imageFocused();
            timer.schedule(new TimedAction(24), 0);
            String target = p.getStringAt(m);
            // A section link opens or closes its range instead of loading. The state of the home
            // page's first two sections goes to App.
            if (target != null && target.startsWith(App.sectionPrefix)) {
                int section = App.parseInt(target.substring(App.sectionPrefix.length()), -1);
                // A section number out of range is loaded as an ordinary link below.
                if (section >= 0 && section < p.rangeCount) {
                    p.setRangeEnabled(p.rangeStart[section], !p.rangeExpanded[section]);
                    if (p.getUrl().equals(App.homeUrl) && section < 2) {
                        App.homeFirstSectionOpen = p.rangeExpanded[0];
                        App.homeSecondSectionOpen = p.rangeCount > 1 && p.rangeExpanded[1];
                    }
                    view.clamp();
                    return;
                }
            }
            if (target != null && target.startsWith("tel:")) {
                call(p, target);
            } else if (target != null) {
                // Through unlock, a link to the settings menu asks for the password when
                // protectSettings is on.
                unlock(target, false);
            }
            return;
        }
        GameState s = control(p, m);
        if (s == null) {
            return;
        }
        switch (s.type) {
            case 's':
                s.open(this, key);
                break;
            case 'x':
            case 'p':
            case 'a':
                edit(s, s.getCaption());
                break;
            case 'c':
                s.checked = !s.checked;
                break;
            case 'r':
                // A radio button unchecks the others with the same form and name; a null name
                // matches only null.
                for (int i = p.states.length; --i >= 0;) {
                    GameState r = p.states[i];
                    if (r != null && r.type == 'r' && r.formId == s.formId && (r.name == null ? s.name == null : r.name.equals(s.name))) {
                        r.checked = r == s;
                    }
                }
                break;
            // Activating a control of type 'h' does nothing.
            case 'h':
                break;
            // Any other type acts as a button and sends its form.
            default:
                submit(p, s);
                break;
        }
        repaint();
    }

    /** Sends the form of a control (with s as the pressed button); a control of no page sends only itself. */
    final void submit(Page p, GameState s) {
        if (s == null || s.url == null) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        // -1 when s is not one of the page's controls; then only s itself is sent.
        int i = p == null ? -1 : indexOf(p.states, s);
        for (int k = 0; i >= 0 && k < p.states.length; k++) {
            GameState c = p.states[k];
            // Skipped: no name, another form, any of the types u, b, e, i and % other than the
            // pressed control itself, and unchecked 'c' and 'r' controls.
            if (c == null || App.isEmpty(c.name) || c.formId != s.formId || c != s && "ubei%".indexOf(c.type) >= 0
                    || (c.type == 'c' || c.type == 'r') && !c.checked) {
                continue;
            }
            String part = c.buildQuery();
            if (part.length() > 0) {
                // Parts are joined with '&'; empty parts are left out.
                sb.append(sb.length() > 0 ? "&" : "").append(part);
            }
        }
        String query = i >= 0 ? sb.toString() : s.buildQuery();
        // a built-in page decodes some texts with '+' and some without: a blank goes to it as %20 ('+' is %2B)
        for (int k; App.isInternalUrl(s.url) && (k = query.indexOf('+')) >= 0;) {
            // "a+b" becomes "a%20b".
            query = query.substring(0, k) + "%20" + query.substring(k + 1);
        }
        view.loadUrl(s.url, false, true, null, query);
    }

    /** Opens the text editor for a text control (TimedAction 4 and 5 bring the text back). */
    private void edit(GameState s, String title) {
        // The editor holds at least 16 characters.
        int size = Math.max(App.editorSize, 16);
        String text = s.value == null ? "" : s.value;
        PagedTextBox box;
        try {
            // MIDP's TextBox throws when the constraints are not supported or the text does not
            // fit them; the box is then made with ANY.
            box = new PagedTextBox(title, text, size, size, s.constraints, s);
        } catch (IllegalArgumentException e) {
            box = new PagedTextBox(title, text, size, size, TextField.ANY, s);
        }
        // The commands are made once and shared by every box.
        if (okCommand == null) {
            okCommand = new Command(App.text(0), Command.OK, 1);
            cancelCommand = new Command(App.text(1), Command.CANCEL, 2);
            // Their order is the index that commandAction switches on (0-5).
            boxCommands = new Command[] {new Command(App.text(616), Command.SCREEN, 3), new Command(App.text(173), Command.SCREEN, 4),
                    new Command(App.text(615), Command.SCREEN, 5), new Command(App.text(588), Command.SCREEN, 6),
                    new Command(App.text(589), Command.SCREEN, 7), new Command(App.text(17), Command.SCREEN, 8)};
        }
        box.addCommand(okCommand);
        box.addCommand(cancelCommand);
        for (int i = 0; i < boxCommands.length; i++) {
            box.addCommand(boxCommands[i]);
        }
        box.setCommandListener(this);
        TimedAction task = new TimedAction(18);
        task.textBox = box;
        task.label = title;
        // TimedAction 18 runs at once and then every second; restart ends the previous box's task.
        boxTimer = restart(boxTimer, task, 1000);
        display.setCurrent(box);
    }

    public final void commandAction(Command c, Displayable d) {
        if (d == passwordBox) {
            boolean ok = c.getCommandType() == Command.OK;
            if (ok && !passwordBox.getString().equals(App.password)) {
                alert(App.text(66), App.text(581), AlertType.ERROR, Alert.FOREVER); // refused: back to the box
                return;
            } else if (ok) {
                view.loadUrl(lockedUrl, false, true, null, null);
            } else if (view.currentPage == null) {
                exit(); // cancelled at the start: the program ends
                return;
            }
        } else if (d instanceof PagedTextBox) {
            PagedTextBox box = (PagedTextBox) d;
            // OK, Cancel and other commands are not in boxCommands (-1), so they reach the checks
            // below.
            switch (indexOf(boxCommands, c)) {
                case 0:
                    box.startSelection();
                    return;
                case 1:
                    // the copied text joins the history only while the setting keeps it
                    box.copySelection(App.keepHistory);
                    return;
                case 2:
                    box.paste(true);
                    return;
                case 3:
                    box.previousPage();
                    return;
                case 4:
                    box.nextPage();
                    return;
                case 5:
                    // the kept input history: the text chosen is inserted at the cursor
                    ItemList list = new ItemList(App.text(17), List.IMPLICIT, PagedTextBox.history, box, null);
                    for (int i = 0; list.items != null && i < list.items.size(); i++) {
                        list.append((String) list.items.elementAt(i), null);
                    }
                    list.addCommand(cancelCommand);
                    list.setCommandListener(this);
                    display.setCurrent(list);
                    return;
                default:
                    break;
            }
            // Only OK stores the text, and the cached text is dropped so it is built again. Cancel
            // keeps the old value.
            if (c.getCommandType() == Command.OK && box.state != null) {
                box.state.value = box.getText();
                box.state.cachedText = null;
                TimedAction task = new TimedAction(4);
                task.target = box;
                timer.schedule(task, 0);
                return;
            }
        } else if (d instanceof ItemList) {
            ItemList list = (ItemList) d;
            GameState s = list.state;
            int index = list.getSelectedIndex();
            // A list with an input is the history list: the chosen text goes into the box, and the
            // box shows again after OK or cancel.
            if (list.input != null) {
                if (c != cancelCommand && index >= 0) {
                    list.input.insertText((String) list.items.elementAt(index), true);
                }
                display.setCurrent(list.input);
                return;
            }
            // The next page of entries, wrapping: with 3 pages, the third goes back to the first.
            // In a single choice of more than 50 items, the last entry works as "more".
            if (c == moreCommand || !s.multi && s.itemCount > 50 && index == list.size() - 1 && c != infoCommand) {
                s.pageIndex = (s.pageIndex + 1) % s.keys.length;
                list.populate();
                return;
            }
            if (c == infoCommand) {
                if (index >= 0) {
                    showMessage(null, list.getString(index), s.getCaption(), 0);
                }
                return;
            }
            if (s.multi) {
                // A multiple choice takes all the flags; a single one takes the index.
                boolean[] flags = new boolean[list.size()];
                list.getSelectedFlags(flags);
                s.setSelection(flags);
            } else {
                s.select(index);
            }
            s.cachedText = null;
            // Full screen follows the setting, or the hint, which applies once.
            setFullScreenMode(App.fullScreen || fullScreenHint);
            fullScreenHint = false;
        }
        display.setCurrent(this);
    }

    // ---------------------------------------------------------------- pointer

    /** Canvas coordinates to drawing coordinates (the screen may be drawn rotated). */
    private int[] unrotate(int x, int y) {
        int angle = rotated ? rotation : 0;
        // For 90°, with a drawing height of 240, canvas point (10, 20) becomes (20, 229).
        return angle == 90 ? new int[] {y, screenH - 1 - x} : angle == 180 ? new int[] {screenW - 1 - x, screenH - 1 - y}
                : angle == 270 ? new int[] {screenW - 1 - y, x} : new int[] {x, y};
    }

    protected final void pointerPressed(int x, int y) {
        int[] point = unrotate(x, y);
        long now = System.currentTimeMillis();
        pointerDown = true;
        dragged = pressConsumed = false;
        touchStartTime = lastPointerTime = now;
        pressX = dragX = point[0];
        pressY = dragY = point[1];
        dragDx = dragDy = 0;
        // A tap on the soft-key bar presses the left key in the left half and the right key in the
        // right half; the rest of the gesture is ignored.
        if (point[1] >= screenH - softKeyHeight) {
            pressConsumed = true;
            pressSoftKey(point[0] < screenW >> 1);
            return;
        }
        Page p = view.currentPage;
        // A tap above the view (the status bar) hits nothing.
        int m = p == null || point[1] < view.top ? -1 : mark(p, scan(null, view, p, 2, point[0], point[1]));
        if (m >= 0) {
            view.selected = m;
            repaint();
        }
        cancelTapTimer();
        if (p != null) {
            // After 1 s, TimedAction 25 handles the press as a long press unless a drag or release
            // cancels it first.
            timer.schedule(tapTimer = new TimedAction(25), 1000);
        }
    }

    protected final void pointerDragged(int x, int y) {
        int[] point = unrotate(x, y);
        // A drag starts after 8 px of movement (|dx| + |dy|): 5 right and 3 down is enough.
        // Presses on the soft keys never drag.
        if (pressConsumed || !dragged && Math.abs(point[0] - pressX) + Math.abs(point[1] - pressY) < 8) {
            return;
        }
        if (!dragged) {
            dragged = true;
            cancelTapTimer();
        }
        // Movement since the last event; the last one is kept as the fling speed.
        dragDx = point[0] - dragX;
        dragDy = point[1] - dragY;
        dragX = point[0];
        dragY = point[1];
        view.move(dragDx, dragDy, true);
        lastPointerTime = System.currentTimeMillis();
        pendingRefresh = true;
    }

    protected final void pointerReleased(int x, int y) {
        int[] point = unrotate(x, y);
        pointerDown = longPress = false;
        cancelTapTimer();
        lastPointerTime = System.currentTimeMillis();
        if (pressConsumed) {
            pressConsumed = false;
            return;
        }
        // {0 tap / 1 fling, x, y, dx, dy}; a tap carries no speed.
        pendingEvent = dragged ? new int[] {1, point[0], point[1], dragDx, dragDy} : new int[] {0, point[0], point[1], 0, 0};
        gestureActive = true;
        // One TimedAction 2 runs every 50 ms; while it runs, it takes up the new event instead of
        // a second task starting.
        if (pendingTask == null) {
            pumpTimer = restart(pumpTimer, pendingTask = new TimedAction(2), 50);
        }
    }

    /** The end of a gesture (TimedAction 2): a tap activates the item there, a fling scrolls on and slows down. */
    public final void handleEvent(Object event, int ms) {
        int[] gesture = (int[]) event;
        if (gesture == null) {
            gestureActive = false;
            return;
        }
        if (gesture[0] == 0) {
            // A tap is handled once and ends the gesture.
            pendingEvent = null;
            gestureActive = false;
            Page p = view.currentPage;
            try {
                int m = p == null ? -1 : mark(p, scan(null, view, p, 2, gesture[1], gesture[2]));
                if (m >= 0) {
                    view.selected = m;
                    activate(m, 0);
                }
            } catch (Throwable e) {
            }
            return;
        }
        view.move(gesture[3], gesture[4], true);
        // Each step keeps three quarters of the speed, rounded toward 0: 40, 30, 22, 16 px.
        gesture[3] = gesture[3] * 3 / 4;
        gesture[4] = gesture[4] * 3 / 4;
        // The fling ends when both speeds are below 2 px, or after 5 s.
        if (Math.abs(gesture[3]) < 2 && Math.abs(gesture[4]) < 2 || ms > 5000) {
            pendingEvent = null;
            gestureActive = false;
        }
        pendingRefresh = true;
    }

    /** The mark (link or control) that contains the layout offset, or -1. */
    private static int mark(Page p, int offset) {
        // findPrevMark looks before its argument, so offset + 1 also finds a mark that starts at
        // the offset.
        int m = offset < 0 ? -1 : p.findPrevMark(offset + 1, false);
        int j = m < 0 ? -1 : p.findMarkIndex(m);
        // The mark must also end after the offset, or the offset lies between marks.
        return j >= 0 && p.markEnds[j] > offset ? m : -1;
    }

    /** The index of o in a, -1 when it is not there (or a is null). */
    static int indexOf(Object[] a, Object o) {
        int i = a == null ? 0 : a.length;
        // Compares references, not equals(), from the end.
        while (--i >= 0 && a[i] != o) {
        }
        return i;
    }

    /**
     * Runs a periodic task on a timer of its own, ending the one before: MicroEmulator's timer
     * cannot cancel a periodic task once it has run, so the task's own cancel() would not end it.
     */
    private static Timer restart(Timer old, TimedAction task, long period) {
        if (old != null) {
            old.cancel();
        }
        Timer t = new Timer();
        // The first run is at once, then one every period.
        t.schedule(task, 0, period);
        return t;
    }

    public final void cancelTapTimer() {
        if (tapTimer != null) {
            tapTimer.cancel();
            tapTimer = null;
        }
    }

    /** The focused item shows an image. */
    public final boolean imageFocused() {
        Page p = view.currentPage;
        int m = view.selected;
        int j = p == null || m < 0 ? -1 : p.findMarkIndex(m);
        if (j < 0) {
            return false;
        }
        byte[] d = p.data;
        // The focused mark's ops are walked: ops 73 and 75 are images, and op 105 also counts.
        for (int i = m, end = Math.min(p.markEnds[j], d.length); i < end; i = next(d, i, p.legacyFormat)) {
            int op = d[i] & 0xFF;
            if (op == 73 || op == 75 || op == 105) {
                return true;
            }
        }
        return false;
    }

    /** The shown page came from the network (not built-in or local). */
    public final boolean isRemote() {
        Page p = view.currentPage;
        return p != null && !p.isLocal();
    }

    // ---------------------------------------------------------------- messages

    public final void showError(String text) {
        alert(null, text, AlertType.ERROR, Alert.FOREVER);
    }

    /** A message box: kind (used as title when there is none), text, title, time in ms (0: until dismissed). */
    public final void showMessage(String kind, String text, String title, int ms) {
        // A time of 0 or less keeps the message up until it is dismissed.
        alert(title != null ? title : kind, text, AlertType.INFO, ms > 0 ? ms : Alert.FOREVER);
    }

    final void alert(String title, String text, AlertType type, int ms) {
        Alert a = new Alert(title, text, null, type);
        a.setTimeout(ms);
        Displayable next = display.getCurrent();
        // MIDP does not allow an alert to return to another alert, so then, or with nothing shown,
        // it returns to this canvas.
        display.setCurrent(a, next == null || next instanceof Alert ? this : next);
    }
}
