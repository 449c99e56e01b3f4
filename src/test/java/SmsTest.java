/*
 * Opens a test page with two sms: links and one tel: link, follows one of them, confirms with key
 * -6 and checks the result. The stub service writes sent messages to sms.txt in the emulator's
 * files, and sent() reads them back. A call shows up as an emulator message, which a listener
 * collects. follow() opens a fresh copy of the page for each test and presses DOWN n times before
 * FIRE.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** Text messages and calls from a page's sms: and tel: links (the SMS service is stubs/sms). */
public class SmsTest {

    /**
     * Link 0 has a number and a body containing %20, link 1 has a body only, and link 2 is a tel:
     * number.
     */
    private static final String LINKS = "<html><body><a href=\"sms:+4912345?body=Hello%20there\">Text us</a><br>"
            + "<a href=\"sms:?body=nobody\">Text nobody</a><br><a href=\"tel:+4967890\">Call us</a></body></html>";

    /** Follows the n-th link of a fresh copy of the page and waits for the page it leads to. */
    private static BrowserScreen follow(String name, int n, String target) throws Exception {
        TestSite.open(name, LINKS);
        BrowserScreen s = Emulator.start();
        for (int i = 0; i < n; i++) {
            // The first link starts out focused, so n presses reach link n, counting from 0.
            Emulator.press(s.getKeyCode(Canvas.DOWN));
        }
        Emulator.press(s.getKeyCode(Canvas.FIRE));
        // The sms: or tel: address opens as a page of its own, where -6 confirms.
        Emulator.waitForPage(target, 5000);
        return s;
    }

    private static void waitForAlert(final BrowserScreen s, final String text) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return s.display.getCurrent() instanceof Alert && text.equals(((Alert) s.display.getCurrent()).getString());
            }
        }, 5000);
    }

    private static String sent() throws Exception {
        File f = new File(Emulator.files, "sms.txt");
        // A missing file gives an empty array, and so an empty string.
        byte[] b = new byte[f.exists() ? (int) f.length() : 0];
        if (b.length > 0) {
            FileInputStream in = new FileInputStream(f);
            in.read(b);
            in.close();
        }
        return new String(b, "UTF-8");
    }

    @Test
    public void sendsTheMessageOfAnSmsLink() throws Exception {
        BrowserScreen s = follow("sms1", 0, "sms:+4912345?body=Hello%20there");
        Emulator.press(-6);
        waitForAlert(s, App.text(76));
        // The body arrives decoded, with %20 turned into a space.
        assertTrue(sent().indexOf("SMS to +4912345: Hello there") >= 0);
    }

    @Test
    public void aMessageWithoutNumberFails() throws Exception {
        BrowserScreen s = follow("sms2", 1, "sms:?body=nobody");
        Emulator.press(-6);
        waitForAlert(s, App.text(77));
        // Nothing is written for the message that has no number.
        assertFalse(sent().indexOf("nobody") >= 0);
    }

    @Test
    public void theCallPageHandsTheNumberToThePhone() throws Exception {
        final Vector asked = new Vector();
        // The MicroEmulator message listener collects every text the emulator shows, so the call
        // request can be found among them.
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                asked.addElement(text);
            }
        });
        follow("call1", 2, "tel:+4967890");
        Emulator.press(-6);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return asked.toString().indexOf("tel:+4967890") >= 0;
            }
        }, 5000);
    }

    @Test
    public void aCallKeyWithABareNumberOpensItsCallPage() throws Exception {
        // as a gateway page's '@' record of type 3 sets it
        Page p = TestSite.open("call2", LINKS);
        // The call key and the pending number are set on the page directly.
        p.leftKey = BrowserScreen.callKey;
        p.callPending = true;
        p.callNumber = "4967890";
        Emulator.press(-6);
        // The bare number is opened as a tel: address.
        Emulator.waitForPage("tel:4967890", 5000);
    }
}
