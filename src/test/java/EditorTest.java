/*
 * Tests the field editor through the browser: a form page is opened with TestSite, then edit(n)
 * focuses field n with arrow presses and fires it. command() issues the editor's commands by their
 * position in boxCommands, and OK is followed by a pause because the text reaches the page through
 * timed actions. App.editorSize, App.keepHistory and PagedTextBox.history are static and are put
 * back in finally blocks.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import org.junit.Test;

/** The text editor of form fields (PagedTextBox): typing, copy and paste, long text. */
public class EditorTest {

    private static final String FORM = "<html><body><form action=\"/echo\"><input type=\"text\" name=\"a\" value=\"\">"
            + "<input type=\"text\" name=\"b\" value=\"\"></form></body></html>";
    /**
     * Positions in BrowserScreen.boxCommands, in that order.
     */
    private static final int MARK = 0, COPY = 1, PASTE = 2, PAGE_UP = 3, PAGE_DOWN = 4, HISTORY = 5;

    /** Opens the editor of the n-th field of the page shown. */
    private static PagedTextBox edit(int n) throws Exception {
        BrowserScreen s = Emulator.start();
        Emulator.shown(BrowserScreen.class, 5000);
        // With no focus, the first DOWN reaches field 0, so n + 1 presses reach field n.
        s.view.selected = -1;
        for (int i = 0; i <= n; i++) {
            Emulator.press(s.getKeyCode(Canvas.DOWN));
        }
        Emulator.press(s.getKeyCode(Canvas.FIRE));
        return (PagedTextBox) Emulator.shown(PagedTextBox.class, 5000);
    }

    /** Chooses a command of the editor; -1: OK, after which TimedAction 4 and 5 hand the text to the page. */
    private static void command(PagedTextBox b, int i) throws Exception {
        App.browserScreen.commandAction(i < 0 ? new Command("OK", Command.OK, 1) : App.browserScreen.boxCommands[i], b);
        if (i < 0) {
            // Gives the timed actions time to run before the test reads the field's value.
            Thread.sleep(300);
        }
    }

    /** Moves the cursor, as the phone's arrow keys do (MicroEmulator's headless device has none). */
    private static void cursor(TextBox b, int at) throws Exception {
        // The caret is set through reflection with setAccessible, since the test cannot call the
        // method directly.
        Method m = TextBox.class.getDeclaredMethod("setCaretPosition", new Class[] {int.class});
        m.setAccessible(true);
        m.invoke(b, new Object[] {new Integer(at)});
    }

    /** Copies the first field's text from its end back to the cursor position and pastes it into the second field. */
    private static void copyIntoSecondField(int from) throws Exception {
        PagedTextBox b = edit(0);
        // The mark is set at the end of the text, where the cursor stands; copying then takes the
        // text from the cursor to the mark, e.g. "hello world" with the cursor at 6 copies
        // "world".
        command(b, MARK);
        cursor(b, from);
        command(b, COPY);
        command(b, -1);
        b = edit(1);
        // The second field is empty, so the pasted text becomes its whole value.
        command(b, PASTE);
        command(b, -1);
    }

    @Test
    public void typesCopiesAndPastesIntoAnotherField() throws Exception {
        Page p = TestSite.open("form1", FORM);
        PagedTextBox b = edit(0);
        b.setString("hello world");
        command(b, -1);
        copyIntoSecondField(6);
        assertEquals("hello world", p.states[0].value);
        assertEquals("world", p.states[1].value);
    }

    @Test
    public void lettersPastedIntoANumberFieldAreKept() throws Exception {
        Page p = TestSite.open("form4", "<html><body><form action=\"/echo\"><input type=\"text\" name=\"a\" value=\"ab\">"
                + "<input type=\"number\" name=\"n\" value=\"12\"></form></body></html>");
        // From 0, the whole "ab" is copied; it is pasted after "12", and the number field keeps
        // the letters.
        copyIntoSecondField(0);
        assertEquals("12ab", p.states[1].value);
    }

    @Test
    public void longTextIsEditedPageByPage() throws Exception {
        int size = App.editorSize;
        // A 128-char page: the 128 chars written below (8 × 16) fill exactly one page, so
        // PAGE_DOWN opens an empty second page.
        App.editorSize = 128;
        try {
            Page p = TestSite.open("form2", FORM);
            PagedTextBox b = edit(0);
            StringBuffer first = new StringBuffer();
            while (first.length() < 128) {
                first.append("0123456789abcdef");
            }
            b.setString(first.toString());
            command(b, PAGE_DOWN);
            assertEquals("", b.getString());
            b.setString("tail");
            command(b, PAGE_UP);
            assertEquals(first.toString(), b.getString());
            command(b, -1);
            // OK joins the pages in order into one value.
            assertEquals(first + "tail", p.states[0].value);
        } finally {
            App.editorSize = size;
        }
    }

    @Test
    public void copiedTextsAreOfferedAfterRestartAndInsertedAtTheCursor() throws Exception {
        // With keepHistory on, copied texts are saved and offered again after the restart.
        App.keepHistory = true;
        try {
            TestSite.open("form3", FORM);
            PagedTextBox b = edit(0);
            b.setText("one two");
            cursor(b, 0);
            // Copies "one" (0 to 3) and then "two" (4 to 7), so the history holds two entries.
            command(b, MARK);
            cursor(b, 3);
            command(b, COPY);
            cursor(b, 4);
            command(b, MARK);
            cursor(b, 7);
            command(b, COPY);
            command(b, -1);
            BuiltinPagesTest.restart();
            TestSite.open("form3", FORM);
            b = edit(0);
            b.setText("[]");
            // The cursor stands between the brackets, so the chosen text must be inserted there.
            cursor(b, 1);
            command(b, HISTORY);
            ItemList l = (ItemList) Emulator.shown(ItemList.class, 5000);
            assertEquals(2, l.size());
            assertEquals("one", l.getString(0));
            l.setSelectedIndex(1, true);
            App.browserScreen.commandAction(List.SELECT_COMMAND, l);
            assertEquals("[two]", b.getString());
        } finally {
            App.keepHistory = false;
            // Clears the saved copies so that later tests start without them.
            PagedTextBox.history = null;
        }
    }
}
