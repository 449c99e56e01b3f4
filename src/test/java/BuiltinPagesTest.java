import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import org.microemu.device.DeviceFactory;
import org.junit.Test;

/** The built-in pages: the dispatcher, the menus, and what their links and forms do. */
public class BuiltinPagesTest {

    /**
     * These are the addresses of the menu, the bookmark list and the keys page.
     */
    static final String MENU = App.pageUrl(BrowserScreen.MENU_PAGE), LIST = App.pageUrl(98), KEYS = App.pageUrl(76);

    /** Opens the built-in page with this code, as the screen does, and waits for it. */
    static Page show(int code) throws Exception {
        final BrowserScreen s = Emulator.start();
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return s.view.currentPage != null; // the start page came first
            }
        }, 10000);
        // showPage opens the built-in page the same way the screen's own keys do.
        s.showPage(code);
        return Emulator.waitForPage(App.pageUrl(code), 10000);
    }

    /** Focuses the link to url on the page shown; false when it has none. */
    static boolean focus(String url) {
        Page p = App.browserScreen.view.currentPage;
        // A start of -1 searches from the page's beginning, and a negative result means there are
        // no more marks.
        for (int m = p.findNextMark(-1, false, false); m >= 0; m = p.findNextMark(m, false, false)) {
            if (url.equals(p.getStringAt(m))) {
                App.browserScreen.view.selected = m;
                return true;
            }
        }
        return false;
    }

    /** Presses fire on the link to url of the page shown, as the user follows it. */
    static void fire(String url) {
        assertTrue(url, focus(url));
        Emulator.press(App.browserScreen.getKeyCode(Canvas.FIRE));
    }

    /** Follows the link to url and waits for the page it leads to. */
    static Page follow(String url, String next) throws Exception {
        fire(url);
        return Emulator.waitForPage(next, 15000);
    }

    /** Presses a soft key (-6 left, -7 right) and waits for the page it leads to. */
    static Page softKey(int key, String next) throws Exception {
        Emulator.press(key);
        return Emulator.waitForPage(next, 15000);
    }

    /** Waits until the page shown (a list built again in place) links to url. */
    static void waitForLink(final String url) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !App.browserScreen.view.isPageLoading() && focus(url);
            }
        }, 10000);
    }

    /** Leaves the program from its menu and starts it again, as the user does. */
    static void restart() throws Exception {
        App.lastCheckTime = System.currentTimeMillis(); // no update check at the start
        show(BrowserScreen.MENU_PAGE);
        // Following this menu link ends the program, and its saved state is what the restarted
        // program reads.
        fire(App.pageUrl(297));
        Emulator.restart();
    }

    @Test
    public void theMenusLeadToHelpKeysAboutAndTheLicence() throws Exception {
        Emulator.start().open(App.homeUrl);
        Emulator.waitForPage(App.homeUrl, 10000);
        assertTrue(DeviceFactory.getDevice().getDeviceDisplay().isFullScreenMode()); // the phone hands its soft keys to the bar
        softKey(-6, MENU);
        // Every one of these built-in pages must be linked from the menu.
        int[] pages = {98, 87, 53265, 53269, 61446, 272, 273, 296, 297};
        for (int i = 0; i < pages.length; i++) {
            assertTrue(focus(App.pageUrl(pages[i])));
        }
        follow(App.pageUrl(272), App.pageUrl(272));
        assertTrue(focus(App.pageUrl(290)) && focus(App.pageUrl(29810)) && focus(App.pageUrl(17458)));
        show(BrowserScreen.MENU_PAGE);
        follow(App.pageUrl(273), App.pageUrl(273));
        Page keys = follow(KEYS, KEYS);
        assertTrue(BrowseTest.find(keys, "1: ") >= 0 && BrowseTest.find(keys, App.text(7)) >= 0); // key 1: bookmarks
        softKey(-7, App.pageUrl(273));
        follow(App.pageUrl(89), App.pageUrl(89));
        Page licence = follow("server:license", "server:license");
        // The licence page's left key is the shared licence key.
        assertSame(BrowserScreen.licenseKey, licence.leftKey);
        assertTrue(BrowseTest.find(licence, App.format(70, App.buildInfo)) >= 0);
        // the menus are no steps of the history
        softKey(-6, App.pageUrl(89)); // licence, accepted at the start: accept just closes it
        softKey(-6, App.pageUrl(273)); // about: its left key leaves
        // The right key goes straight back to the start page, past the menus.
        softKey(-7, App.homeUrl);
    }

    @Test
    public void aBookmarkIsAddedEditedAndDeletedAndKeptAfterRestart() throws Exception {
        show(98);
        softKey(-6, MENU);
        Page form = follow(App.pageUrl(101), App.pageUrl(101));
        BrowseTest.control(form, 'x', "t").value = "Kept";
        BrowseTest.control(form, 'x', "u").value = KEYS;
        // Ticking f makes the bookmark a favourite, so it is shown on the start page and opened
        // with key 1.
        BrowseTest.control(form, 'c', "f").checked = true;
        // The left key saves the form and goes back to the list.
        softKey(-6, LIST);
        assertTrue(focus(KEYS));
        restart();
        assertTrue(BrowseTest.find(Emulator.waitForPage(App.homeUrl, 10000), "Kept") >= 0);
        Emulator.press(Canvas.KEY_NUM1); // the first favourite's key
        Emulator.waitForPage(KEYS, 10000);
        show(98);
        assertTrue(focus(KEYS));
        softKey(-6, MENU);
        form = follow(App.pageUrl(282), App.pageUrl(282));
        BrowseTest.control(form, 'x', "t").value = "Edited";
        assertTrue(BrowseTest.find(softKey(-6, LIST), "Edited") >= 0);
        assertTrue(focus(KEYS));
        softKey(-6, MENU);
        follow(App.pageUrl(283), App.pageUrl(283));
        softKey(-6, LIST); // yes
        assertFalse(focus(KEYS));
    }

    @Test
    public void aBookmarkMovesIntoAFolderAndTheListLeadsBack() throws Exception {
        // The bookmarks are reset to a known state: one link and one folder "F/", both at the
        // root.
        App.bookmarks.entries.removeAllElements();
        App.bookmarks.currentPath = "/";
        App.bookmarks.hasSelection = false;
        App.bookmarks.entries.addElement(new Object[] {"http://127.0.0.1:1/m", "M", null, new Byte((byte) 0), "/"});
        App.bookmarks.entries.addElement(new Object[] {App.pageUrl(26210), "F/", null, new Byte((byte) 4), "/"});
        show(98);
        assertTrue(focus("http://127.0.0.1:1/m"));
        softKey(-6, MENU);
        follow(App.pageUrl(284), LIST); // taken
        follow(App.pageUrl(26210), LIST);
        // The list is rebuilt in place for the folder, so the test waits until it shows the
        // folder's link 25700.
        waitForLink(App.pageUrl(25700));
        softKey(-6, MENU);
        follow(App.pageUrl(284), LIST); // put here
        assertTrue(focus("http://127.0.0.1:1/m"));
        // The moved entry's path, its fifth field, is now the folder.
        assertEquals("/F/", ((Object[]) App.bookmarks.entries.lastElement())[4]);
        follow(App.pageUrl(25700), LIST);
        waitForLink(App.pageUrl(26210));
        // Back at the root, the moved bookmark is no longer listed.
        assertFalse(focus("http://127.0.0.1:1/m"));
    }

    @Test
    public void aHistoryEntryOpensAndTheHistoryIsCleared() throws Exception {
        String first = TestSite.page("h1.html", "<html><head><title>One</title></head><body>one</body></html>");
        // TestSite.page gives the address, and TestSite.open visits it, so it goes into the
        // history.
        TestSite.open("h1.html", "<html><head><title>One</title></head><body>one</body></html>");
        TestSite.open("h2.html", "<html><head><title>Two</title></head><body>two</body></html>");
        // Key 7 opens the history page, and key 9 opens the menu page.
        Emulator.press(Canvas.KEY_NUM7);
        Emulator.waitForPage(App.pageUrl(87), 10000);
        assertEquals("One", follow(first, first).getTitle(false));
        Emulator.press(Canvas.KEY_NUM7);
        Emulator.waitForPage(App.pageUrl(87), 10000);
        Emulator.press(Canvas.KEY_NUM9);
        Emulator.waitForPage(MENU, 10000);
        follow(App.pageUrl(283), App.pageUrl(283));
        softKey(-6, App.pageUrl(87)); // yes
        assertTrue(App.history.isEmpty());
    }

    @Test
    public void aSearchGoesToTheChosenEngine() throws Exception {
        // The page's address with its file name swapped gives the echo address the search results
        // go to.
        String echo = TestSite.page("s.html", "<html></html>").replaceAll("s.html$", "echo?q=");
        App.searchEngines = null; // none yet: the chooser fetches the gateway's list (TestSite's engines file)
        Page start = show(115);
        for (int k = 0; k < 2; k++) {
            GameState box = null;
            for (int i = 0; box == null || !"search:///-1".equals(box.url); i++) {
                box = start.states[i];
            }
            assertEquals(k == 0 ? "" : "blue sky", box.value); // the typed query stays in its box
            box.value = "blue sky";
            App.browserScreen.view.controlEdited(box); // the text box's OK (TimedAction 5)
            Emulator.waitForPage(App.pageUrl(287), 10000);
            if (k == 0) {
                start = follow("se:", App.pageUrl(115)); // the list came, the start page is back
            }
        }
        assertEquals("The second", App.searchEngineField(1, 1));
        // Choosing engine 1 sends the query, and the address it leads to ends with the encoded
        // query and "second".
        Page answer = follow("setsrh:///1", echo + "blue+sky+second");
        assertTrue(BrowseTest.find(answer, "Got q=blue+sky+second") >= 0);
        assertEquals(1, App.searchEngine);
        // The start page's search box now carries the chosen engine.
        assertEquals("search:///1", BrowseTest.control(show(115), '%', "q").url);
    }

    @Test
    public void theSavedPagesPageOnAndTheStatusLinksReset() throws Exception {
        Vector saved = Emulator.start().cache.entries;
        Vector kept = (Vector) saved.clone();
        try {
            saved.removeAllElements();
            // Two more entries than pageSize force a second page of saved pages.
            for (int i = 0; i < App.pageSize + 2; i++) {
                saved.addElement(new Object[] {"p" + i + ".omc", "http://h/" + i, "http://h/" + i, new Long(0)});
            }
            show(53269);
            follow(App.pageUrl(53270), App.pageUrl(53269));
            waitForLink("http://h/" + App.pageSize);
            // On the second page, link 53271 appears, 53270 does not, and entry 0 is no longer
            // listed.
            assertTrue(focus(App.pageUrl(53271)) && !focus(App.pageUrl(53270)) && !focus("http://h/0"));
        } finally {
            saved.removeAllElements();
            saved.addAll(kept);
            // The saved entries and the first row are restored, so later tests see the cache as
            // before.
            Emulator.start().cache.firstRow = 0;
        }
        App.totalSent = 5;
        show(29810);
        // Opening page 25392 sets the sent-bytes count back to zero.
        follow(App.pageUrl(25392), App.pageUrl(25392));
        assertEquals(0, App.totalSent);
        App.timeout = 5;
        follow(App.sectionPrefix + "0", App.pageUrl(25392)); // opens the section of the default values
        follow(App.pageUrl(25394), App.pageUrl(29810));
        // Following 25394 restores the default timeout of 60.
        assertEquals(60, App.timeout);
    }
}
