/*
 * Drives the browser's file client end to end against an FTP server on a loopback port, started
 * once for the class, where three users share one served folder at different rate limits. Helpers
 * connect an account by making it the only entry of App.accounts and following its link, then wait
 * until that session's task has finished. Other helpers pick menu items, answer the name box
 * through its first command, and read and dismiss alerts. The tests share static state: the
 * emulator, the served and local folders, App.activeSession and files left by earlier tests. Each
 * waiting helper polls with a time limit, so a stuck step fails with "timed out" instead of
 * hanging.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import org.apache.ftpserver.FtpServerFactory;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The file client against Apache FtpServer on a loopback port: accounts, the remote and local
 * lists and their actions, transfers with progress, cancel, timeouts and errors.
 */
public class FileClientTest {

    /**
     * Built-in page URLs that the tests wait for or compare with; PROGRESS is the page progress()
     * polls until it is shown.
     */
    static final String ACCOUNTS = App.pageUrl(61446), REMOTE = App.pageUrl(61441), LOCAL = App.pageUrl(26189),
            PROGRESS = App.pageUrl(17456);
    /**
     * served is the FTP root shared by all three users, so files one test uploads or renames there
     * stay for later tests; local is c/ftp under the emulator's file system, the folder account()
     * gives each account.
     */
    static File served, local;
    static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        // Emulator.start must run first, because local is built from Emulator.files, which only
        // exists after the start.
        Emulator.start();
        served = Files.createTempDirectory("served").toFile();
        local = new File(Emulator.files, "c/ftp");
        local.mkdirs();
        // The sizes matter: a.txt (9 bytes) reads "abcdefghi" after download; big.bin is 2 << 20 =
        // 2,097,152 bytes, which is 2048 KB for the progress check; stall.bin is 20000 bytes, well
        // past the first 4 KB the slow user gets before the server pauses.
        write(new File(served, "a.txt"), 9);
        write(new File(served, "big.bin"), 2 << 20);
        write(new File(served, "stall.bin"), 20000);
        port = TestSite.freePort();
        FtpServerFactory factory = ftp.FtpServerMain.server("127.0.0.1", port);
        // alice at full speed, "paced" at 64 KB/s, "slow" at 1 KB/s (the server waits 4 s after each 4 KB)
        String[] users = {"alice", "paced", "slow"};
        // Limits in bytes per second, in the same order as users; 0 sets no limit.
        int[] rates = {0, 65536, 1024};
        for (int i = 0; i < users.length; i++) {
            ftp.FtpServerMain.addUser(factory, users[i], "secret", served, rates[i]);
        }
        factory.createServer().start();
    }

    /**
     * Byte i is 'a' + i % 26, so contents are predictable: byte 26 starts again at 'a'.
     */
    static void write(File f, int size) throws Exception {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            b[i] = (byte) ('a' + i % 26);
        }
        FileOutputStream out = new FileOutputStream(f);
        out.write(b);
        out.close();
    }

    /** An account as the account form stores it (local folder c/ftp/). */
    static String[] account(int port, String user, String password) {
        // The positions are the account form's stored fields. The tests change index 4 (password),
        // 9 and 10 (keep-alive) and read index 12 (local folder). The name "t" at index 0 prefixes
        // error texts such as "t: 530 Authentication failed.".
        return new String[] {"t", "127.0.0.1", String.valueOf(port), user, password, "", "0", "", "", "0", "90", "", "c/ftp/", "10"};
    }

    /** Follows the account's link on the account list (a session left open by another test is dropped first). */
    static void connect(String[] account) throws Exception {
        // old is kept so the wait below can tell the new session from one left open. It holds once
        // activeSession differs from old and its task has finished, whether the connect worked or
        // failed.
        final FtpSession old = App.activeSession;
        if (old != null) {
            old.finishNow();
        }
        App.accounts = new Vector();
        App.accounts.addElement(account);
        BuiltinPagesTest.show(61446);
        BuiltinPagesTest.fire("setfac:///0");
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return App.activeSession != old && App.activeSession.task != null && App.activeSession.task.finished;
            }
        }, 15000);
    }

    /** Waits until the file job ended and the page is shown. */
    static Page done(String url) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // A job runs either as the session's task or as App.fileTask, which the local copy
                // and move tests use. Both must be absent or finished, because the page URL can
                // already match while a job still runs.
                FileTask t = App.activeSession != null ? App.activeSession.task : null;
                return (t == null || t.finished) && (App.fileTask == null || App.fileTask.finished);
            }
        }, 15000);
        return Emulator.waitForPage(url, 15000);
    }

    /** Waits until the transfer progress page is shown and has counted bytes (or not). */
    static BrowserView progress(final boolean counted) throws Exception {
        final BrowserView v = App.browserScreen.view;
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // With counted false only the page must be shown; with true, progress.transferred
                // must also be above zero, so the transfer has really begun.
                return v.currentPage != null && PROGRESS.equals(v.currentPage.getUrl()) && (!counted || v.progress.transferred > 0);
            }
        }, 10000);
        return v;
    }

    /** Chooses a menu item for the entry name (null: none) of the list shown. */
    static void menu(String name, int item) throws Exception {
        // With a name, focus must first land on that entry's link so the menu item acts on it; the
        // assert message names the entry that was missing.
        if (name != null) {
            assertTrue(name, BuiltinPagesTest.focus(name));
        }
        // The left soft key (-6) opens the menu page; firing the item's page URL then chooses that
        // item.
        BuiltinPagesTest.softKey(-6, App.pageUrl(BrowserScreen.MENU_PAGE));
        BuiltinPagesTest.fire(App.pageUrl(item));
    }

    /** Deletes the entry through the menu and the dialog's yes. */
    static void delete(String name, String list) throws Exception {
        // Item 283 is also the URL of the confirmation page that follows; its left soft key
        // confirms, and done waits for the job to end and the list to return.
        menu(name, 283);
        Emulator.waitForPage(App.pageUrl(283), 10000);
        BuiltinPagesTest.softKey(-6, list);
        done(list);
    }

    /** Types text into the name box the program asks with and presses its OK. */
    static void answer(String text) throws Exception {
        TextBox box = (TextBox) Emulator.shown(TextBox.class, 5000);
        box.setString(text);
        // The box's commands and listener are reached by reflection with setAccessible. The first
        // command is treated as OK, so this depends on the order in which the box's commands were
        // added.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        ((CommandListener) listener.invoke(box)).commandAction((Command) ((Vector) commands.invoke(box)).elementAt(0), box);
    }

    /** The text of the error shown, which is then dismissed. */
    static String error() throws Exception {
        // Waits up to 15 s for an Alert, then puts the browser screen back and waits for it, so a
        // later error() or alertShown() only sees a new alert.
        String text = ((Alert) Emulator.shown(Alert.class, 15000)).getString();
        App.browserScreen.display.setCurrent(App.browserScreen);
        Emulator.shown(BrowserScreen.class, 5000);
        return text;
    }

    static boolean alertShown() {
        return App.browserScreen.display.getCurrent() instanceof Alert;
    }

    /** Makes folder c/name/ with 3-byte files and shows it as the local list (as an account's local folder opens). */
    static File folder(String name, String[] files) throws Exception {
        // The sub folder is made on every call, so listings and sorted() results include "sub"
        // beside the files.
        File dir = new File(Emulator.files, "c/" + name);
        new File(dir, "sub").mkdirs();
        for (int i = 0; i < files.length; i++) {
            write(new File(dir, files[i]), 3);
        }
        // openLocalFiles is called before App.localFiles is used to load the folder.
        App.openLocalFiles();
        App.localFiles.load(App.toLocation("c/" + name));
        BuiltinPagesTest.show(26189);
        return dir;
    }

    static List<String> sorted(File dir) {
        // File.list gives no fixed order, so the names are sorted in place before they are
        // compared.
        List<String> l = Arrays.asList(dir.list());
        java.util.Collections.sort(l);
        return l;
    }

    @Test
    public void anAccountIsAddedAndItsRemoteListShowsSizesAndDates() throws Exception {
        // Any open session is finished first, so the session asserted as connected below belongs
        // to the new account.
        if (App.activeSession != null) {
            App.activeSession.finishNow();
        }
        App.accounts = new Vector();
        BuiltinPagesTest.show(61446);
        menu(null, 61448);
        Page form = Emulator.waitForPage(App.pageUrl(61448), 10000);
        // Fills the new account form's controls; its left soft key then saves it and shows the
        // account list again.
        BrowseTest.control(form, 'x', "n").value = "home";
        BrowseTest.control(form, 'x', "h").value = "127.0.0.1";
        BrowseTest.control(form, 'x', "p").value = String.valueOf(port);
        BrowseTest.control(form, 'x', "u").value = "alice";
        BrowseTest.control(form, 'p', "w").value = "secret";
        BrowseTest.control(form, 'x', "l").value = "c/ftp";
        BuiltinPagesTest.softKey(-6, ACCOUNTS);
        // The saved account is the only one, so it is 0; its remote list row is name, formatted
        // size and date, joined by two spaces.
        Page remote = BuiltinPagesTest.follow("setfac:///0", REMOTE);
        assertTrue(App.activeSession.isConnected());
        String date = App.remoteFiles.getDate("a.txt");
        // Accepts dates such as "Mar  1 10:00" or "Jan 12  2020".
        assertTrue(date, date.matches("[A-Z][a-z]{2} +\\d+ +[\\d:]+"));
        assertTrue(BrowseTest.find(remote, "a.txt  " + App.formatSize(9) + "  " + date) >= 0);
        assertEquals("c/ftp/", App.localFiles.getPath());
        // -7 is the right soft key.
        Emulator.press(-7); // back leaves the file client: the saved form is no step of the history
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                BrowserView v = App.browserScreen.view;
                return !v.isPageLoading() && !REMOTE.equals(v.currentPage.getUrl());
            }
        }, 10000);
        // The page reached must not be the account form.
        assertFalse(App.pageUrl(61448).equals(App.browserScreen.view.currentPage.getUrl()));
    }

    @Test
    public void anAccountsLocalFolderIsChosenInTheLocalList() throws Exception {
        // in/ holds a file, so waiting for the link "x.txt" proves the chooser entered in/.
        new File(local, "in").mkdirs();
        write(new File(local, "in/x.txt"), 3);
        App.accounts = new Vector();
        App.accounts.addElement(account(port, "alice", "secret")); // local folder c/ftp/
        BuiltinPagesTest.show(61446);
        BuiltinPagesTest.focus("setfac:///0");
        // The account's link is focused first, so the actions page 295 applies to it.
        new TimedAction(25).run(); // a long press on the account: its actions
        Emulator.waitForPage(App.pageUrl(295), 5000);
        BuiltinPagesTest.follow(App.pageUrl(282), App.pageUrl(282)); // edit
        BuiltinPagesTest.follow(App.pageUrl(17461), LOCAL); // "Local folder": the list as its chooser
        BuiltinPagesTest.fire("in/");
        BuiltinPagesTest.waitForLink("x.txt");
        menu(null, 28739); // choose folder
        Page form = Emulator.waitForPage(App.pageUrl(61448), 10000);
        // The chosen folder is written with a trailing slash; saving replaces the edited account
        // rather than adding one, so the list still has one entry with the folder at index 12.
        assertEquals("c/ftp/in/", BrowseTest.control(form, 'x', "l").value);
        BuiltinPagesTest.softKey(-6, ACCOUNTS);
        assertEquals(1, App.accounts.size());
        assertEquals("c/ftp/in/", ((String[]) App.accounts.elementAt(0))[12]);
    }

    @Test
    public void aFileIsDownloadedIntoTheLocalFolderAndOneUploaded() throws Exception {
        // up.txt (5000 bytes) is written locally before connecting, so it appears in the local
        // list.
        write(new File(local, "up.txt"), 5000);
        connect(account(port, "alice", "secret"));
        BuiltinPagesTest.show(61441);
        BuiltinPagesTest.fire("a.txt"); // a file's link downloads it
        done(REMOTE);
        // The file lands in local because the account's local folder is c/ftp/.
        assertEquals("abcdefghi", new String(Files.readAllBytes(new File(local, "a.txt").toPath()), "UTF-8"));
        BuiltinPagesTest.show(26189);
        assertTrue(BuiltinPagesTest.focus("a.txt"));
        // Marking puts up.txt in the local selection. Send on the remote list uploads what is
        // marked, and the selection is checked as empty at the end.
        menu("up.txt", 61444); // mark
        BuiltinPagesTest.waitForLink("up.txt");
        BuiltinPagesTest.show(61441);
        menu(null, 61443); // send
        done(REMOTE);
        BuiltinPagesTest.waitForLink("up.txt");
        // The upload is checked byte for byte against the local source.
        assertTrue(Arrays.equals(Files.readAllBytes(new File(local, "up.txt").toPath()), Files.readAllBytes(new File(served, "up.txt").toPath())));
        assertTrue(App.localFiles.selected.isEmpty());
    }

    @Test
    public void aRemoteFileIsRenamedAndDeleted() throws Exception {
        // old.txt is written straight into the served folder, so it is on the server before the
        // list is loaded.
        write(new File(served, "old.txt"), 10);
        connect(account(port, "alice", "secret"));
        BuiltinPagesTest.show(61441);
        menu("old.txt", 61445);
        answer("new.txt");
        done(REMOTE);
        BuiltinPagesTest.waitForLink("new.txt");
        assertTrue(new File(served, "new.txt").exists() && !new File(served, "old.txt").exists());
        delete("new.txt", REMOTE);
        // After the delete the list has no link for the name, so focus fails.
        assertFalse(BuiltinPagesTest.focus("new.txt"));
        assertFalse(new File(served, "new.txt").exists());
    }

    @Test
    public void aTransferShowsItsProgressAndBackCancelsIt() throws Exception {
        // "paced" is limited to 64 KB/s, so 2 MB takes about 32 s, long enough for the progress
        // page to be seen and cancelled.
        connect(account(port, "paced", "secret"));
        BuiltinPagesTest.show(61441);
        BuiltinPagesTest.fire("big.bin");
        // 2,097,152 bytes / 1024 = 2048 KB.
        assertEquals(2048, progress(true).progress.total); // KB
        Emulator.press(-7); // Done
        done(REMOTE);
        assertFalse(alertShown());
        // The cancel leaves a partial download, shows no alert and keeps the session connected.
        assertTrue(new File(local, "big.bin").length() < 2 << 20);
        assertTrue(App.activeSession.isConnected()); // the session goes on
        assertTrue(BuiltinPagesTest.focus("big.bin"));
    }

    @Test
    public void aWrongPasswordOrAMissingServerIsReported() throws Exception {
        connect(account(port, "alice", "wrong"));
        // The server's 530 reply is shown after the account name and ": ".
        assertEquals("t: 530 Authentication failed.", error());
        Emulator.waitForPage(ACCOUNTS, 10000);
        assertFalse(App.activeSession.isConnected());
        // A freshly picked free port has no listener, so the connect fails with App.text(68)
        // followed by host:port.
        int free = TestSite.freePort();
        connect(account(free, "alice", "secret"));
        assertTrue(error().startsWith("t: " + App.text(68) + " 127.0.0.1:" + free));
    }

    @Test
    public void aServerThatStopsAnsweringOrSendingIsCutAfterTheTimeout() throws Exception {
        // timeoutMs is shared static state, so it is restored in finally for the other tests.
        int timeout = App.timeoutMs;
        // Port 0 picks any free port. The thread accepts connections and never sends a greeting,
        // so the client's wait for a reply runs into the 2000 ms limit. Closing the socket in
        // finally makes accept throw, which ends the thread.
        final ServerSocket silent = new ServerSocket(0);
        try {
            App.timeoutMs = 2000;
            new Thread() {
                public void run() {
                    try {
                        while (true) {
                            silent.accept(); // and never answers
                        }
                    } catch (Exception e) {
                    }
                }
            }.start();
            connect(account(silent.getLocalPort(), "alice", "secret"));
            assertEquals("Timed out", error());
            // After error() dismissed the alert, no second alert follows.
            assertFalse(alertShown()); // told once
            assertFalse(App.activeSession.isConnected());
            // the data stops after its first 4 KB (TimedAction 20)
            connect(account(port, "slow", "secret"));
            BuiltinPagesTest.show(61441);
            BuiltinPagesTest.fire("stall.bin");
            assertEquals("Timed out", error());
            done(REMOTE);
            assertFalse(alertShown());
            assertFalse(App.activeSession.isConnected());
        } finally {
            App.timeoutMs = timeout;
            silent.close();
        }
    }

    @Test
    public void anIdleSessionIsKeptAliveAndItsInformationShown() throws Exception {
        String[] a = account(port, "alice", "secret");
        a[9] = "1"; // keep-alive after 2 s without commands
        a[10] = "2";
        connect(a);
        BuiltinPagesTest.show(61441);
        // 2800 ms is more than the 2 s idle time, so a NOOP has been sent before the information
        // page opens.
        Thread.sleep(2800);
        menu(null, 61451);
        Page info = Emulator.waitForPage(App.pageUrl(17462), 10000);
        assertTrue(BrowseTest.find(info, "NOOP") >= 0);
        // The information page lists the commands sent, with the password masked.
        assertTrue(BrowseTest.find(info, "PASS ***") >= 0);
        assertTrue(BrowseTest.find(info, App.text(391)) >= 0); // connected
        BuiltinPagesTest.softKey(-7, REMOTE);
        // Closing ends the session and returns to the account list.
        menu(null, 61452); // close
        done(ACCOUNTS);
        assertFalse(App.activeSession.isConnected());
    }

    @Test
    public void listingsOfUnixAndDosServersAreRead() {
        // The listing mixes Unix and DOS lines. The "total" line and "." give no entry, and ".."
        // comes first because "/d/" is not the top. Folders get a trailing slash, a link keeps the
        // name before " -> ", and names with spaces stay whole.
        FilePane pane = new FilePane(false);
        pane.setList("/d/", "total 3\r\n"
                + "drwxr-xr-x   2 ann staff     4096 Mar  1 10:00 .\r\n"
                + "-rw-r--r--   1 ann staff     1234 Mar  1 10:00 two words.txt\r\n"
                + "drwxr-x---   3 ann staff     4096 Jan 12  2020 sub\r\n"
                + "lrwxrwxrwx   1 ann staff        7 Feb  2 09:30 link -> two.txt\r\n"
                + "03-01-21  10:00AM       <DIR>          dos dir\r\n"
                + "03-01-21  10:01AM                  567 dos.txt\r\n");
        assertEquals(Arrays.asList("..", "two words.txt", "sub/", "link", "dos dir/", "dos.txt"), Arrays.asList(pane.names));
        assertEquals(1234, pane.sizeOf("two words.txt"));
        assertEquals("Mar  1 10:00", pane.getDate("two words.txt"));
        // In these lines field 3 is the permissions column and field 5 the group column.
        assertEquals("drwxr-x---", pane.getField("sub/", 3));
        assertEquals("Jan 12  2020", pane.getDate("sub/"));
        assertEquals("staff", pane.getField("link", 5));
        assertEquals(567, pane.sizeOf("dos.txt"));
        assertEquals("03-01-21  10:01AM", pane.getDate("dos.txt"));
        // At "/" an empty listing gives no entries.
        pane.setList("/", "");
        assertEquals(0, pane.names.length); // no ".." at the top
    }

    @Test
    public void localFilesAreCopiedAndMovedIntoANewFolder() throws Exception {
        File dir = folder("loc1", new String[] {"x.txt", "y.txt"});
        menu(null, 61447); // new folder
        answer("new");
        BuiltinPagesTest.waitForLink("new/");
        String[] names = {"x.txt", "y.txt"};
        for (int i = 0; i < 2; i++) {
            menu(names[i], 61444); // mark
            BuiltinPagesTest.waitForLink(names[i]);
            BuiltinPagesTest.follow("new/", LOCAL);
            BuiltinPagesTest.waitForLink("..");
            // The first pass copies x.txt into new/ and the second moves y.txt, so the folder
            // keeps x.txt but not y.txt, and new holds both.
            menu(null, i == 0 ? 61449 : 61450); // copy, then move here
            done(LOCAL);
            BuiltinPagesTest.waitForLink(names[i]);
            BuiltinPagesTest.follow("..", LOCAL);
            BuiltinPagesTest.waitForLink("new/");
        }
        assertEquals(Arrays.asList("x.txt", "y.txt"), sorted(new File(dir, "new")));
        assertEquals(Arrays.asList("new", "sub", "x.txt"), sorted(dir));
    }

    @Test
    public void aLocalMoveCancelledMidFileKeepsItsSource() throws Exception {
        File dir = folder("loc4", new String[0]), big = new File(dir, "big.bin");
        RandomAccessFile f = new RandomAccessFile(big, "rw");
        // 200 << 20 = 209,715,200 bytes.
        f.setLength(200 << 20); // sparse: its copy takes long enough to be cancelled
        f.close();
        // big.bin was made after folder() loaded the list, so the list is read again before it is
        // shown.
        App.localFiles.list();
        BuiltinPagesTest.show(26189);
        menu("big.bin", 61444);
        BuiltinPagesTest.waitForLink("big.bin");
        BuiltinPagesTest.follow("sub/", LOCAL);
        BuiltinPagesTest.waitForLink("..");
        menu(null, 61450); // move here
        // Waits only for the progress page to be shown, not for counted bytes.
        progress(false);
        Emulator.press(-7); // Done
        done(LOCAL);
        // The cancelled move leaves the source at full size and only a shorter copy in sub; both
        // are then deleted.
        assertEquals(200 << 20, big.length());
        assertTrue(new File(dir, "sub/big.bin").length() < 200 << 20);
        big.delete();
        new File(dir, "sub/big.bin").delete();
    }

    @Test
    public void aLocalFileIsRenamedAndDeleted() throws Exception {
        File dir = folder("loc2", new String[] {"x.txt"});
        menu("x.txt", 61445);
        answer("z.txt");
        BuiltinPagesTest.waitForLink("z.txt");
        delete("z.txt", LOCAL);
        assertFalse(BuiltinPagesTest.focus("z.txt"));
        // After the rename and delete only "sub" remains.
        assertEquals(Arrays.asList("sub"), sorted(dir));
    }

    @Test
    public void thePropertiesFormSetsTheAttributesOnSubmit() throws Exception {
        File dir = folder("loc3", new String[] {"w.txt"});
        menu("w.txt", 53262);
        Page form = Emulator.waitForPage(App.pageUrl(53262), 10000);
        GameState writable = BrowseTest.control(form, 'c', "w");
        // The file was just written, so the checkbox starts checked; unchecking it and saving must
        // remove the owner's write permission. getPosixFilePermissions needs a POSIX file system.
        assertTrue(writable.checked);
        writable.checked = false;
        BuiltinPagesTest.softKey(-6, LOCAL);
        assertFalse(Files.getPosixFilePermissions(new File(dir, "w.txt").toPath()).contains(PosixFilePermission.OWNER_WRITE));
    }
}
