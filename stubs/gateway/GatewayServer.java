/*
 * Stand-in for the gateway server. The browser POSTs every web page request to the gateway
 * (Page.loadPage, Page.writeHeaders/writeFormPart) and reads back the record stream that
 * RecordReader, processResponse and writeCommand read. The real gateway is not available; this
 * program takes its place on this machine. It fetches the URL a request names from a web server
 * (http:, https:) or a file (file: URL or an absolute path), converts the HTML into records and
 * sends them after a '2' record, deflate-compressed. It answers the address "se:" with the list of
 * search engines, read from the engines file given at start: one engine a line, its title, then
 * its search URL with %s where the query goes. Without the file the list is empty.
 *
 * Start: java -cp target/classes gateway.GatewayServer <port> [engines file] [bind address, default 127.0.0.1]
 * and set the browser's gateway address to http://127.0.0.1:<port>/ (server settings page).
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import javax.imageio.ImageIO;

public final class GatewayServer implements HttpHandler {
    /**
     * The forms this gateway has sent, by action URL: {Boolean post, Set of field names}. The
     * request does not say how a form is sent, so a submission is matched to the latest form of
     * its action whose fields include every name it carries.
     */
    private static final Map<String, List<Object[]>> FORMS = new HashMap<String, List<Object[]>>();

    /** The search engines of the engines file: {title, search URL}. */
    private static final List<String[]> ENGINES = new ArrayList<String[]>();

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java gateway.GatewayServer <port> [engines file] [bind address]");
            System.exit(2);
        }
        System.setProperty("java.awt.headless", "true");
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        for (String line : args.length > 1 ? Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8) : new ArrayList<String>()) {
            String[] engine = line.trim().split("\\s+(?=\\S+$)"); // the URL is the last word
            if (engine.length == 2) ENGINES.add(engine);
        }
        String host = args.length > 2 ? args[2] : "127.0.0.1";
        HttpServer server = HttpServer.create(new InetSocketAddress(host, Integer.parseInt(args[0])), 0);
        server.createContext("/", new GatewayServer());
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("gateway stand-in listening on http://" + host + ":" + args[0] + "/");
    }

    /** A failed fetch: the status and the short text the client shows as "<status> <text>". */
    static final class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        Failure(int status, String text) {
            super(text);
            this.status = status;
        }
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) { // e.g. the optional ping (App.pingUrl)
                reply(ex, 200, ascii("gateway stand-in: POST page requests here"));
                return;
            }
            Map<String, String> rq = parse(readAll(ex.getRequestBody(), 32 << 20));
            String url = target(item(rq, "u", "x-u"));
            String data = item(rq, "j", "x-var");
            Matcher w = Pattern.compile("w:(\\d+)").matcher(String.valueOf(item(rq, "d", "x-dp")));
            int width = w.find() ? Integer.parseInt(w.group(1)) : 240;
            byte[] page;
            try {
                // an empty URL is the client's connection test (TimedAction 9): an empty page
                page = url.isEmpty() ? build(new Converter(null, width), 0, "") : load(url, data, item(rq, "f", "x-rr"), width);
            } catch (Failure f) {
                System.out.println("POST " + url + " -> " + f.status + " " + f.getMessage());
                reply(ex, f.status, ascii(f.getMessage()));
                return;
            }
            System.out.println("POST " + url + (data != null ? " [" + data.length() + " form bytes]" : "") + " -> 200, " + page.length + " bytes");
            reply(ex, 200, page);
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, ascii("gateway error: " + e));
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", status == 200 ? "application/octet-stream" : "text/plain");
        ex.sendResponseHeaders(status, body.length); // a Content-Length: the client reads an error text by it
        ex.getResponseBody().write(body);
    }

    /** The client shows at most 127 bytes of an error text (Page.loadPage). */
    private static byte[] ascii(String s) {
        byte[] b = s.replaceAll("[^\\x20-\\x7e]", "?").getBytes(StandardCharsets.US_ASCII);
        byte[] r = new byte[Math.min(b.length, 127)];
        System.arraycopy(b, 0, r, 0, r.length);
        return r;
    }

    private static byte[] readAll(InputStream in, int max) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; b.size() < max && (n = in.read(buf)) > 0;) b.write(buf, 0, n);
        in.close();
        return b.toByteArray();
    }

    /**
     * The body is key=value items joined by zero bytes. The form data item (j, or x-var in the
     * header form) comes last and is taken whole up to the end, as an upload puts file bytes in
     * it; it is kept byte for byte (ISO-8859-1), the other values are read as UTF-8.
     */
    static Map<String, String> parse(byte[] body) {
        String s = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, String> m = new HashMap<String, String>();
        int tail = s.indexOf("\0j=") >= 0 ? s.indexOf("\0j=") : s.indexOf("\0x-var=");
        for (String item : (tail < 0 ? s : s.substring(0, tail)).split("\0")) {
            int eq = item.indexOf('=');
            if (eq > 0) m.put(item.substring(0, eq), new String(item.substring(eq + 1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        if (tail >= 0) {
            String item = s.substring(tail + 1);
            m.put(item.substring(0, item.indexOf('=')), item.substring(item.indexOf('=') + 1));
        }
        return m;
    }

    private static String item(Map<String, String> m, String compact, String named) {
        return m.containsKey(compact) ? m.get(compact) : m.get(named);
    }

    /** The page URL: u is "/obml/" + the URL, URL-encoded by the client as a whole or in part. */
    static String target(String u) {
        if (u == null) return "";
        if (!u.startsWith("/obml/") && u.indexOf('%') >= 0) u = percentDecode(u);
        if (u.startsWith("/obml/")) u = u.substring(6);
        if (u.indexOf("://") < 0 && u.indexOf('%') >= 0) u = percentDecode(u);
        u = u.trim();
        return u.isEmpty() || u.startsWith("/") || u.matches("(?i)[a-z][a-z0-9+.-]*:.*") ? u : "http://" + u;
    }

    static String percentDecode(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '%' && i + 2 < s.length() && s.substring(i + 1, i + 3).matches("[0-9A-Fa-f]{2}")) {
                b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] c = s.substring(i, i + 1).getBytes(StandardCharsets.UTF_8);
                b.write(c, 0, c.length);
            }
        }
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Form data as it goes to the web server: bytes outside printable ASCII percent-encoded. */
    private static String formData(String j) {
        StringBuilder b = new StringBuilder();
        for (char c : j.toCharArray()) b.append(c > 0x20 && c < 0x7f ? String.valueOf(c) : String.format("%%%02X", c & 0xFF));
        return b.toString();
    }

    private static boolean isPost(String action, String data) {
        Set<String> names = new HashSet<String>();
        for (String pair : data.split("&")) names.add(percentDecode(pair.replaceAll("=.*", "").replace('+', ' ')));
        names.remove("");
        synchronized (FORMS) {
            List<Object[]> forms = FORMS.get(action);
            for (int i = forms == null ? -1 : forms.size() - 1; i >= 0; i--) {
                if (((Set<?>) forms.get(i)[1]).containsAll(names)) return (Boolean) forms.get(i)[0];
            }
        }
        return false;
    }

    /** A fetched document: its bytes, its type and the URL it came from after redirects. */
    static final class Doc {
        byte[] data;
        String type, url;
    }

    private static byte[] load(String url, String data, String referrer, int width) throws Exception {
        Doc doc;
        String fragment = url.indexOf('#') >= 0 ? url.substring(url.indexOf('#')) : "";
        String plain = url.substring(0, url.length() - fragment.length());
        if (plain.matches("(?i)https?://.*")) {
            boolean post = data != null && isPost(plain, data);
            if (data != null && !post) plain = plain.replaceAll("[?].*", "") + "?" + formData(data); // a GET form replaces the query
            doc = fetch(plain, post ? formData(data).getBytes(StandardCharsets.ISO_8859_1) : null, referrer);
        } else if (plain.matches("(?i)file:.*") || plain.startsWith("/")) {
            doc = readFile(plain);
        } else if (plain.equals("se:")) {
            return engines(width);
        } else {
            throw new Failure(400, "Unsupported address: " + url);
        }
        Converter cv = new Converter(doc.url, width);
        String type = doc.type == null ? "" : doc.type.toLowerCase();
        if (type.startsWith("image/")) {
            cv.image(doc.data, new HashMap<String, String>());
        } else if (type.startsWith("text/plain")) {
            cv.pre++;
            cv.text(decodeText(doc.data, doc.type));
        } else {
            cv.convert(decodeText(doc.data, doc.type));
        }
        if (cv.title == null || cv.title.isEmpty()) cv.title = Converter.clip(doc.url, 200);
        return build(cv, doc.data.length, doc.url + fragment);
    }

    static Doc fetch(String url, byte[] post, String referrer) throws Failure {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            if (referrer != null && referrer.startsWith("http")) c.setRequestProperty("Referer", referrer);
            if (post != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                c.getOutputStream().write(post);
            }
            int status = c.getResponseCode(); // redirects are followed; a POST answered by 302/303 becomes a GET
            if (status >= 300) throw new Failure(status, c.getResponseMessage() + ": " + url);
            Doc d = new Doc();
            d.data = readAll(c.getInputStream(), 8 << 20);
            d.type = c.getContentType();
            d.url = c.getURL().toString();
            return d;
        } catch (IOException e) {
            throw new Failure(502, "Cannot reach " + url + " (" + e + ")");
        }
    }

    static Doc readFile(String url) throws Failure {
        String path = url.startsWith("/") ? url : url.substring(5);
        if (path.startsWith("//")) path = path.substring(2).replaceFirst("^[^/]*", ""); // file://host/path
        File f = new File(percentDecode(path.replaceAll("[?].*", "")));
        try (InputStream in = new FileInputStream(f)) {
            Doc d = new Doc();
            d.data = readAll(in, 8 << 20);
            String n = f.getName().toLowerCase();
            d.type = n.matches(".*\\.(png|gif|jpe?g|bmp)") ? "image/*" : n.endsWith(".txt") ? "text/plain" : "text/html";
            d.url = "file:" + f.getAbsolutePath();
            return d;
        } catch (IOException e) {
            throw new Failure(404, "Not Found: " + f);
        }
    }

    /** The engine list (Page writeCommand 'g', '#'): per engine the icon length and bytes (none), the search URL, the title. */
    private static byte[] engines(int width) throws IOException {
        Converter cv = new Converter(null, width);
        DataOutputStream out = new DataOutputStream(cv.bytes);
        for (String[] engine : ENGINES) {
            out.write('g');
            out.writeShort(0);
            out.writeUTF(engine[1]);
            out.writeUTF(engine[0]);
        }
        out.write('#');
        return build(cv, 0, "");
    }

    /** Charset from the Content-Type, else from a meta tag near the top, else UTF-8. */
    static String decodeText(byte[] b, String type) {
        String head = type + new String(b, 0, Math.min(b.length, 2048), StandardCharsets.ISO_8859_1);
        Matcher m = Pattern.compile("(?i)charset\\s*=\\s*[\"']?([\\w.:-]+)").matcher(head);
        try {
            return new String(b, m.find() ? m.group(1) : "UTF-8");
        } catch (Exception e) {
            return new String(b, StandardCharsets.UTF_8);
        }
    }

    /**
     * The answer: version byte 24, record '2' with the document size (RecordReader.readRecord),
     * then deflate-compressed: the header RecordReader.readHeader reads, the title
     * record, the page records, 'B' 'Q'.
     */
    static byte[] build(Converter cv, int size, String name) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream raw = new DataOutputStream(all);
        raw.write(24);
        raw.write('2');
        raw.writeInt(size);
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
        DataOutputStream h = new DataOutputStream(new DeflaterOutputStream(all, deflater));
        int labels = u16(Math.max(cv.images, cv.anchors) + 10);
        h.writeInt(Math.max(3000, cv.bytes.size() + 1000)); // length: layout buffer size
        h.writeShort(labels); // flags: image or anchor capacity
        h.writeShort(5);
        h.writeShort(u16(cv.controls + 10)); // attributes: form controls
        h.writeShort(labels); // kind: anchor or image capacity
        h.writeShort(3000);
        h.writeInt(15000);
        h.writeShort(u16(cv.lines + cv.chars / 8 + 64)); // lineCapacity: the line arrays, never grown (Page.allocateBuffers)
        h.writeShort(1); // type: part number
        h.writeShort(u16(cv.marks + 10)); // count: links and controls
        h.writeShort(0);
        h.writeShort(1); // index: part count
        h.writeShort(0); // extra: no styles of its own, the 13 built-in ones serve
        h.write(0); // mode
        h.writeShort(0); // limit
        h.writeShort(0); // recordCount: no collapsible ranges
        h.writeUTF(name.length() > 1500 ? "" : name); // the page URL the client adopts
        if (cv.title != null) {
            h.write('+'); // nested 'T': the page title
            h.write('T');
            h.writeUTF(cv.title);
        }
        cv.bytes.writeTo(h);
        h.write('B');
        h.write('Q');
        h.close();
        deflater.end();
        return all.toByteArray();
    }

    private static int u16(int n) {
        return Math.min(n, 65535);
    }

    /** Turns HTML into records (RecordReader.readRecord, Page.writeCommand). */
    static final class Converter {
        private static final Pattern NAME = Pattern.compile("/?([a-zA-Z0-9]*)");
        private static final Pattern ATTR = Pattern.compile("([^\\s=/>]+)(?:\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+))?");
        private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+[0-9]*);?");
        private static final String[] NAMED = ("amp & lt < gt > quot \" apos ' nbsp \u00a0 copy \u00a9 reg \u00ae trade \u2122"
                + " hellip \u2026 mdash \u2014 ndash \u2013 laquo \u00ab raquo \u00bb lsquo \u2018 rsquo \u2019 ldquo \u201c"
                + " rdquo \u201d bull \u2022 middot \u00b7 euro \u20ac pound \u00a3 sect \u00a7 deg \u00b0 times \u00d7"
                + " auml \u00e4 ouml \u00f6 uuml \u00fc Auml \u00c4 Ouml \u00d6 Uuml \u00dc szlig \u00df eacute \u00e9"
                + " egrave \u00e8 agrave \u00e0 ccedil \u00e7").split(" ");
        private static final String BREAKS = " div li tr dt dd section article header footer nav main aside address"
                + " center fieldset legend figure figcaption caption details summary tbody thead tfoot ";
        private static final String PARAGRAPHS = " p h1 h2 h3 h4 h5 h6 ul ol dl table blockquote pre ";

        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(bytes);
        private String base;
        private final int width;
        String title;
        int images, anchors, controls, marks, lines, chars, pre, bold;
        private final StringBuilder run = new StringBuilder();
        private boolean link, space, lineEmpty = true, gapDone = true, selectMulti;
        private Set<String> form;
        private final List<Integer> lists = new ArrayList<Integer>();
        private String selectName;
        private List<String[]> options;
        private StringBuilder option, button;
        private Map<String, String> optionAttrs, buttonAttrs;

        Converter(String base, int width) {
            this.base = base;
            this.width = width;
        }

        void convert(String html) throws IOException {
            for (int i = 0, n = html.length(); i < n;) {
                int lt = html.indexOf('<', i) < 0 ? n : html.indexOf('<', i);
                if (lt > i) text(decode(html.substring(i, lt)));
                if ((i = lt) >= n) break;
                if (html.startsWith("<!--", i)) {
                    i = html.indexOf("-->", i + 4) < 0 ? n : html.indexOf("-->", i + 4) + 3;
                    continue;
                }
                char c = i + 1 < n ? html.charAt(i + 1) : ' ';
                int gt = tagEnd(html, i);
                if (gt < 0 || !(Character.isLetter(c) || c == '/' || c == '!' || c == '?')) {
                    text("<"); // not a tag
                    i++;
                    continue;
                }
                String tag = html.substring(i + 1, gt);
                i = gt + 1;
                if (c == '!' || c == '?') continue;
                Matcher m = NAME.matcher(tag);
                m.lookingAt();
                String name = m.group(1).toLowerCase();
                Map<String, String> attrs = new HashMap<String, String>();
                for (Matcher a = ATTR.matcher(tag.substring(m.end())); a.find();) {
                    String v = a.group(2) == null ? "" : a.group(2);
                    attrs.put(a.group(1).toLowerCase(), decode(v.matches("(?s)([\"']).*\\1") ? v.substring(1, v.length() - 1) : v));
                }
                if (c != '/' && name.matches("script|style|title|textarea")) { // raw text up to the closing tag
                    Matcher close = Pattern.compile("(?i)</" + name + "\\s*>").matcher(html);
                    int stop = close.find(i) ? close.start() : n;
                    String raw = html.substring(i, stop);
                    i = stop < n ? close.end() : n;
                    if (name.equals("title") && title == null) {
                        title = clip(decode(raw).replaceAll("\\s+", " ").trim(), 200);
                    } else if (name.equals("textarea")) {
                        control('x', 0, attrs.get("name"), decode(raw.replaceFirst("^\r?\n", "")));
                    }
                    continue;
                }
                tag(name, attrs, c == '/');
            }
            flush();
        }

        /** The '>' that ends the tag at i; one inside a quoted attribute value does not. */
        private static int tagEnd(String html, int i) {
            char quote = 0;
            for (int k = i + 1; k < html.length(); k++) {
                char ch = html.charAt(k);
                if (quote != 0) {
                    quote = ch == quote ? 0 : quote;
                } else if (ch == '>') {
                    return k;
                } else if ((ch == '"' || ch == '\'') && html.substring(i, k).trim().endsWith("=")) {
                    quote = ch;
                }
            }
            return html.indexOf('>', i);
        }

        static String decode(String s) {
            if (s.indexOf('&') < 0) return s;
            Matcher m = ENTITY.matcher(s);
            StringBuffer b = new StringBuffer();
            while (m.find()) {
                String e = m.group(1), r = null;
                try {
                    int cp = !e.startsWith("#") ? -1 : e.matches("#[xX].*") ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1));
                    if (cp >= 0) r = cp > 0 && Character.isValidCodePoint(cp) ? new String(Character.toChars(cp)) : "";
                } catch (NumberFormatException x) {
                    r = "";
                }
                for (int i = 0; r == null && i < NAMED.length; i += 2) {
                    if (NAMED[i].equals(e)) r = NAMED[i + 1];
                }
                m.appendReplacement(b, Matcher.quoteReplacement(r != null ? r : m.group()));
            }
            m.appendTail(b);
            return b.toString();
        }

        static String clip(String s, int max) {
            return s.length() > max ? s.substring(0, max) : s;
        }

        /** Text goes into the current run; white space is collapsed outside pre. */
        void text(String s) throws IOException {
            if (options != null || button != null) { // option and button labels
                if (option != null || button != null) (button != null ? button : option).append(s);
                return;
            }
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (pre > 0 && c == '\n') {
                    newline();
                    if (i + 1 < s.length() && s.charAt(i + 1) == '\n') blank();
                } else if (c == ' ' || c == '\t' || c == '\n' || c == '\f') {
                    if (pre > 0) run.append(c == '\t' ? "    " : " ");
                    else space = started();
                } else if (c != '\r' && c != 0) {
                    if (space) run.append(' ');
                    space = false;
                    run.append(c);
                }
            }
        }

        /** Whether the current line has anything on it. */
        private boolean started() {
            return !lineEmpty || run.length() > 0;
        }

        /** Writes the run as 'Y' (style) then 'T' records of at most 500 chars, cut at spaces. */
        private void flush() throws IOException {
            if (run.length() == 0) return;
            out.write('Y');
            out.write(link ? (bold > 0 ? 8 : 7) : (bold > 0 ? 1 : 0)); // built-in styles: 0 plain, 1 bold, 7 link, 8 bold link
            for (int i = 0, e; i < run.length(); i = e) {
                e = Math.min(run.length(), i + 500); // the client encodes a run into 1536 bytes
                if (e < run.length() && run.lastIndexOf(" ", e - 1) > i) e = run.lastIndexOf(" ", e - 1) + 1;
                out.write('T');
                out.writeUTF(run.substring(i, e));
            }
            chars += run.length();
            run.setLength(0);
            lineEmpty = gapDone = false;
        }

        /** Before an inline record: a pending space stays outside it. */
        private void inline() throws IOException {
            if (space && started()) run.append(' ');
            space = false;
            flush();
            lineEmpty = gapDone = false;
        }

        private void newline() throws IOException {
            flush();
            space = false;
            if (!lineEmpty) {
                out.write('B');
                lines++;
                lineEmpty = true;
            }
        }

        /** A 5-pixel gap line ('V'), once between blocks. */
        private void blank() throws IOException {
            newline();
            if (!gapDone) {
                out.write('V');
                lines += 2;
                gapDone = true;
            }
        }

        private String resolve(String href) {
            if (href == null || href.trim().isEmpty() || href.trim().toLowerCase().startsWith("javascript:")) return null;
            try {
                // sms: and tel: links go to the phone as they are (java.net.URL knows no such scheme)
                String u = base == null || href.trim().matches("(?i)(sms|tel):.*") ? href.trim() : new URL(new URL(base), href.trim()).toString();
                return u.getBytes(StandardCharsets.UTF_8).length > 1000 ? null : u; // the client copies it into 1536 bytes
            } catch (IOException e) {
                return null;
            }
        }

        private void tag(String name, Map<String, String> attrs, boolean end) throws IOException {
            if (!end && !name.equals("a")) anchor(attrs.get("id"));
            if (name.matches("h[1-6]|b|strong|th")) {
                flush();
                bold = Math.max(0, bold + (end ? -1 : 1));
            }
            if (PARAGRAPHS.contains(" " + name + " ")) {
                blank();
                pre += name.equals("pre") ? (end ? -1 : 1) : 0;
            } else if (BREAKS.contains(" " + name + " ")) {
                newline();
            }
            switch (name) {
                case "br":
                    if (!started()) blank();
                    newline();
                    break;
                case "hr":
                    newline();
                    out.write('R');
                    out.writeShort(0xAD55); // grey 0xAAAAAA packed as RGB 5-6-5
                    lines += 2;
                    break;
                case "td":
                case "th":
                    space = !end && started();
                    break;
                case "ul":
                case "ol":
                    if (!end) lists.add(name.equals("ol") ? 0 : -1);
                    else if (!lists.isEmpty()) lists.remove(lists.size() - 1);
                    break;
                case "li":
                    int k = lists.isEmpty() ? -1 : lists.get(lists.size() - 1);
                    if (!end && k >= 0) lists.set(lists.size() - 1, ++k);
                    if (!end) run.append(k >= 0 ? k + ". " : "- ");
                    break;
                case "base":
                    if (attrs.get("href") != null) base = resolve(attrs.get("href"));
                    break;
                case "a":
                    if (link) {
                        flush();
                        out.write('E');
                        link = false;
                    }
                    String href = end ? null : resolve(attrs.get("href"));
                    if (!end) anchor(attrs.containsKey("name") ? attrs.get("name") : attrs.get("id"));
                    if (href != null) {
                        inline();
                        out.write('L');
                        out.writeUTF(href);
                        link = true;
                        marks++;
                    }
                    break;
                case "img":
                    String src = resolve(attrs.get("src")), alt = attrs.get("alt");
                    Doc d = null;
                    try {
                        d = src == null ? null : src.startsWith("file:") ? readFile(src) : fetch(src, null, base);
                    } catch (Failure f) {
                        System.out.println("  image " + src + ": " + f.getMessage());
                    }
                    if ((d == null || !image(d.data, attrs)) && alt != null && !alt.trim().isEmpty()) text("[" + alt.trim() + "]");
                    break;
                case "form":
                    newline();
                    if (form != null) out.write('f');
                    form = null;
                    if (end) break;
                    String action = resolve(attrs.get("action"));
                    action = action != null ? action : base != null ? base : "";
                    boolean post = "post".equalsIgnoreCase(attrs.get("method"));
                    synchronized (FORMS) {
                        if (!FORMS.containsKey(action)) FORMS.put(action, new ArrayList<Object[]>());
                        FORMS.get(action).add(new Object[] {post, form = new HashSet<String>()});
                        if (FORMS.get(action).size() > 20) FORMS.get(action).remove(0);
                    }
                    out.write('F'); // action, a byte (the method, which nothing on the client reads), comment
                    out.writeUTF(action);
                    out.write(post ? 1 : 0);
                    out.writeUTF("");
                    break;
                case "input":
                    input(attrs);
                    break;
                case "select":
                    if (end && options != null) select();
                    selectName = attrs.get("name");
                    selectMulti = attrs.containsKey("multiple");
                    options = end ? null : new ArrayList<String[]>();
                    break;
                case "option":
                    if (option != null) {
                        options.add(new String[] {option.toString().replaceAll("\\s+", " ").trim(),
                            optionAttrs.get("value"), optionAttrs.containsKey("selected") ? "1" : ""});
                    }
                    option = !end && options != null ? new StringBuilder() : null;
                    optionAttrs = attrs;
                    break;
                case "button":
                    if (end && button != null && !String.valueOf(buttonAttrs.get("type")).toLowerCase().matches("reset|button")) {
                        String label = button.toString().replaceAll("\\s+", " ").trim();
                        button = null;
                        control('u', 0, buttonAttrs.get("name"), label.isEmpty() ? "Submit" : label);
                    }
                    button = end ? null : new StringBuilder();
                    buttonAttrs = attrs;
                    break;
                default:
                    break;
            }
        }

        private void anchor(String name) throws IOException {
            if (name == null || name.isEmpty()) return;
            flush();
            out.write('A'); // a named place in the page
            out.writeUTF(clip(name, 200));
            anchors++;
        }

        private void input(Map<String, String> attrs) throws IOException {
            String type = attrs.containsKey("type") ? attrs.get("type").toLowerCase() : "text";
            String name = attrs.get("name"), value = attrs.containsKey("value") ? attrs.get("value") : "";
            if (type.equals("hidden")) {
                control('h', 0, name, value);
            } else if (type.equals("checkbox") || type.equals("radio")) {
                control(type.charAt(0), attrs.containsKey("checked") ? 1 : 0, name, attrs.containsKey("value") ? value : "on");
            } else if (type.equals("submit") || type.equals("image")) {
                control('u', 0, name, !value.isEmpty() ? value : attrs.containsKey("alt") ? attrs.get("alt") : "Submit");
            } else if (!type.matches("reset|button|file")) {
                // input modes (Page.writeCommand 'x'): 0 any, 2 phone, 3 URL, 4 e-mail, 5 password, 6 decimal
                control('x', type.equals("password") ? 5 : type.equals("email") ? 4 : type.equals("url") ? 3
                        : type.equals("tel") ? 2 : type.equals("number") ? 6 : 0, name, value);
            }
        }

        /** A control: 'x' mode name value; 'h', 'u' name value; 'c', 'r' name value checked. */
        private void control(char tag, int flag, String name, String value) throws IOException {
            if (tag != 'h') inline();
            out.write(tag);
            if (tag == 'x') out.write(flag);
            out.writeUTF(name == null ? "" : name);
            out.writeUTF(value == null ? "" : value);
            if (tag == 'c' || tag == 'r') out.write(flag);
            if (form != null && name != null) form.add(name);
            controls++;
            marks++;
            lines += tag == 'x' ? 2 : 0;
        }

        /** 's' name multiple count, then one 'o' label value selected per option. */
        private void select() throws IOException {
            tag("option", null, true);
            boolean any = false;
            for (String[] o : options) any |= !o[2].isEmpty();
            if (options.isEmpty()) return;
            inline();
            out.write('s');
            out.writeUTF(selectName == null ? "" : selectName);
            out.write(selectMulti ? 1 : 0);
            out.writeShort(options.size());
            for (int i = 0; i < options.size(); i++) {
                String[] o = options.get(i);
                out.write('o');
                out.writeUTF(clip(o[0], 500));
                out.writeUTF(o[1] != null ? o[1] : o[0]);
                out.write(!o[2].isEmpty() || !any && !selectMulti && i == 0 ? 1 : 0); // a single choice shows its first by default
            }
            if (form != null && selectName != null) form.add(selectName);
            controls++;
            marks++;
            lines += 2;
        }

        /**
         * 'I' width height length, an empty name, then the PNG bytes (no extra byte: the client
         * reads one only where App.hostIndex(page URL) != -1). Scaled down to fit the screen
         * width and the width/height attributes, and further until the PNG is under 64 KB.
         */
        boolean image(byte[] data, Map<String, String> attrs) throws IOException {
            BufferedImage im;
            try {
                im = ImageIO.read(new ByteArrayInputStream(data));
            } catch (Exception e) {
                im = null;
            }
            if (im == null) return false;
            double scale = Math.min(1.0, (width - 8) / (double) im.getWidth());
            String aw = String.valueOf(attrs.get("width")).trim(), ah = String.valueOf(attrs.get("height")).trim();
            if (aw.matches("\\d+")) scale = Math.min(scale, Integer.parseInt(aw) / (double) im.getWidth());
            if (ah.matches("\\d+")) scale = Math.min(scale, Integer.parseInt(ah) / (double) im.getHeight());
            for (int tries = 0; tries < 8; tries++, scale *= 0.7) {
                int w = Math.max(1, (int) Math.round(im.getWidth() * scale)), h = Math.max(1, (int) Math.round(im.getHeight() * scale));
                BufferedImage s = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = s.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(im, 0, 0, w, h, null);
                g.dispose();
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(s, "png", png);
                if (png.size() > 65535) continue;
                inline();
                out.write('I');
                out.writeShort(w);
                out.writeShort(h);
                out.writeShort(png.size());
                out.writeShort(0);
                png.writeTo(out);
                images++;
                lines += w > 38 || h > 38 ? 2 : 0;
                return true;
            }
            return false;
        }
    }
}
