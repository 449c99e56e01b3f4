import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A file list of the file client: the local one over FileAccess (path as FileAccess takes it, ""
 * for the list of roots, page 26189) or the remote one the session lists (path "/dir/", page
 * 61441). Folder names end with '/' and ".." leads up. The marks (selected) belong to the folder
 * selectionPath; an action works on the marks of the folder shown (multiSelect) or on current.
 */
public final class FilePane implements Runnable, CommandListener {

    /** Local jobs besides FtpSession.DELETE. */
    public static final int COPY = 12, MOVE = 13;

    public final boolean local;
    public String[] names;
    public Vector selected = new Vector();
    public String selectionPath;
    public String path = "";
    public String current = "";
    public boolean multiSelect;
    /** The file chosen when the pane serves as a save or open dialog. */
    public String selectedName;
    /** Remote: per name {name, size, date, permissions, owner, group} as LIST gave them. */
    private Hashtable fields = new Hashtable();
    private FileAccess file;
    private int job;
    private TextBox prompt;
    private Command ok;

    public FilePane(boolean local) {
        this.local = local;
        if (local) {
            file = new FileAccess();
            list();
        } else {
            path = "/";
        }
    }

    public final String getPath() {
        return path;
    }

    /** Shows the folder of a file URL ("file:///" for the roots). */
    public final void load(String location) {
        path = App.nonNull(location);
        if (path.startsWith("file:///")) {
            path = path.substring(8);
        }
        App.localListStart = 0;
        list();
    }

    /** Lists the folder again (the remote one through the session, which shows it when done). */
    public final void list() {
        if (!local) {
            if (App.activeSession != null) {
                App.activeSession.list(this, true, false);
            }
            return;
        }
        try {
            // The roots list gets no ".." entry, and every folder gets ".." first.
            if (path.length() == 0) {
                names = file.listRoots();
            } else {
                file.setPath(path);
                String[] found = file.listFiles();
                names = new String[found.length + 1];
                names[0] = "..";
                System.arraycopy(found, 0, names, 1, found.length);
            }
        } catch (Throwable e) {
            // Any failure shows an empty list, without "..", rather than propagating.
            names = new String[0];
        }
        // The path may have changed, so whether the marks apply is worked out again.
        marksChanged();
    }

    /** The session's listing of folder: unix ("drwxr-xr-x 2 owner group size Mon dd hh:mm name") or DOS lines. */
    final void setList(String folder, String listing) {
        path = folder;
        fields = new Hashtable();
        Vector v = new Vector();
        // "/" is the top, so nothing leads up from it.
        if (!"/".equals(folder)) {
            v.addElement("..");
        }
        String[] lines = App.split(listing, 0, '\n');
        for (int k = 0; k < lines.length; k++) {
            String line = lines[k];
            // Only the first nine words are located. The ninth marks where the name starts, and
            // the name keeps its spaces up to the end of the line.
            int[] starts = new int[9];
            int words = 0;
            for (int i = 0; i < line.length() && words < 9; ) {
                while (i < line.length() && line.charAt(i) <= ' ') {
                    i++;
                }
                if (i < line.length()) {
                    starts[words++] = i;
                }
                while (i < line.length() && line.charAt(i) > ' ') {
                    i++;
                }
            }
            String[] entry = new String[6];
            // A unix line, e.g. "-rw-r--r-- 1 ann staff 120 Mar 4 10:00 my file": size "120", date
            // "Mar 4 10:00", permissions from word 1, owner word 3, group word 4, name "my file".
            if (words == 9 && "-dlcbps".indexOf(line.charAt(0)) >= 0) {
                entry[0] = line.substring(starts[8]).trim();
                entry[1] = word(line, starts[4]);
                entry[2] = line.substring(starts[5], starts[8]).trim();
                entry[3] = word(line, starts[0]);
                entry[4] = word(line, starts[2]);
                entry[5] = word(line, starts[3]);
                // A symbolic link "name -> target" keeps only name.
                if (line.charAt(0) == 'l' && entry[0].indexOf(" -> ") > 0) {
                    entry[0] = entry[0].substring(0, entry[0].indexOf(" -> "));
                }
                if (line.charAt(0) == 'd') {
                    entry[0] = App.folderName(entry[0]);
                }
            } else if (words >= 4 && line.indexOf('-') == 2) {
                entry[0] = line.substring(starts[3]).trim();
                entry[1] = word(line, starts[2]);
                entry[2] = line.substring(0, starts[2]).trim();
                entry[3] = entry[4] = entry[5] = "";
                if ("<DIR>".equals(entry[1])) {
                    entry[0] = App.folderName(entry[0]);
                    entry[1] = "0";
                }
            } else {
                // Lines matching neither form, such as a "total" line, are skipped.
                continue;
            }
            // The listing's own "./" and "../" are dropped, as ".." is added above where it
            // applies.
            if (!entry[0].equals("./") && !entry[0].equals("../")) {
                v.addElement(entry[0]);
                fields.put(entry[0], entry);
            }
        }
        names = new String[v.size()];
        v.copyInto(names);
        marksChanged();
    }

    private static String word(String line, int from) {
        int end = from;
        while (end < line.length() && line.charAt(end) > ' ') {
            end++;
        }
        return line.substring(from, end);
    }

    /** Field i (0 name, 1 size, 2 date, 3 permissions, 4 owner, 5 group) of a remote name; "" when unknown. */
    public final String getField(String name, int i) {
        String[] entry = (String[]) fields.get(App.nonNull(name));
        // An unknown name, or a field the listing did not give, yields "".
        return entry != null && entry[i] != null ? entry[i] : "";
    }

    public final String getDate(String name) {
        if (local) {
            file.setPath(path + name);
            return App.formatDate(file.getLastModified(), true);
        }
        return getField(name, 2);
    }

    /** Size in bytes, -1 when unknown. */
    public final long sizeOf(String name) {
        if (local) {
            return App.sizeOf(path + name);
        }
        try {
            // A missing or non-numeric size gives -1.
            return Long.parseLong(getField(name, 1));
        } catch (Exception e) {
            return -1;
        }
    }

    /** Shows this list (page 26189 or 61441) in place of the page shown. */
    public final void show() {
        App.browserScreen.view.loadUrl(App.pageUrl(local ? 26189 : 61441), true, false, null, null);
    }

    /**
     * A link followed on the file list page pageUrl: its target is a name of the list. A folder is
     * entered, a remote file is downloaded, a local file is opened.
     */
    public static void follow(String pageUrl, String name) {
        FilePane pane = paneOf(pageUrl, name);
        if (pane == null) {
            return;
        }
        if (pane.open(name)) {
            if (pane.local) {
                pane.show();
            }
        } else if (!pane.local) {
            App.activeSession.start(FtpSession.DOWNLOAD, null);
        } else if (App.browserScreen.view.mode != 20) {
            App.browserScreen.open(new StringBuffer("file:///").append(pane.path).append(name).toString());
        }
    }

    /**
     * Makes name current: ".." leads up and a folder is entered (the remote one by the session,
     * which shows the list when done); a file becomes current and selectedName. True for a folder.
     */
    public final boolean open(String name) {
        current = name;
        // Anything but ".." that does not end with '/' is a file.
        if (!"..".equals(name) && !App.endsWith(name, '/')) {
            selectedName = name;
            return false;
        }
        if (!local) {
            // The session shows the new list when it is done, so this returns before the folder
            // changes.
            if (App.activeSession != null) {
                App.activeSession.start(FtpSession.CWD, name);
            }
            return true;
        }
        if ("..".equals(name)) {
            App.jumpHome = App.folderName(App.baseName(path));
            path = path.substring(0, App.folderLabel(path).lastIndexOf('/') + 1);
        } else {
            App.jumpHome = "";
            path += name;
        }
        App.localListStart = 0;
        list();
        return true;
    }

    /** The list page code shows (26189 local, 61441 remote), else null. */
    static FilePane of(int code) {
        return code == 26189 ? App.localFiles : code == 61441 ? App.remoteFiles : null;
    }

    /** The list of page pageUrl (26189, 61441) when name is one of its entries (not a URL). */
    private static FilePane paneOf(String pageUrl, String name) {
        // A name containing "://" is a URL, not an entry of the list.
        return name == null || name.indexOf("://") >= 0 ? null : of(App.pageId(pageUrl));
    }

    /** A menu opened over the list page pageUrl: its focused entry, name, is what the menu's actions work on. */
    public static void focus(String pageUrl, String name) {
        FilePane pane = paneOf(pageUrl, name);
        if (pane != null) {
            pane.focus(name);
        }
    }

    /** The name the next action works on (the focused entry). */
    public final void focus(String name) {
        current = App.nonNull(name);
    }

    /** Marks name, or takes its mark away; marks of another folder go. */
    public final void mark(String name) {
        if (name == null || "..".equals(name)) {
            return;
        }
        // Marks belong to one folder. Marking in another folder drops the earlier ones.
        if (!path.equals(selectionPath)) {
            selected.removeAllElements();
        }
        selectionPath = path;
        if (selected.contains(name)) {
            selected.removeElement(name);
        } else {
            selected.addElement(name);
        }
        marksChanged();
    }

    public final void clearMarks() {
        selected.removeAllElements();
        selectionPath = null;
        marksChanged();
    }

    private void marksChanged() {
        // Marks of another folder stay set for paste but do not count as a selection here.
        multiSelect = !selected.isEmpty() && path.equals(selectionPath);
    }

    /** The names an action works on: the marks of the folder shown, else current. */
    final Vector targets() {
        Vector v = new Vector();
        if (multiSelect) {
            // A copy, so later changes to the marks do not affect the caller's loop.
            for (int k = 0; k < selected.size(); k++) {
                v.addElement(selected.elementAt(k));
            }
        } else if (!App.isEmpty(current) && !"..".equals(current)) {
            v.addElement(current);
        }
        return v;
    }

    // ---- actions

    public final void delete() {
        start(FtpSession.DELETE);
    }

    /** Copies (or moves) the marked names into the folder shown (local). */
    public final void paste(boolean move) {
        // Pasting needs marks taken in another local folder. Into the same folder it does nothing.
        if (!selected.isEmpty() && local && !path.equals(selectionPath)) {
            start(move ? MOVE : COPY);
        }
    }

    /** Renames current to newName; null asks for the name first. */
    public final void rename(String newName) {
        // Nothing focused, or "..", cannot be renamed.
        if (App.isEmpty(current) || "..".equals(current)) {
            return;
        }
        if (newName == null) {
            ask(FtpSession.RENAME);
        } else if (!local) {
            App.activeSession.start(FtpSession.RENAME, newName);
        } else {
            file.setPath(path + current);
            done(file.rename(App.folderLabel(newName)), newName);
        }
    }

    /** Makes the folder name in the folder shown; null asks for the name first. */
    public final void mkdir(String name) {
        if (name == null) {
            ask(FtpSession.MKDIR);
        } else if (!local) {
            App.activeSession.start(FtpSession.MKDIR, name);
        } else {
            file.setPath(path + App.folderName(name));
            done(file.makeDirectory(), name);
        }
    }

    /** The permissions form (53262) was sent: the code ("750" as 750) goes to the remote names. */
    public final void setPermissions(int code) {
        if (!local && App.activeSession != null) {
            App.activeSession.start(FtpSession.CHMOD, String.valueOf(code));
        }
    }

    /** The attributes form (53262) was sent: hidden, writable and (API level 3) readable for the local names. */
    public final void setAttributes(boolean hidden, boolean writable, boolean readable) {
        Vector v = targets();
        for (int k = 0; k < v.size(); k++) {
            file.setPath(path + v.elementAt(k));
            file.setHidden(hidden);
            file.setWritable(writable);
            if (App.apiLevel == 3) {
                file.setReadable(readable);
            }
        }
    }

    /** A local rename or new folder: the list shows it, or the user is told it failed. */
    private void done(boolean succeeded, String name) {
        if (!succeeded) {
            App.browserScreen.showError(new StringBuffer(App.text(372)).append(": ").append(name).toString());
        }
        list();
        show();
    }

    private void ask(int op) {
        job = op;
        boolean rename = op == FtpSession.RENAME;
        prompt = new TextBox(App.text(rename ? 375 : 116), rename ? App.folderLabel(current) : "", 255, TextField.ANY);
        prompt.addCommand(ok = new Command(App.text(0), Command.OK, 1));
        prompt.addCommand(new Command(App.text(1), Command.CANCEL, 2));
        prompt.setCommandListener(this);
        App.show(prompt);
    }

    public final void commandAction(Command c, Displayable d) {
        // The browser returns for both OK and Cancel. A blank name does nothing.
        App.show(App.browserScreen);
        String name = prompt.getString().trim();
        if (c == ok && name.length() > 0) {
            if (job == FtpSession.RENAME) {
                rename(name);
            } else {
                mkdir(name);
            }
        }
    }

    /** Delete on the remote list goes to the session; local delete, copy and move run here with progress. */
    private void start(int op) {
        if (!local) {
            if (App.activeSession != null) {
                App.activeSession.start(op, null);
            }
        } else if (App.fileTask == null || App.fileTask.finished) {
            job = op;
            // Delete works in the folder shown; copy and move work from the folder the marks came
            // from.
            App.activeTransfer = new FileTransfer(op == FtpSession.DELETE ? path : selectionPath, false);
            App.fileTask = App.activeTransfer.task = new FileTask(17456, App.text(op == FtpSession.DELETE ? 15 : op == COPY ? 173 : 184));
            // run reads job and the active transfer and task on the new thread.
            new Thread(this).start();
        }
    }

    public final void run() {
        boolean delete = job == FtpSession.DELETE;
        Vector v = delete ? targets() : selected;
        String from = delete ? path : selectionPath;
        FileTransfer transfer = App.activeTransfer;
        FileTask task = App.fileTask;
        String failed = null;
        // Cancelling is checked before each name. A result of 3 cancels the rest, and only the
        // first failure is kept for the message.
        for (int k = 0; k < v.size() && !task.cancelled; k++) {
            String name = (String) v.elementAt(k);
            transfer.filePath = from + name;
            int result;
            if (delete) {
                file.setPath(from + name);
                result = file.deleteFile(true) ? 1 : 0;
            } else {
                result = file.copy(from + name, path + name, job == MOVE);
            }
            if (result == 3) {
                task.cancelled = true;
            } else if (result == 0 && failed == null) {
                failed = name;
            }
        }
        // Marks are cleared even after a failure or a cancel.
        clearMarks();
        list();
        // A cancelled job reports no error.
        if (failed != null && !task.cancelled) {
            App.browserScreen.showError(new StringBuffer(App.text(372)).append(": ").append(from).append(failed).toString());
        }
        task.end(App.pageUrl(26189));
    }
}
