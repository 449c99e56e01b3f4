import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** Leaving the program: the state is saved and the MIDlet ends; each test starts it again. */
public class ExitTest {

    @Test
    public void exitFromTheMenuKeepsTheClipboard() throws Exception {
        TestSite.open("exit", "<html><body>Bye</body></html>");
        BrowserScreen s = Emulator.start();
        App.keepClipboard = true;
        PagedTextBox.clipboard = "kept";
        App.lastCheckTime = System.currentTimeMillis(); // no update check at the restart
        Emulator.press(-6);
        Page menu = Emulator.waitForPage(App.pageUrl(BrowserScreen.MENU_PAGE), 5000);
        // At most 40 presses, so an item that is missing fails at the exit wait instead of looping
        // forever.
        for (int i = 0; i < 40 && !App.pageUrl(297).equals(menu.getStringAt(s.view.selected)); i++) {
            Emulator.press(s.getKeyCode(Canvas.DOWN));
        }
        Emulator.press(s.getKeyCode(Canvas.FIRE));
        Emulator.waitForExit();
        // Cleared in memory so the check after the restart shows the value came back from saved
        // state.
        PagedTextBox.clipboard = "";
        Emulator.restart();
        assertEquals("kept", PagedTextBox.clipboard);
    }

    @Test
    public void aConfirmedPlatformRequestEndsTheProgram() throws Exception {
        // TimedAction 7 after "Exit the browser" was ticked: destroyApp clears the screen's owner
        TestSite.open("jar", "<html><body>Install</body></html>");
        App.lastCheckTime = System.currentTimeMillis();
        TimedAction t = new TimedAction(7);
        t.confirmed = true;
        t.run();
        // restart() first waits for the exit, so this fails if destroyApp did not end the MIDlet.
        Emulator.restart();
    }
}
