/*
 * Checks the disk cache of visited pages. A stored page is listed on page 53269 after a restart
 * and opens from its file. Going back with no page held in memory rebuilds a page from its copy,
 * with form values, scroll and focus. A long form answer is stored and listed, and the storage
 * settings move the copies into a subdirectory. screen() waits until the cache has read its index,
 * and follow() walks a page's marks to fire the link whose target ends with the given text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** The disk cache of visited pages: the saved-pages list, going back to a page no longer in memory, its settings. */
public class SavedPagesTest {

    /** The browser once its disk cache has read its index. */
    private static BrowserScreen screen() throws Exception {
        final BrowserScreen s = BrowseTest.screen();
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // entries stays null until the index has been read.
                return s.cache.entries != null;
            }
        }, 5000);
        return s;
    }

    /** Focuses the first link of the page whose address passes the test, and follows it. */
    private static void follow(Page p, String end) {
        BrowserScreen s = App.browserScreen;
        // findNextMark with -1 and true gives the first mark, and the loop ends when it returns a
        // negative value after the last one.
        for (int m = p.findNextMark(-1, false, true); m >= 0; m = p.findNextMark(m, false, false)) {
            String target = p.getStringAt(m);
            // Marks whose target is null are skipped.
            if (target != null && target.endsWith(end)) {
                s.view.selected = m;
                // FIRE follows the focused link the way a user would, rather than opening the
                // address directly.
                Emulator.press(s.getKeyCode(Canvas.FIRE));
                return;
            }
        }
        // Reaching this line means that no mark matched, and the failure names the suffix.
        throw new AssertionError("no link to *" + end);
    }

    @Test
    public void aVisitedPageIsListedAfterARestartAndOpensFromItsFile() throws Exception {
        String next = TestSite.page("onward.html", "<html><head><title>Onward</title></head><body>Onward</body></html>");
        // The cache is cleared so the list holds only pages from this test.
        screen().cache.clear(true);
        String kept = TestSite.open("kept.html", "<html><head><title>Kept</title></head><body>Kept words"
                + " <a href=\"onward.html\">Onward link</a></body></html>").getUrl();
        Emulator.start().open(next);
        Emulator.waitForPage(next, 15000); // leaving the page stored it
        App.lastCheckTime = System.currentTimeMillis(); // no update check at the restart
        // The program exits and starts again, so the list below is built from what was stored.
        Emulator.start().exit();
        Emulator.restart();
        screen().open(App.pageUrl(53269));
        Page list = Emulator.waitForPage(App.pageUrl(53269), 10000);
        assertTrue(BrowseTest.find(list, kept) >= 0);
        String file = null;
        // Each entry is an Object[] with the file name at index 0 and the address at index 1. The
        // loop keeps the file of the last entry whose address is kept.
        for (int i = 0; i < App.browserScreen.cache.entries.size(); i++) {
            Object[] entry = (Object[]) App.browserScreen.cache.entries.elementAt(i);
            file = kept.equals(entry[1]) ? (String) entry[0] : file;
        }
        // The list links to each copy by its file name, so the link ending in "/" plus that name
        // opens the stored copy.
        follow(list, "/" + file);
        Page p = Emulator.waitForPage(kept, 10000);
        assertTrue(p.loadedFromFile); // read from the saved file, not fetched
        assertEquals("Kept", p.getTitle(false));
        assertTrue(BrowseTest.find(p, "Kept words") >= 0);
        // The relative link in the stored copy still leads to onward.html.
        follow(p, "onward.html");
        Emulator.waitForPage(next, 15000);
    }

    @Test
    public void goingBackRebuildsAPageFromItsCopyWithValuesAndPosition() throws Exception {
        int inMemory = App.cacheSize;
        App.cacheSize = 0; // no page is kept in memory for back
        try {
            // Forty lines make the page taller than the view, so the checkbox is reached only
            // after scrolling.
            StringBuffer lines = new StringBuffer();
            for (int i = 0; i < 40; i++) {
                lines.append("Line ").append(i).append("<br>");
            }
            // an image of over 32 KB (its length does not fit a short)
            File noise = File.createTempFile("noise", ".png");
            // The 160 × 150 = 24,000 random pixels barely compress, so the PNG stays well over 32
            // KB. The fixed seed makes the image the same on each run.
            BufferedImage image = new BufferedImage(160, 150, BufferedImage.TYPE_INT_RGB);
            Random random = new Random(1);
            for (int i = 0; i < 160 * 150; i++) {
                image.setRGB(i % 160, i / 160, random.nextInt());
            }
            ImageIO.write(image, "png", noise);
            String next = TestSite.page("after.html", "<html><body>After</body></html>");
            Page p = TestSite.open("fields.html", "<html><body><img src=\"file:" + noise.getPath() + "\">" + lines + "<form action=\"/echo\"><input name=\"t\" value=\"\">"
                    + "<input type=\"checkbox\" name=\"c\" value=\"1\"><input type=\"submit\" value=\"Go\"></form></body></html>");
            BrowserScreen s = App.browserScreen;
            BrowseTest.control(p, 'x', "t").value = "typed";
            GameState box = BrowseTest.control(p, 'c', "c");
            // DOWN is pressed until the focus reaches the checkbox's mark, at most 60 times.
            for (int i = 0; i < 60 && s.view.selected != p.markStarts[box.lastIndex]; i++) {
                Emulator.press(s.getKeyCode(Canvas.DOWN));
            }
            // FIRE on the checkbox ticks it.
            Emulator.press(s.getKeyCode(Canvas.FIRE));
            // The focus is kept as a mark index so it can be compared on the rebuilt page through
            // findMarkIndex.
            int scroll = s.view.scrollOffset, focus = p.findMarkIndex(s.view.selected);
            assertTrue(scroll > 0 && box.checked);
            s.open(next);
            Emulator.waitForPage(next, 15000);
            s.view.goBack(false);
            Page q = Emulator.waitForPage(p.getUrl(), 10000);
            // A different Page object shows that the page was rebuilt and not taken from memory.
            assertNotSame(p, q);
            assertEquals("typed", BrowseTest.control(q, 'x', "t").value);
            assertTrue(BrowseTest.control(q, 'c', "c").checked);
            assertEquals(scroll, s.view.scrollOffset);
            assertEquals(focus, q.findMarkIndex(s.view.selected));
            // The image came back with the page, at the same width.
            assertEquals(p.getImage(0).getWidth(), q.getImage(0).getWidth());
        } finally {
            // cacheSize is static, so its old value is put back for later tests.
            App.cacheSize = inMemory;
        }
    }

    @Test
    public void aLongFormTextArrivesWholeAndItsPageIsListed() throws Exception {
        StringBuffer text = new StringBuffer();
        // The 300 words take 2,290 chars: word0–word9 have 6 chars each (60), word10–word99 have 7
        // each (630) and word100–word299 have 8 each (1,600). A '~' after them marks the end.
        for (int i = 0; i < 300; i++) {
            text.append("word").append(i).append(' ');
        }
        Page p = TestSite.open("long.html", "<html><body><form action=\"/echo\"><textarea name=\"t\">" + text
                + "~</textarea><input type=\"submit\" value=\"Go\"></form></body></html>");
        final BrowserScreen s = screen();
        // Fires the submit button, which is the control of type 'u' with an empty name.
        BrowseTest.fire(p, BrowseTest.control(p, 'u', ""));
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return "Answer".equals(s.view.currentPage.getTitle(false)) && !s.view.isPageLoading();
            }
        }, 15000);
        assertTrue(BrowseTest.find(s.view.currentPage, "~") >= 0); // the end of the 2,290 chars came back
        // The form has no method, so it is sent with GET and its text is in the answer's full
        // address.
        String answer = s.view.currentPage.getFullUrl(false);
        s.open(App.pageUrl(115)); // leaving the answer stores it
        Emulator.waitForPage(App.pageUrl(115), 10000);
        s.open(App.pageUrl(53269));
        Page list = Emulator.waitForPage(App.pageUrl(53269), 10000);
        // Only the first 100 chars of that long address are searched for in the list.
        assertTrue(BrowseTest.find(list, answer.substring(0, 100)) >= 0);
    }

    @Test
    public void theStorageSettingsPlaceTheCopies() throws Exception {
        String next = TestSite.page("third.html", "<html><body>Third</body></html>");
        String first = TestSite.open("stored.html", "<html><body>Stored</body></html>").getUrl();
        BrowserScreen s = App.browserScreen;
        try {
            s.open(App.pageUrl(29518));
            Page settings = Emulator.waitForPage(App.pageUrl(29518), 10000);
            // The directory field gets "c" and the size field gets 500, and -6 submits the form.
            BrowseTest.control(settings, 'x', "p").value = "c";
            BrowseTest.control(settings, 'x', "r").value = "500";
            Emulator.press(-6);
            Emulator.waitForPage(first, 10000);
            // The stored prefix has a slash added after the typed name.
            assertEquals("c/", DiskCache.prefix);
            assertEquals(500, DiskCache.maxSizeKb);
            s.open(next);
            Emulator.waitForPage(next, 15000);
            // Leaving first stored its copy under directory c in the emulator's files.
            assertTrue(new File(Emulator.files, "c").list().length > 0);
        } finally {
            // Both fields are static, so they are reset to "" and 100 for the tests that follow.
            DiskCache.prefix = "";
            DiskCache.maxSizeKb = 100;
        }
    }
}
