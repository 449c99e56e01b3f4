/*
 * Drives the emulated browser as a user does, with key presses, soft keys, fire on a focused
 * control and typed text. Each check polls through Emulator.waitFor with a timeout, because pages
 * load on other threads. Helpers read the parsed Page directly: control finds form controls, and
 * find locates text in the layout data. Tests that change App's static gateway, proxy, home or
 * check-time fields restore them in finally blocks, since later tests share them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import org.junit.Test;

/** Web pages through the gateway: typed address, links, forms, errors, stop, the gateway setting, the background check. */
public class BrowseTest {

    /** The browser once it shows a page and loads none. */
    static BrowserScreen screen() throws Exception {
        // Waits until the start page has fully loaded, so that a test never opens its address
        // while another load is still pending.
        final BrowserScreen s = Emulator.start();
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return s.view.currentPage != null && !s.view.isPageLoading();
            }
        }, 10000);
        // Puts the browser back in front, for instance after an Alert left by an earlier step, and
        // waits until it is displayed.
        s.display.setCurrent(s);
        Emulator.shown(BrowserScreen.class, 5000);
        return s;
    }

    /** The control of the page with this type (and name, when given). */
    static GameState control(Page p, char type, String name) {
        // Slots may be null and are skipped; the first match wins, so with a null name it is the
        // first control of that type.
        for (int i = 0; i < p.states.length; i++) {
            GameState s = p.states[i];
            if (s != null && s.type == type && (name == null || name.equals(s.name))) {
                return s;
            }
        }
        // Fails the test at once instead of returning null.
        throw new AssertionError("no control " + type + " " + name);
    }

    /** Where the page's layout has a text or link record holding the text (-1: none). */
    static int find(Page p, String text) {
        // Element 0 of the returned Vector holds the offset as text, hence the parse.
        return Integer.parseInt(App.parseElement(0, p, true, 200, text, true, false, false).elementAt(0).toString());
    }

    /** Focuses the control and presses fire, as the user does. */
    static void fire(Page p, GameState s) {
        // markStarts maps the control's lastIndex to its focus mark, so setting selected focuses
        // the control without any key navigation.
        App.browserScreen.view.selected = p.markStarts[s.lastIndex];
        // getKeyCode turns the FIRE game action into this device's key code.
        Emulator.press(App.browserScreen.getKeyCode(Canvas.FIRE));
    }

    /** Opens the find form with key 5, as the user does: the text, from the beginning or from the cursor. */
    static Page findForm(int code, String text, boolean fromStart) throws Exception {
        Emulator.press(Canvas.KEY_NUM5);
        Page form = Emulator.waitForPage(App.pageUrl(code), 10000);
        control(form, 'x', "S").value = text;
        for (int i = 0; i < form.states.length; i++) {
            if (form.states[i] != null && form.states[i].type == 'r') {
                // Only radio buttons are touched: the one whose value is "s" is checked when
                // fromStart is true, and every other one when it is false.
                form.states[i].checked = "s".equals(form.states[i].value) == fromStart;
            }
        }
        return form;
    }

    /** Sends the find form and waits until the page is scrolled to the line of the match. */
    private static void findAt(final Page p, String text, boolean fromStart, final String match) throws Exception {
        findForm(29556, text, fromStart);
        // -6 is the left soft key, which sends the form.
        Emulator.press(-6);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                BrowserView v = App.browserScreen.view;
                // The match's record offset gives its line, and that line's top must equal the
                // scroll offset, e.g. "row 25" scrolled to the line holding row 25.
                return v.currentPage == p && v.scrollOffset == BrowserView.lineTop(p, p.lineForOffset(find(p, match)));
            }
        }, 10000);
    }

    private static Page rows() throws Exception {
        StringBuffer html = new StringBuffer("<html><body>");
        // Sixty lines make the page taller than the screen, so a match must scroll. "5" also
        // occurs in several rows (5, 15, 25 ...), which the cursor test relies on.
        for (int i = 1; i <= 60; i++) {
            html.append("row ").append(i).append("<br>");
        }
        return TestSite.open("rows.html", html.append("</body></html>").toString());
    }

    /** Opens the address and gives the text of the error shown for it. */
    private static String error(String url) throws Exception {
        // Each call starts from a settled screen, so the Alert of a previous call is gone before
        // the next address is opened.
        final BrowserScreen s = screen();
        s.open(url);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return s.display.getCurrent() instanceof Alert && !s.view.isPageLoading();
            }
        }, 15000);
        String text = ((Alert) s.display.getCurrent()).getString();
        // Brings the browser back so the next call starts from it.
        s.display.setCurrent(s);
        return text;
    }

    @Test
    public void aTypedAddressShowsThePageAndItsLinkLeadsOn() throws Exception {
        // A real PNG file read through a file: address, used to check that the image keeps its
        // 40-pixel width after the load.
        File png = File.createTempFile("red", ".png");
        BufferedImage red = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        red.getGraphics().fillRect(0, 0, 40, 20);
        ImageIO.write(red, "png", png);
        String next = TestSite.page("next.html", "<html><head><title>Next</title></head><body>Onward</body></html>");
        String url = TestSite.page("first.html", "<html><head><title>First</title></head><body>Hello <b>bold part</b>"
                + " <a href=\"next.html\">Next</a><br><img src=\"file:" + png.getPath() + "\" alt=\"red\"></body></html>");
        final BrowserScreen s = screen();
        s.open(App.homeUrl);
        Page start = Emulator.waitForPage(App.homeUrl, 10000);
        fire(start, control(start, 'x', "q"));
        PagedTextBox box = (PagedTextBox) Emulator.shown(PagedTextBox.class, 5000);
        // The address is typed without its scheme, as a user would type it; the browser must add
        // it back.
        box.setString(url.substring("http://".length()));
        s.commandAction(new Command("OK", Command.OK, 1), box);
        Page p = Emulator.waitForPage(url, 15000);
        assertEquals("First", p.getTitle(false));
        assertTrue(find(p, "Hello") >= 0);
        int bold = find(p, "bold part");
        // In the layout data, a text record is preceded by its type byte 'Y' at -2 and its style
        // index at -1.
        assertEquals('Y', p.data[bold - 2]);
        assertTrue(p.styles[p.data[bold - 1]].font.isBold());
        assertEquals(40, p.getImage(0).getWidth());
        // After the load, focus rests on the page's link, whose string is the next page's address.
        assertEquals(next, p.getStringAt(s.view.selected));
        Emulator.press(s.getKeyCode(Canvas.FIRE));
        assertTrue(find(Emulator.waitForPage(next, 15000), "Onward") >= 0);
    }

    @Test
    public void aSubmittedFormSendsItsValues() throws Exception {
        Page p = TestSite.open("form.html", "<html><body><form action=\"/echo\"><input name=\"t\" value=\"Ann\">"
                + "<input type=\"checkbox\" name=\"c\" value=\"1\"><input type=\"checkbox\" name=\"d\" value=\"2\" checked>"
                + "<input type=\"submit\" name=\"s\" value=\"Go\"></form></body></html>");
        // The blank must reach the server encoded as "+".
        control(p, 'x', "t").value = "Bo b";
        fire(p, control(p, 'u', "s"));
        final BrowserView v = App.browserScreen.view;
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // The echo page is recognised by its title, and the check also waits until loading
                // has ended.
                return v.currentPage != null && "Answer".equals(v.currentPage.getTitle(false)) && !v.isPageLoading();
            }
        }, 15000);
        // unticked boxes are left out; only the pressed button is sent
        assertTrue(find(v.currentPage, "Got t=Bo+b&d=2&s=Go") >= 0);
    }

    @Test
    public void theFindFormFindsATextWithABlank() throws Exception {
        // The searched text contains a blank, so the match must span it.
        findAt(rows(), "row 25", true, "row 25");
    }

    @Test
    public void findingFromTheCursorGoesOnToTheNextMatch() throws Exception {
        Page p = rows();
        findAt(p, "5", true, "row 5");
        // From the cursor, which now sits on row 5, the next "5" is in row 15.
        findAt(p, "5", false, "row 15");
    }

    @Test
    public void aWordLongerThanTheLineIsBrokenWhereTheLineIsFull() throws Exception {
        // Five copies of the alphabet, 130 letters, which cannot fit on one line.
        String word = "";
        while (word.length() < 120) {
            word += "abcdefghijklmnopqrstuvwxyz";
        }
        Page p = TestSite.open("word.html", "<html><body>" + word + "</body></html>");
        int at = find(p, "abcdef");
        // A text record holds the width byte at +1, the char count as an unsigned short at +2 and
        // the encoded chars from +4; decodeChars gives how many were decoded.
        char[] c = new char[App.readUnsignedShort(p.data, at + 2)];
        int n = App.decodeChars(p.data, at + 4, c.length, c, 0);
        javax.microedition.lcdui.Font f = p.styles[p.data[at - 1]].font;
        BrowserView v = App.browserScreen.view;
        // The usable line width is the view's width minus the margin on both sides (marginX << 1
        // doubles it).
        int max = v.right - v.left - (v.marginX << 1), width = App.charsWidth(f, c, 0, n, p.compact);
        // the first line holds as much of the word as fits, and its recorded width is that text's
        assertEquals(width, p.data[at + 1] & 0xFF);
        // The line is broken where it is full: the line's text fits, and adding the next letter
        // would reach the limit.
        assertTrue(width < max && width + App.charsWidth(f, word.toCharArray(), n, 1, p.compact) >= max);
    }

    @Test
    public void aWebPageCanBeTheHomePage() throws Exception {
        String home = App.homeUrl, url = TestSite.page("home.html", "<html><head><title>Home</title></head><body>home</body></html>");
        App.homeUrl = url; // a home page has section flags only when the program builds it
        try {
            screen().open(url);
            assertEquals("Home", Emulator.waitForPage(url, 15000).getTitle(false));
            // No error Alert may appear for a web home page.
            assertFalse(App.browserScreen.display.getCurrent() instanceof Alert);
        } finally {
            App.homeUrl = home;
        }
    }

    @Test
    public void aFailedLoadTellsWhy() throws Exception {
        String ok = TestSite.page("ok.html", "<html><body>ok</body></html>");
        String gateway = App.gatewayUrl;
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        try {
            // A missing page on a live server reports its HTTP status.
            assertTrue(error(ok.replace("ok.html", "missing.html")).startsWith("404"));
            // Nothing listens on a free port, so the gateway cannot reach the origin server.
            assertTrue(error("http://127.0.0.1:" + TestSite.freePort() + "/").startsWith("502"));
            // the gateway itself is down
            App.gatewayUrl = App.proxyUrl = "http://127.0.0.1:" + TestSite.freePort() + "/";
            assertTrue(error(ok).startsWith(App.format(109, "")));
            // a gateway that sends a version byte and no records: the load ends instead of waiting for them
            empty.createContext("/", new HttpHandler() {
                public void handle(HttpExchange x) throws java.io.IOException {
                    // The body is exactly one byte, after which the connection is closed.
                    x.sendResponseHeaders(200, 1);
                    x.getResponseBody().write(24);
                    x.close();
                }
            });
            empty.start();
            App.gatewayUrl = App.proxyUrl = "http://127.0.0.1:" + empty.getAddress().getPort() + "/";
            assertTrue(error(ok).startsWith(App.text(66)));
        } finally {
            // The servers are stopped and the gateway restored even when an assertion fails, since
            // App's fields are static.
            empty.stop(0);
            App.gatewayUrl = App.proxyUrl = gateway;
        }
    }

    @Test
    public void aLoadShowsProgressAndStops() throws Exception {
        TestSite.page("ok.html", "<html><body>ok</body></html>");
        ServerSocket silent = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1")); // takes the gateway's connection, never answers
        try {
            final BrowserScreen s = screen();
            s.open("http://127.0.0.1:" + silent.getLocalPort() + "/");
            // Captured at once: the view may drop its pending page once the load ends.
            final Page p = s.view.pendingPage;
            Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() {
                    return p.state == 1 && s.loadingShown; // connecting, the indicator shown
                }
            }, 10000);
            // Pound followed by 5 must stop the load.
            Emulator.press(Canvas.KEY_POUND);
            Emulator.press(Canvas.KEY_NUM5);
            Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() {
                    return !s.view.isPageLoading() && !p.running;
                }
            }, 5000);
            // A stopped load is marked cancelled and shows no error Alert.
            assertTrue(p.cancelled);
            assertFalse(s.display.getCurrent() instanceof Alert);
        } finally {
            silent.close();
        }
    }

    @Test
    public void theGatewayAddressIsTheServerSetting() throws Exception {
        String url = TestSite.page("set.html", "<html><head><title>Set</title></head><body>set</body></html>");
        String gateway = App.gatewayUrl;
        // With no gateway, pages can load only once the setting has been saved.
        App.gatewayUrl = App.proxyUrl = "";
        final BrowserScreen s = screen();
        s.open(App.pageUrl(29509));
        Page p = Emulator.waitForPage(App.pageUrl(29509), 10000);
        // Only the host is typed, yet both addresses must come back complete, so the setting
        // builds the full gateway address from it.
        control(p, 'x', "a").value = App.hostOf(gateway);
        // The left soft key saves the setting and goes back.
        Emulator.press(-6);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !App.pageUrl(29509).equals(s.view.currentPage.getUrl()) && !s.view.isPageLoading(); // saved, gone back
            }
        }, 5000);
        assertEquals(gateway, App.gatewayUrl);
        assertEquals(gateway, App.proxyUrl);
        s.open(url);
        assertEquals("Set", Emulator.waitForPage(url, 15000).getTitle(false));
    }

    @Test
    public void theBackgroundCheckAsksTheGatewayAndIsRetriedLater() throws Exception {
        final BrowserScreen s = screen();
        String gateway = App.gatewayUrl;
        // A one-element array lets the handler, which sees only final locals, count the requests.
        final int[] asked = new int[1];
        HttpServer check = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        check.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws java.io.IOException {
                asked[0]++;
                // A length of -1 sends headers with no body.
                x.sendResponseHeaders(200, -1); // nothing confirmed
                x.close();
            }
        });
        check.start();
        try {
            App.gatewayUrl = App.proxyUrl = "http://127.0.0.1:" + check.getAddress().getPort() + "/";
            s.open(App.homeUrl); // the check's address is not a link of the start page shown
            Emulator.waitForPage(App.homeUrl, 10000);
            // Zero makes the check due; run() then performs it at once.
            App.lastCheckTime = 0;
            s.run();
            Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() {
                    // Done once a time has been recorded and an Alert is shown.
                    return App.lastCheckTime != 0 && s.display.getCurrent() instanceof Alert;
                }
            }, 10000);
            assertEquals(1, asked[0]);
            long age = System.currentTimeMillis() - App.lastCheckTime;
            // The recorded time lies 3.5 days (302,400,000 ms) before now, give or take the test's
            // 10 seconds, so the next check comes sooner than a full interval.
            assertTrue(age >= 302400000L && age < 302400000L + 10000);
        } finally {
            check.stop(0);
            App.gatewayUrl = App.proxyUrl = gateway;
            // Leaves the browser in front for the next test, after the check's Alert.
            s.display.setCurrent(s);
        }
    }
}
