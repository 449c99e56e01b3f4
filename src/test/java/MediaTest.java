/*
 * Opens local files from the browser's file list or a typed address and checks which screen takes
 * each one: picture viewer, sound player canvas, text viewer pages, a page from a saved stream, or
 * an error alert. A last test edits a colour and checks that it comes back after a restart. list
 * writes a file into c/media and shows that folder's list; open fires its row; shown waits for a
 * screen class. player reads MediaCanvas's private player field by reflection, and command presses
 * a shown screen's command through MicroEmulator's display access. Test media is made in memory: a
 * 300x200 PNG and silent WAVs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

/** Local files opened from the file list or a typed address (viewer, player, text viewer, browser) and the colour editor. */
public class MediaTest {

    /** Writes the file into c/media/ and shows that folder's list. */
    private static File list(String name, byte[] data) throws Exception {
        BrowseTest.screen();
        File file = new File(Emulator.files, "c/media/" + name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        // The folder is loaded again after each write, so a test that calls list twice sees both
        // files.
        App.openLocalFiles();
        App.localFiles.load(App.toLocation("c/media"));
        BuiltinPagesTest.show(26189);
        return file;
    }

    /** Fire on the file's row of the list, as the user opens it. */
    private static void open(String name) {
        BuiltinPagesTest.fire(name);
    }

    /** Waits until a screen of this class is shown and gives it. */
    private static Displayable shown(Class c) throws Exception {
        return Emulator.shown(c, 10000);
    }

    /** The player a player canvas plays (null once it ended). */
    private static Player player(MediaCanvas canvas) throws Exception {
        // The field is private, so it is read by reflection with setAccessible.
        Field f = MediaCanvas.class.getDeclaredField("player");
        f.setAccessible(true);
        return (Player) f.get(canvas);
    }

    /** Opens the sound's row and waits until its player canvas plays it. */
    private static MediaCanvas play(String name) throws Exception {
        open(name);
        final MediaCanvas canvas = (MediaCanvas) shown(MediaCanvas.class);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                // Waits for STARTED, so the caller acts on a sound that is actually playing.
                return player(canvas) != null && player(canvas).getState() == Player.STARTED;
            }
        }, 5000);
        return canvas;
    }

    /** Presses the soft key of the shown screen's command of this type. */
    private static void command(int type) {
        // Dispatches through the emulator as the soft key would, using the first command of the
        // type on the current screen; a screen without one fails with an AssertionError.
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        Vector commands = d.getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command c = ((CommandUI) commands.elementAt(i)).getCommand();
            if (c.getCommandType() == type) {
                d.commandAction(c, d.getCurrent());
                return;
            }
        }
        throw new AssertionError("no command of type " + type);
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // A blank TYPE_INT_RGB image; the viewer test checks its width of 300.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", b);
        return b.toByteArray();
    }

    /** A silent 8 kHz WAV of this length. */
    private static byte[] wav(int ms) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // 8 kHz, 8-bit, mono audio is 8 bytes per ms, and one byte per frame makes the frame count
        // equal the byte count: wav(1000) is 8000 frames, one second.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[8 * ms]), new AudioFormat(8000, 8, 1, false, false), 8 * ms),
                AudioFileFormat.Type.WAVE, b);
        return b.toByteArray();
    }

    @Test
    public void aPictureOpensInTheViewer() throws Exception {
        list("pic.png", png());
        open("pic.png");
        MediaCanvas viewer = (MediaCanvas) shown(MediaCanvas.class);
        assertEquals(300, viewer.image.getWidth());
        viewer.keyPressed(-7);
        shown(BrowserScreen.class);
    }

    @Test
    public void aSoundPlaysToItsEndShowingItsPosition() throws Exception {
        list("tone.wav", wav(1000));
        // start is taken before playing, so the ≥ 1000 ms check spans the whole one-second sound.
        long start = System.currentTimeMillis();
        MediaCanvas canvas = play("tone.wav");
        assertNull(canvas.image);
        Player p = player(canvas); // started: the canvas shows the time played
        // Half way through, the canvas must still be shown; then the end must give the browser
        // screen back, with the player closed.
        Thread.sleep(500);
        assertSame(canvas, App.browserScreen.display.getCurrent());
        shown(BrowserScreen.class); // the end gives the screen back
        assertTrue(System.currentTimeMillis() - start >= 1000);
        assertEquals(Player.CLOSED, p.getState());
    }

    @Test
    public void aSoundLeftWithBackEndsWithoutTakingAPictureAway() throws Exception {
        list("short.wav", wav(800));
        list("pic.png", png());
        final MediaCanvas canvas = play("short.wav");
        // -6 goes back to the browser while the sound plays on.
        canvas.keyPressed(-6); // back: the browser, the sound plays on
        shown(BrowserScreen.class);
        open("pic.png");
        Displayable viewer = shown(MediaCanvas.class);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return player(canvas) == null; // the sound ended
            }
        }, 5000);
        // After the sound ends, 600 ms more shows that its end does not replace the picture
        // viewer.
        Thread.sleep(600);
        assertSame(viewer, App.browserScreen.display.getCurrent());
        ((MediaCanvas) viewer).keyPressed(-7);
    }

    @Test
    public void aLongTextOpensInTheTextViewerPageByPage() throws Exception {
        StringBuffer text = new StringBuffer();
        for (int i = 0; text.length() < 5000; i++) {
            text.append("Line ").append(1000 + i).append('\n');
        }
        list("long.txt", text.toString().getBytes("UTF-8"));
        open("long.txt");
        Page first = Emulator.waitForPage("file:///c/media/long.txt", 10000);
        assertTrue(BrowseTest.find(first, "Line 1000") >= 0);
        Page third = BuiltinPagesTest.follow(App.pageUrl(29798) + "\0003", App.pageUrl(29798) + "\0003");
        assertTrue(BrowseTest.find(third, "Line 1420") >= 0);
        assertTrue(BrowseTest.find(third, "Line 1000") < 0);
        // a find on a later page, built again from the file when the form goes back to it, jumps there
        BrowseTest.findForm(53251, "Line 1450", true);
        Emulator.press(-6);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                BrowserView v = App.browserScreen.view;
                Page p = v.currentPage;
                return p.getUrl().endsWith("\0003") && v.scrollOffset > 0 && v.scrollOffset == BrowserView.lineTop(p, p.lineForOffset(BrowseTest.find(p, "Line 1450")));
            }
        }, 10000);
    }

    @Test
    public void findInTheTextViewerReplacesInItsText() throws Exception {
        list("fox.txt", "a fox\nthe fox\n".getBytes("UTF-8"));
        open("fox.txt");
        Emulator.waitForPage("file:///c/media/fox.txt", 10000);
        Page form = BrowseTest.findForm(53251, "fox", true);
        // The find form must contain App.text(530); its checkbox r and field R are then set to
        // replace with "cat".
        assertTrue(BrowseTest.find(form, App.text(530)) >= 0);
        BrowseTest.control(form, 'c', "r").checked = true;
        BrowseTest.control(form, 'x', "R").value = "cat";
        Emulator.press(-6);
        // "fox" occurs twice in the text, so the alert reads App.text(532) followed by 2.
        assertEquals(App.text(532) + 2, ((Alert) shown(Alert.class)).getString());
        Page p = Emulator.waitForPage(App.pageUrl(30323), 10000);
        assertTrue(BrowseTest.find(p, "the cat") >= 0 && BrowseTest.find(p, "fox") < 0);
    }

    @Test
    public void aRecordStreamOpensAsAPageAndOtherBytesAsText() throws Exception {
        String url = TestSite.page("stream.html", "<html><body>From a stream</body></html>");
        // Posting "u=" plus the page URL to the gateway returns bytes that are saved as page.bin.
        // list writes it empty first, and Files.copy replaces it; opening it must show the
        // original page at its URL.
        HttpURLConnection c = (HttpURLConnection) new URL(App.gatewayUrl).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("u=" + url).getBytes("UTF-8"));
        Files.copy(c.getInputStream(), list("page.bin", new byte[0]).toPath(), StandardCopyOption.REPLACE_EXISTING);
        open("page.bin");
        assertTrue(BrowseTest.find(Emulator.waitForPage(url, 10000), "From a stream") >= 0);
        // A leading tab is a control code that text has, so the file still opens as text.
        list("tab.txt", "\tA tab first".getBytes("UTF-8")); // a control code that text has
        open("tab.txt");
        assertTrue(BrowseTest.find(Emulator.waitForPage("file:///c/media/tab.txt", 10000), "A tab first") >= 0);
    }

    @Test
    public void aTypedAddressOfAFileNoPlayerTakesShowsTheError() throws Exception {
        list("song.mp3", "not a sound".getBytes("UTF-8"));
        Page start = BuiltinPagesTest.show(115);
        GameState box = null;
        for (int i = 0; box == null || !"goto:///".equals(box.url); i++) {
            box = start.states[i];
        }
        box.value = "file:///c/media/song.mp3";
        // Text named .mp3 makes the player fail, and the alert must name MediaException; the
        // browser screen is then put back for the next test.
        App.browserScreen.view.controlEdited(box); // the text box's OK
        Alert error = (Alert) shown(Alert.class);
        assertTrue(error.getString(), error.getString().indexOf("MediaException") >= 0);
        App.browserScreen.display.setCurrent(App.browserScreen);
    }

    @Test
    public void anEditedColourIsKeptAfterARestart() throws Exception {
        BuiltinPagesTest.show(290);
        int old = App.colors[7];
        assertTrue(BuiltinPagesTest.focus(App.pageUrl(17235)));
        // FIRE on the focused link opens the OptionsScreen list of colours.
        Emulator.press(App.browserScreen.getKeyCode(Canvas.FIRE));
        List colours = (List) shown(OptionsScreen.class);
        colours.setSelectedIndex(7, true);
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(List.SELECT_COMMAND, colours);
        MediaCanvas editor = (MediaCanvas) shown(MediaCanvas.class);
        editor.keyPressed(App.browserScreen.getKeyCode(Canvas.UP)); // the first digit up by one
        command(Command.OK);
        shown(OptionsScreen.class);
        // The top hex digit of the 24-bit colour goes up by one and wraps within its 4 bits, and
        // the rest is kept: 0xF0A0B0 + 0x100000 = 0x100A0B0, masked to 0x000000, so the result is
        // 0x00A0B0.
        int edited = old & 0x0FFFFF | (old + 0x100000) & 0xF00000;
        // ORing with 0x1000000 and dropping the first character pads to six hex digits: 0x00A0B0
        // gives "00A0B0".
        assertEquals("7: #" + Integer.toHexString(0x1000000 | edited).substring(1).toUpperCase(), colours.getString(7));
        // The exit saves the settings; the in-memory colour is then reset, so after the restart
        // only the saved value can bring the edit back.
        App.lastCheckTime = System.currentTimeMillis(); // no update check at the start
        App.browserScreen.exit();
        Emulator.waitForExit();
        App.colors[7] = old; // only the saved settings bring the edited colour back
        Emulator.restart();
        assertEquals(edited, App.colors[7]);
        // The old colour is set and saved again so later tests start from it.
        App.colors[7] = old;
        App.saveSettings();
    }
}
