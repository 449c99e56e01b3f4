/*
 * Drives the browser screen through the emulator and checks focus, scrolling, links, the number
 * keys, the pointer and the history. Most tests call start(), which shows the start page with both
 * sections open and waits until an item has the focus. mark() focuses a link and gives its offset,
 * and point() and tap() turn such an offset into a point on the canvas. Several tests change
 * static App fields and set them back afterwards, because every test that follows sees those same
 * fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Moving about the pages: focus and scrolling, links and back, the number keys, the pointer, the history kept. */
public class NavigationTest {

    /** The start page with both its sections open. */
    private static Page start() throws Exception {
        // Both flags are set before the page is built, so it is built with the items of both
        // sections.
        App.homeFirstSectionOpen = App.homeSecondSectionOpen = true;
        Page p = BuiltinPagesTest.show(115);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return App.browserScreen.view.selected >= 0; // the first item got the focus
            }
        }, 5000);
        return p;
    }

    private static void press(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            // Values below 10 are game actions such as Canvas.UP or FIRE, and getKeyCode turns
            // them into the device's key code. Key codes such as KEY_NUM2 (50) or KEY_POUND (35)
            // are sent unchanged.
            Emulator.press(keys[i] < 10 ? App.browserScreen.getKeyCode(keys[i]) : keys[i]);
        }
    }

    /** The mark of the link to url on the page shown. */
    private static int mark(String url) {
        // The url is the assert's message, so a link that cannot be found is named in the failure.
        assertTrue(url, BuiltinPagesTest.focus(url));
        return App.browserScreen.view.selected;
    }

    /** A point on the canvas inside the link at mark m (past a row's icon), scrolled into view. */
    private static int[] point(Page p, int m) {
        BrowserView v = App.browserScreen.view;
        int line = p.lineForOffset(m);
        // The line is scrolled to the top, then clamp() pulls the offset back into range near the
        // page end. That is why y below is computed from the clamped scrollOffset.
        v.scrollOffset = BrowserView.lineTop(p, line);
        v.clamp();
        // x is 30 pixels into the line from its aligned start. y is the line's top on screen (view
        // top plus content top minus scroll) plus half its height, which is the middle of the row.
        return new int[] {v.left + v.marginX + p.lineAlign[line] + 30, v.top + BrowserView.lineTop(p, line) - v.scrollOffset + p.lineHeights[line] / 2};
    }

    private static void tap(Page p, int m) {
        int[] at = point(p, m);
        App.browserScreen.pointerPressed(at[0], at[1]);
        App.browserScreen.pointerReleased(at[0], at[1]);
    }

    @Test
    public void theFocusMovesOverLinksAndControlsAndThePageScrolls() throws Exception {
        Page p = start();
        BrowserView v = App.browserScreen.view;
        assertEquals(p.findNextMark(-1, false, true), v.selected); // the first item is focused
        int marks = 0, last = v.selected;
        // Thirty presses are more than the page has items, so the focus ends on the last one. A
        // press that only scrolls leaves selected unchanged, and last carries the previous value
        // into the check below.
        for (int i = 0; i < 30; i++, last = v.selected) {
            press(Canvas.DOWN);
            marks += v.selected != last ? 1 : 0;
            assertTrue(v.selected == last || v.selected == p.findNextMark(last, false, false)); // in order, none skipped
        }
        // findPrevMark from data.length gives the last item of the page.
        assertEquals(p.findPrevMark(p.data.length, false), v.selected);
        // The focus moved at least 8 times, and the view sits at its largest offset: contentHeight
        // minus height.
        assertTrue(marks >= 8 && v.scrollOffset > 0 && v.scrollOffset == p.contentHeight - v.height);
        press(Canvas.KEY_NUM2); // page up: the focus left the view
        assertEquals(0, v.scrollOffset);
        // A value of -1 means that no item has the focus.
        assertEquals(-1, v.selected);
        press(Canvas.KEY_NUM8, Canvas.UP); // page down; up focuses the last item in view
        // The focused line's top, measured from the view, must fall inside the visible height.
        int y = BrowserView.lineTop(p, p.lineForOffset(v.selected)) - v.scrollOffset;
        assertTrue(v.scrollOffset > 0 && y >= 0 && y < v.height);
    }

    @Test
    public void aClosedSectionIsSkippedAndTheNavigationKeysSettingMovesTheFocus() throws Exception {
        Page p = start();
        BrowserView v = App.browserScreen.view;
        // mark() moves the focus, so closed is the header that stays focused for the FIRE below.
        // inside is a link shown by the open section.
        int inside = mark(App.pageUrl(115)), closed = mark(App.sectionPrefix + "1");
        press(Canvas.FIRE);
        assertFalse(App.homeSecondSectionOpen);
        press(Canvas.DOWN);
        // DOWN moves past the header without reaching the link of the closed section.
        assertTrue(v.selected != inside && v.selected > closed);
        App.navKeys = true;
        try {
            // The focus is set directly to the first item, and before keeps the same value.
            int before = v.selected = p.findNextMark(-1, false, true);
            press(Canvas.KEY_NUM8); // down, not page down
            assertEquals(p.findNextMark(before, false, false), v.selected);
        } finally {
            // Both static settings are restored, so later tests get the usual keys and an open
            // section.
            App.navKeys = false;
            App.homeSecondSectionOpen = true;
        }
    }

    @Test
    public void aFollowedLinkAndBackAndForwardKeepThePosition() throws Exception {
        Page p = start();
        final BrowserView v = App.browserScreen.view;
        mark(App.pageUrl(98));
        // Page down first, so the recorded position is not the top of the page.
        press(Canvas.KEY_NUM8);
        int scroll = v.scrollOffset, focus = mark(App.pageUrl(98));
        press(Canvas.FIRE);
        Emulator.waitForPage(App.pageUrl(98), 10000);
        press(Canvas.KEY_NUM4);
        Page again = Emulator.waitForPage(App.pageUrl(115), 10000);
        assertTrue(again != p); // built again, at the place it was left
        // An anonymous class can only read final locals, so the two expected values are held in a
        // final array.
        final int[] left = {scroll, focus};
        Emulator.waitFor(new Emulator.Condition() { // the view restores it once the page is complete
            public boolean holds() {
                return v.scrollOffset == left[0] && v.selected == left[1];
            }
        }, 5000);
        press(Canvas.KEY_NUM6);
        Emulator.waitForPage(App.pageUrl(98), 10000);
    }

    @Test
    public void theNumberKeysAndCombinationsDoWhatTheKeyHelpSays() throws Exception {
        BuiltinPagesTest.show(76);
        // Each key sequence in keys leads to the page at the same index in pages. '#' and '*'
        // begin two-key combinations.
        int[][] keys = {{Canvas.KEY_NUM1}, {Canvas.KEY_NUM5}, {Canvas.KEY_NUM7}, {Canvas.KEY_NUM9}, {Canvas.KEY_NUM0},
            {Canvas.KEY_POUND, Canvas.KEY_NUM0}, {Canvas.KEY_POUND, Canvas.KEY_NUM1}, {Canvas.KEY_POUND, Canvas.KEY_NUM2},
            {Canvas.KEY_POUND, Canvas.KEY_STAR}, {Canvas.KEY_STAR, Canvas.KEY_POUND}};
        int[] pages = {98, 29556, 87, BrowserScreen.MENU_PAGE, 115, 76, 75, 89, 98, 101};
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
            Emulator.waitForPage(App.pageUrl(pages[i]), 10000);
        }
        boolean full = App.fullScreen;
        // Pressing '*' twice toggles full screen, and the second pair below toggles it back.
        press(Canvas.KEY_STAR, Canvas.KEY_STAR);
        assertEquals(!full, App.fullScreen);
        press(Canvas.KEY_STAR, Canvas.KEY_STAR);
        // '#' waits 1.5 s for its second key; the digit after that is a key of its own
        press(Canvas.KEY_POUND);
        Thread.sleep(1600);
        press(Canvas.KEY_NUM0);
        Emulator.waitForPage(App.pageUrl(115), 10000);
        press(Canvas.KEY_POUND, Canvas.KEY_POUND);
        // Pressing '#' twice shows a PagedTextBox instead of a page.
        assertTrue(Emulator.shown(PagedTextBox.class, 5000).getTitle().endsWith(App.text(33)));
        // The browser is made current again so the steps that follow find it on screen.
        App.browserScreen.display.setCurrent(App.browserScreen);
    }

    @Test
    public void aTapFollowsALinkAndALongPressOpensItsMenu() throws Exception {
        Page p = start();
        final BrowserScreen s = App.browserScreen;
        String link = App.pageUrl(115);
        int m = mark(link);
        // The focus is cleared, so the assert below shows that the press itself sets it.
        s.view.selected = -1;
        int[] at = point(p, m);
        s.pointerPressed(at[0], at[1]);
        assertEquals(m, s.view.selected); // the press focuses the item
        // Waiting with the pointer still down is a long press, which shows page 288 before any
        // release.
        Emulator.waitForPage(App.pageUrl(288), 5000);
        s.pointerReleased(at[0], at[1]);
        // After the long press, the release keeps the link in pendingLink for the menu instead of
        // following it.
        assertEquals(link, s.pendingLink);
        assertTrue(BuiltinPagesTest.focus(App.pageUrl(281))); // Open
        // Key -7 on the menu returns to the start page, and its Page is kept for the checks below.
        p = BuiltinPagesTest.softKey(-7, App.pageUrl(115));
        // a drag scrolls and is no long press
        s.view.scrollOffset = 0;
        // The press starts 5 pixels above the view's bottom and the drag ends 10 below its top,
        // which pulls the content up.
        s.pointerPressed(20, s.view.top + s.view.height - 5);
        s.pointerDragged(20, s.view.top + 10);
        assertTrue(s.view.scrollOffset > 0);
        // The pause would make a still press long, yet the release after a drag must leave the
        // same page shown.
        Thread.sleep(1200);
        s.pointerReleased(20, s.view.top + 10);
        assertEquals(p, s.view.currentPage);
        // Tapping the header toggles the section at once, while clickPending keeps it drawn
        // pressed. The two waits check that the flag is set and then cleared within 4 s.
        tap(p, mark(App.sectionPrefix + "1")); // a link of the page itself: drawn pressed for a while
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return s.clickPending && !App.homeSecondSectionOpen;
            }
        }, 2000);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !s.clickPending;
            }
        }, 4000);
        tap(p, mark(App.pageUrl(98)));
        Emulator.waitForPage(App.pageUrl(98), 5000);
        App.homeSecondSectionOpen = true;
    }

    @Test
    public void theFocusedRowOfAMenuIsFilled() throws Exception {
        start();
        BrowserScreen s = App.browserScreen;
        mark(App.pageUrl(115));
        // longPress is set so that the menu page opens the way a long press opens it.
        s.longPress = true; // as a long press does
        s.showPage(288);
        Page menu = Emulator.waitForPage(App.pageUrl(288), 5000);
        Image image = Image.createImage(s.getWidth(), s.getHeight());
        // The screen is painted into an off-screen image so single pixels can be read back.
        s.paint(image.getGraphics());
        int line = menu.lineForOffset(s.view.selected);
        int[] pixel = new int[1];
        // The pixel is taken 3 pixels left of the view's right edge and 1 pixel below the top of
        // the focused row on screen.
        image.getRGB(pixel, 0, 1, s.view.right - 3, s.view.top + BrowserView.lineTop(menu, line) - s.view.scrollOffset + 1, 1, 1);
        // getRGB gives ARGB, so the alpha byte is masked off before the comparison.
        assertEquals(menu.focusBarColor, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void theHistoryIsKeptAfterARestart() throws Exception {
        // Opening the page records it in the history before the restart.
        String url = TestSite.open("visited.html", "<html><head><title>Visited</title></head><body>seen</body></html>").getUrl();
        BuiltinPagesTest.restart();
        Emulator.waitForPage(App.pageUrl(115), 10000);
        // The back list is empty, so NUM4 keeps the start page and starts no load.
        press(Canvas.KEY_NUM4); // nothing to go back to
        assertTrue(App.pageUrl(115).equals(App.browserScreen.view.currentPage.getUrl()) && !App.browserScreen.view.isPageLoading());
        // NUM7 opens page 87, which must list the page visited before the restart as a link.
        press(Canvas.KEY_NUM7);
        Emulator.waitForPage(App.pageUrl(87), 10000);
        assertTrue(BuiltinPagesTest.focus(url));
    }
}
