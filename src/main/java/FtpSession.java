import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

/**
 * The file client's connection to one account's FTP server over socket://: the control
 * connection and, per listing or file, a data connection (passive, or active with PORT). Jobs run
 * one at a time on their own thread and show their progress page; a failure reaches the user as
 * an error message (the server's reply where there is one). While the session waits for the
 * server, a watchdog (TimedAction 22) ends the wait after the timeout; with keep-alive, a tick
 * (TimedAction 21) sends NOOP after the account's interval without commands.
 */
public final class FtpSession implements Runnable {

    public static final int CONNECT = 1, LIST = 2, CWD = 3, DOWNLOAD = 4, UPLOAD = 5, DELETE = 6, RENAME = 7,
            MKDIR = 8, CHMOD = 9, QUIT = 10, NOOP = 11;

    /** The account name (the progress page's header). */
    public String accountName;
    public Thread thread;
    /** The running job. */
    public FileTask task;
    /** 0 idle, 1 waiting for the server, 2 data moving. */
    public int phase;
    /** 21 while the control connection is used, 20 while a data connection is opened or read. */
    public int kind = 21;
    public boolean closing, stopped;
    /** Seconds without a command, and the keep-alive interval. */
    public int tick, maxTicks;
    /** Time spent waiting for the server in ms; -1 when the watchdog is to stop. */
    public long waitedMs = -1;

    private final String[] account;
    private final boolean keepAlive, binary, activeMode;
    private SocketConnection control;
    private InputStream in;
    private OutputStream out;
    private Connection data;
    private ServerSocketConnection listener;
    private boolean connected, busy;
    /** The last error was a reply; a data command got its 1xx reply and its final one is due. */
    private boolean refused, pending;
    private int job, code;
    private String arg, sent = "", reply = "", system = "", error;
    private final Vector log = new Vector();
    /** The pending runs of the watchdog (TimedAction 22) and of the keep-alive tick (21). */
    TimedAction watchdog, ticker;
    private FileTransfer transfer;

    public FtpSession(String[] account) {
        this.account = account;
        accountName = App.nonNull(account[0]);
        keepAlive = "1".equals(account[9]);
        maxTicks = App.parseInt(account[10], 90);
        binary = account[13] == null || account[13].startsWith("1");
        activeMode = account[13] != null && account[13].length() > 1 && account[13].charAt(1) == '1';
    }

    /** Connects to account index (the account list's "setfac:///index" link); a connected one shows its files. */
    public static void connect(int index) {
        FtpSession session = App.activeSession;
        if (session != null && session.busy || index < 0 || index >= App.accounts.size()) {
            return;
        }
        if (session != null && session.isConnected()) {
            if (App.currentAccount == index) {
                App.browserScreen.showPage(61441);
                return;
            }
            session.finishNow();
        }
        if (App.remoteFiles == null) {
            App.remoteFiles = new FilePane(false);
        }
        App.currentAccount = index;
        App.activeSession = new FtpSession((String[]) App.accounts.elementAt(index));
        App.activeSession.start(CONNECT, null);
    }

    public final boolean isConnected() {
        return connected;
    }

    /** The keep-alive tick runs while connected. */
    public final boolean isActive() {
        return connected && !closing && keepAlive;
    }

    /** The keep-alive interval passed without a command: NOOP. */
    public final void sendNoop() {
        tick = 0;
        start(NOOP, null);
    }

    /** The watchdog stopped (TimedAction 22). */
    public final void watchdogStopped() {
        watchdog = null;
    }

    /** Closes the data connection. */
    public final void release() {
        App.close(data);
        App.close(listener);
        data = null;
        listener = null;
    }

    /** Drops the connection at once, without QUIT. */
    public final void finishNow() {
        connected = false;
        if (ticker != null) {
            ticker.cancel();
            ticker = null;
        }
        release();
        App.close(in);
        App.close(out);
        App.close(control);
        control = null;
        if (App.remoteFiles != null && App.activeSession == this) {
            App.remoteFiles.names = null;
        }
    }

    /** Lists the current folder into pane again (reload) or when it has no list; wait: on this thread. */
    public final void list(FilePane pane, boolean reload, boolean wait) {
        if (!connected || !reload && pane.names != null) {
            return;
        }
        if (!wait) {
            start(LIST, null);
        } else if (claim(LIST, null)) {
            task = new FileTask(0, null);
            try {
                listFolder(pane);
            } catch (Throwable e) {
                fail(e);
            }
            done();
            task.finished = true;
        }
    }

    /** Clears the message log and the last error (the ones not kept). */
    public final void clearMessages(boolean keepLog, boolean keepError) {
        if (!keepLog) {
            log.removeAllElements();
        }
        if (!keepError) {
            error = null;
        }
    }

    /** The information page (17462): host, user, folders, system, last error, then the server's messages. */
    public final void showInfo() {
        StringBuffer sb = new StringBuffer();
        sb.append(App.text(497)).append('\0').append("ftp://").append(account[1]).append(':').append(port()).append('/');
        sb.append('\0').append(App.text(499)).append('\0').append(user());
        sb.append('\0').append(App.text(508)).append('\0').append(App.remoteFiles != null ? App.remoteFiles.path : "");
        sb.append('\0').append(App.text(509)).append('\0').append(App.localFiles != null ? App.localFiles.getPath() : "");
        sb.append('\0').append(App.text(171)).append('\0').append(App.text(connected ? 391 : 392));
        sb.append('\0').append("SYST").append('\0').append(system);
        if (error != null) {
            sb.append('\0').append(App.text(66)).append('\0').append(error);
        }
        sb.append('\0').append('\u0001');
        for (int k = 0; k < log.size(); k++) {
            sb.append('\0').append(log.elementAt(k));
        }
        App.browserScreen.view.loadUrl(App.pageUrl(17462), false, true, null, sb.toString());
    }

    /** Starts job op (arg: a name or permission code) unless another one runs; true when started. */
    public final boolean start(int op, String arg) {
        if (!claim(op, arg)) {
            return false;
        }
        if (op == DOWNLOAD || op == UPLOAD) {
            App.activeTransfer = transfer = new FileTransfer(accountName, activeMode);
            transfer.task = task = new FileTask(17456, op == DOWNLOAD ? "RETR" : "STOR");
        } else {
            transfer = null;
            ProgressDialog.defaultTitle = accountName;
            task = new FileTask(op == NOOP ? 0 : 61456, App.text(op == CONNECT ? 171 : 287));
        }
        thread = new Thread(this);
        thread.start();
        return true;
    }

    private synchronized boolean claim(int op, String arg) {
        if (busy || op != CONNECT && !connected) {
            return false;
        }
        busy = true;
        job = op;
        this.arg = arg;
        stopped = false;
        return true;
    }

    public final void run() {
        int op = job;
        String url = App.pageUrl(61441);
        try {
            switch (op) {
                case CONNECT:
                    login();
                    break;
                case CWD:
                    changeFolder(arg);
                    break;
                case DOWNLOAD:
                case UPLOAD:
                    copyFiles(transfer, op == DOWNLOAD);
                    break;
                case DELETE:
                case RENAME:
                case MKDIR:
                case CHMOD:
                    change(op);
                    break;
                case QUIT:
                    closing = true;
                    try {
                        command("QUIT");
                    } catch (IOException e) {
                    }
                    finishNow();
                    url = App.pageUrl(61446);
                    break;
                case NOOP:
                    command("NOOP");
                    url = null;
                    break;
            }
            if (op != QUIT && op != NOOP && op != DOWNLOAD) {
                listFolder(App.remoteFiles);
            }
        } catch (Throwable e) {
            fail(e);
            url = op == CONNECT || !connected ? null : url;
        }
        closing = false;
        done();
        if (transfer != null) {
            transfer.close(true);
        }
        if (op == DOWNLOAD) {
            App.localFiles.list();
        }
        if (op == NOOP) {
            task.finished = true;
        } else {
            task.end(url);
        }
    }

    /**
     * Reports a failure (after a timeout or a cancel the user knows already). A session that lost
     * its control connection, never logged in or had a transfer cut after the timeout is closed;
     * else the reply the server still owes for a cut transfer is read.
     */
    private void fail(Throwable e) {
        error = e.getMessage() != null ? e.getMessage() : e.toString();
        if (!stopped && !task.cancelled) {
            App.browserScreen.showError(new StringBuffer(accountName).append(": ").append(error).toString());
        }
        release();
        if (!connected || kind == 21 && !refused || transfer != null && transfer.state == -1) {
            finishNow();
        } else if (pending) {
            try {
                read();
            } catch (Throwable t) {
                finishNow();
            }
        }
        refused = false;
    }

    /** The job ended: the watchdog stops and another job may start. */
    private void done() {
        phase = 0;
        kind = 21;
        disarm();
        busy = false;
    }

    private void arm() {
        waitedMs = 0;
        if (watchdog == null) {
            watchdog = TimedAction.check(22);
        }
    }

    private void disarm() {
        waitedMs = -1;
        if (watchdog != null) {
            watchdog.cancel();
            watchdog = null;
        }
    }

    private int port() {
        return App.parseInt(account[2], 21);
    }

    private String user() {
        return App.nonNull("1".equals(account[6]) ? account[7] : account[3]);
    }

    // ---- the jobs

    private void login() throws IOException {
        String host = new StringBuffer(App.nonNull(account[1])).append(':').append(port()).toString();
        task.step(App.text(171), host);
        phase = 1;
        arm();
        try {
            control = (SocketConnection) Connector.open("socket://" + host, Connector.READ_WRITE, true);
            in = control.openInputStream();
            out = control.openOutputStream();
        } catch (IOException e) {
            throw new IOException(new StringBuffer(App.text(68)).append(' ').append(host).append(": ").append(e.getMessage()).toString());
        }
        task.target = control;
        while (read() == 120) {
        }
        expect(code, 2);
        if (command("USER " + user()) == 331) {
            command("PASS " + App.nonNull("1".equals(account[6]) ? account[8] : account[4]));
        }
        if (code == 332) {
            command("ACCT " + App.nonNull(account[5]));
        }
        expect(code, 2);
        connected = true;
        if (command("SYST") == 215 && reply.length() > 4) {
            system = reply.substring(4);
        }
        command(binary ? "TYPE I" : "TYPE A");
        if (!App.isEmpty(account[11])) {
            command("CWD " + account[11]);
        }
        if (keepAlive) {
            ticker = TimedAction.check(21);
        }
        if (!App.isEmpty(account[12]) && App.obtainFile(null) != null) {
            App.openLocalFiles();
            App.localFiles.load(App.toLocation(account[12]));
        }
    }

    private void changeFolder(String name) throws IOException {
        String from = App.remoteFiles.path;
        if ("..".equals(name)) {
            command("CDUP");
        } else {
            command("CWD " + App.folderLabel(name));
        }
        expect(code, 2);
        App.remoteListStart = 0;
        App.jumpLeft = "..".equals(name) ? App.folderName(App.baseName(from)) : "";
    }

    /** Delete, rename, make folder or change permissions of the marked names or the current one. */
    private void change(int op) throws IOException {
        FilePane pane = App.remoteFiles;
        String failed = null;
        if (op == MKDIR) {
            if (command("MKD " + arg) / 100 != 2) {
                failed = reply;
            }
        } else if (op == RENAME) {
            if (command("RNFR " + App.folderLabel(pane.current)) / 100 != 3 || command("RNTO " + arg) / 100 != 2) {
                failed = reply;
            }
        } else {
            Vector names = pane.targets();
            for (int k = 0; k < names.size() && !task.cancelled; k++) {
                String name = (String) names.elementAt(k);
                String label = App.folderLabel(name);
                if (command(op == CHMOD ? "SITE CHMOD " + arg + ' ' + label : (App.endsWith(name, '/') ? "RMD " : "DELE ") + label) / 100 != 2
                        && failed == null) {
                    failed = reply;
                }
            }
            if (op == DELETE) {
                pane.clearMarks();
            }
        }
        if (failed != null) {
            refused = true;
            throw new IOException(failed);
        }
    }

    /** Downloads the marked or current remote files into the local folder, or uploads local ones. */
    private void copyFiles(FileTransfer transfer, boolean download) throws IOException {
        FilePane from = download ? App.remoteFiles : App.localFiles;
        if (App.localFiles == null) {
            throw new IOException(App.text(372));
        }
        String localDir = App.localFiles.getPath();
        if (localDir.length() == 0 && App.localFiles.names != null && App.localFiles.names.length > 0) {
            localDir = App.localFiles.names[0];
        }
        boolean marked = !download && !from.selected.isEmpty();
        String dir = download ? localDir : marked ? from.selectionPath : from.getPath();
        Vector names = marked ? from.selected : from.targets();
        FileAccess file = new FileAccess();
        for (int k = 0; k < names.size() && !task.cancelled; k++) {
            String name = (String) names.elementAt(k);
            if (App.endsWith(name, '/') || "..".equals(name)) {
                continue;
            }
            transfer.filePath = download ? App.remoteFiles.path + name : dir + name;
            file.setPath(dir + name);
            long size;
            OutputStream os;
            InputStream is;
            if (download) {
                size = App.remoteFiles.sizeOf(name);
                if (file.pathExists()) {
                    int answer = App.confirmOverwrite(transfer.filePath, size, localDir + name, file.getFileSize());
                    if (answer == 2) {
                        continue;
                    }
                    if (answer != 1) {
                        task.cancelled = true;
                        break;
                    }
                    file.deleteFile(false);
                }
                if (!file.createFile() || (os = file.openOutputStream(0)) == null) {
                    throw new IOException(new StringBuffer(App.text(372)).append(": ").append(dir).append(name).toString());
                }
                is = openData("RETR " + name).openInputStream();
            } else {
                size = file.getFileSize();
                if ((is = file.openInputStream()) == null) {
                    throw new IOException(new StringBuffer(App.text(372)).append(": ").append(dir).append(name).toString());
                }
                os = openData("STOR " + name).openOutputStream();
            }
            try {
                move(transfer, is, os, size);
            } finally {
                file.closeConnection();
            }
            expect(read(), 2);
        }
        if (!download) {
            from.clearMarks();
        }
    }

    /** Copies one file between the data connection and the local file, with progress and the transfer's watchdog. */
    private void move(FileTransfer transfer, InputStream is, OutputStream os, long size) throws IOException {
        disarm();
        phase = 2;
        transfer.state = 1;
        transfer.watch(is, os, data);
        task.target = data;
        long start = System.currentTimeMillis(), shown = 0, done = 0;
        byte[] buf = new byte[4096];
        try {
            for (int n; !task.cancelled && (n = is.read(buf)) > 0; ) {
                os.write(buf, 0, n);
                done += n;
                transfer.moved();
                tick = 0;
                if (System.currentTimeMillis() - shown > 250) {
                    shown = System.currentTimeMillis();
                    task.moved(start, size, done);
                }
            }
            os.flush();
            task.moved(start, size, done);
        } finally {
            transfer.close(true);
            task.target = control;
            data = null;
        }
        if (task.cancelled) {
            throw new IOException(App.text(40));
        }
    }

    /** Lists the current folder (PWD and LIST) into pane. */
    private void listFolder(FilePane pane) throws IOException {
        expect(command("PWD"), 2);
        int first = reply.indexOf('"'), last = reply.lastIndexOf('"');
        String path = first >= 0 && last > first ? reply.substring(first + 1, last) : "/";
        InputStream is = openData("LIST").openInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = is.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
            waitedMs = 0;
        }
        release();
        expect(read(), 2);
        pane.setList(App.folderName(path), new String(bytes.toByteArray(), "UTF-8"));
    }

    // ---- the protocol

    /** Opens the data connection for cmd (LIST, RETR, STOR), which gets the 1xx reply. */
    private StreamConnection openData(String cmd) throws IOException {
        release();
        if (activeMode) {
            try {
                listener = (ServerSocketConnection) Connector.open("socket://:");
            } catch (RuntimeException e) {
                // an implementation that wants a number for the system-chosen port
                listener = (ServerSocketConnection) Connector.open("socket://:0");
            }
            int localPort = listener.getLocalPort();
            String address = control.getLocalAddress();
            expect(command(new StringBuffer("PORT ").append(address.substring(address.lastIndexOf('/') + 1).replace('.', ',')).append(',')
                    .append(localPort >> 8).append(',').append(localPort & 255).toString()), 2);
            expect(command(cmd), 1);
            kind = 20;
            data = listener.acceptAndOpen();
            App.close(listener);
            listener = null;
        } else {
            expect(command("PASV"), 2);
            int from = 4, to;
            while (from < reply.length() && !Character.isDigit(reply.charAt(from))) {
                from++;
            }
            for (to = from; to < reply.length() && (Character.isDigit(reply.charAt(to)) || reply.charAt(to) == ','); to++) {
            }
            String[] parts = App.split(reply.substring(from, to), 6, ',');
            kind = 20;
            data = Connector.open(new StringBuffer("socket://").append(parts[0]).append('.').append(parts[1]).append('.').append(parts[2])
                    .append('.').append(parts[3]).append(':').append(App.parseInt(parts[4], 0) * 256 + App.parseInt(parts[5], 0)).toString(),
                    Connector.READ_WRITE, true);
            expect(command(cmd), 1);
        }
        kind = 20;
        return (StreamConnection) data;
    }

    /** The first digit of replyCode must be expected, else the reply is the error. */
    private void expect(int replyCode, int expected) throws IOException {
        if (replyCode / 100 != expected) {
            refused = true;
            throw new IOException(reply);
        }
    }

    /** Sends a command line and reads the reply; its code. */
    private int command(String line) throws IOException {
        tick = 0;
        addLog(sent = line.startsWith("PASS ") ? "PASS ***" : line);
        if (task != null) {
            task.step(sent, "");
        }
        out.write((line + "\r\n").getBytes("UTF-8"));
        out.flush();
        return read();
    }

    /** Reads one reply (all lines of a multi-line one); its code. */
    private int read() throws IOException {
        phase = 1;
        kind = 21;
        arm();
        String line = readLine();
        if (line.length() > 3 && line.charAt(3) == '-') {
            String end = line.substring(0, 3) + ' ';
            while (!line.startsWith(end)) {
                line = readLine();
            }
        }
        reply = line;
        if (task != null) {
            task.step(sent, reply);
        }
        code = App.parseInt(line.length() >= 3 ? line.substring(0, 3) : line, 0);
        pending = code / 100 == 1;
        return code;
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(80);
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                throw new IOException(App.text(41));
            }
            if (c != '\r') {
                bytes.write(c);
            }
        }
        waitedMs = 0;
        String line = new String(bytes.toByteArray(), "UTF-8");
        addLog(line);
        return line;
    }

    private void addLog(String line) {
        if (log.size() >= 40) {
            log.removeElementAt(0);
        }
        log.addElement(line);
    }
}
