import java.io.File;
import javax.microedition.lcdui.Displayable;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * Starts the browser MIDlet once per test run inside MicroEmulator's headless device, with its
 * record stores and JSR-75 file system under a fresh folder, and gives tests the live objects.
 */
public final class Emulator {

    /** The folder the file system roots ("c/", "e/") live in. */
    public static File files;

    /**
     * The MIDlet is launched once per JVM; later calls only wait for its screen and skip the
     * licence.
     */
    private static boolean started;

    public static synchronized BrowserScreen start() throws Exception {
        // Taken before started is set, so the licence step below runs only on the call that
        // launched the MIDlet.
        boolean fresh = !started;
        if (fresh) {
            // The nanoTime suffix gives each run an empty folder, so no record store or file from
            // an earlier run is read.
            File home = new File(System.getProperty("java.io.tmpdir"), "browser-test-" + System.nanoTime());
            files = new File(home, ".microemulator/filesystem");
            new File(files, "c").mkdirs();
            // Set before Headless.main so the emulator puts its storage under the new folder
            // rather than the real home.
            System.setProperty("user.home", home.getPath());
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--impl",
                    "org.microemu.cldc.file.FileSystem", "--impl", "sms.SmsService", "Browser"});
            started = true;
        }
        waitFor(new Condition() {
            public boolean holds() {
                return App.browserScreen != null && App.browserScreen.view != null;
            }
        }, 10000);
        if (fresh) {
            // a fresh start shows the licence first: the user accepts it with its left soft key
            waitForPage(App.pageUrl(80), 10000);
            press(-6);
            waitForPage(App.homeUrl, 10000);
        }
        return App.browserScreen;
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits until the condition holds; fails after the given milliseconds. */
    public static void waitFor(Condition c, long ms) throws Exception {
        // The condition is checked before the deadline, so one that already holds returns at once
        // even with 0 ms.
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the view shows a finished page whose URL is the given one. */
    public static Page waitForPage(final String url, long ms) throws Exception {
        final BrowserView v = App.browserScreen.view;
        waitFor(new Condition() {
            public boolean holds() {
                Page p = v.currentPage;
                // The URL alone matches while the page still loads; the state and the loading flag
                // make it a finished page.
                return p != null && url.equals(p.getUrl()) && p.state >= 3 && !v.isPageLoading();
            }
        }, ms);
        return v.currentPage;
    }

    /** Waits until a screen of this class is shown and gives it. */
    public static Displayable shown(final Class c, long ms) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return c.isInstance(App.browserScreen.display.getCurrent());
            }
        }, ms);
        return App.browserScreen.display.getCurrent();
    }

    /** Waits until the program has ended (the user left it). */
    public static void waitForExit() throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return App.browserScreen == null && !(MIDletBridge.getCurrentMIDlet() instanceof Browser);
            }
        }, 5000);
    }

    /** Once the program has ended, starts it again, as the user does. */
    public static BrowserScreen restart() throws Exception {
        waitForExit();
        App.firstStart = true;
        PagedTextBox.history = null; // a new start reads the kept texts from the record store
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return start();
    }

    /** Presses a key on the browser canvas, as the phone's keypad does. */
    public static void press(int keyCode) {
        App.browserScreen.keyPressed(keyCode);
    }
}
