import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Hashtable;

/**
 * Web pages for tests: a local web server serves them, and the browser fetches them through the
 * gateway stand-in (stubs/gateway), which both start once per test run.
 */
public final class TestSite {

    /**
     * Keyed by "/" plus the page name, so a later page with the same name replaces the earlier
     * one. A Hashtable is used because the server's handler threads read it while tests add pages.
     */
    private static final Hashtable PAGES = new Hashtable();
    private static String base, gatewayAddress;

    /** The address of a page with this HTML; the browser's gateway is set to the stand-in. */
    public static synchronized String page(String name, String html) throws Exception {
        Emulator.start();
        // The web server and gateway start once per run. A non-null base marks that they have
        // started.
        if (base == null) {
            HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            web.createContext("/", new HttpHandler() {
                public void handle(HttpExchange x) throws java.io.IOException {
                    String page = (String) PAGES.get(x.getRequestURI().getPath());
                    // /echo ignores any stored page. It answers with the raw query, a space, then
                    // the request body.
                    if (x.getRequestURI().getPath().equals("/echo")) { // a form's answer: the values it got
                        String got = x.getRequestURI().getRawQuery() + " " + new java.util.Scanner(x.getRequestBody()).useDelimiter("\\A").findWithinHorizon(".*", 0);
                        page = "<html><head><title>Answer</title></head><body>Got " + got + "</body></html>";
                    }
                    byte[] body = (page == null ? "" : page).getBytes("UTF-8");
                    x.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
                    // An unknown path gives 404 with an empty body.
                    x.sendResponseHeaders(page == null ? 404 : 200, body.length);
                    OutputStream out = x.getResponseBody();
                    out.write(body);
                    out.close();
                }
            });
            web.start();
            base = "http://127.0.0.1:" + web.getAddress().getPort() + "/";
            // the gateway's search engines: the web server's echo, the query in two places
            File engines = File.createTempFile("engines", ".txt");
            FileWriter w = new FileWriter(engines);
            // The gateway takes the last word of each line as the URL, so a title may contain
            // spaces.
            w.write("First " + base + "echo?q=first+%s\nThe second " + base + "echo?q=%s+second\n");
            w.close();
            int port = freePort();
            gateway.GatewayServer.main(new String[] {String.valueOf(port), engines.getPath()});
            gatewayAddress = "http://127.0.0.1:" + port + "/";
        }
        // Set on every call, not only at first start.
        App.gatewayUrl = App.proxyUrl = gatewayAddress;
        PAGES.put("/" + name, html);
        return base + name;
    }

    /** A free port: no one listens on it. */
    public static int freePort() throws Exception {
        ServerSocket free = new ServerSocket(0);
        free.close();
        // The port number can still be read after close. The port is released so the gateway can
        // bind it.
        return free.getLocalPort();
    }

    /** Opens the page in the browser (after the start page the program opens first) and waits until it is shown. */
    public static Page open(String name, String html) throws Exception {
        String url = page(name, html);
        final BrowserView v = Emulator.start().view;
        // Waits up to 10 s until the start page is shown or loading, so it does not overtake the
        // test page.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return v.currentPage != null || v.pendingPage != null;
            }
        }, 10000);
        Emulator.start().open(url);
        return Emulator.waitForPage(url, 15000);
    }
}
