import java.util.Hashtable;
import java.util.Vector;

/**
 * The state of the page shown in one view of the canvas: the page and the one loading to
 * replace it, the scroll position and focus, the back and forward history and the load timers.
 * Pages call it back from their loading threads (onPage, refresh, goBack); the switch to a new
 * page is made by update(), which BrowserScreen runs on its timer.
 */
public final class BrowserView implements Runnable {

    public BrowserScreen screen;
    /** The page shown, and the page loading to replace it (null when none). */
    public Page currentPage, pendingPage;
    /** Content rectangle on the canvas (right is exclusive), viewport height, side margin. */
    public int left, top, right, height, marginX = 2;
    /** Current scroll in px; the focused mark as an offset in the page's layout data (-1: none). */
    public int scrollOffset, scrollOffsetX, selected = -1;
    /** Position to restore when the page being loaded is complete (-1: keep the default). */
    public int scrollY = -1, scrollX = -1, focusOffset = -1, focusIndex = -1;
    /** Scroll target of the loading page: navMode 1 = the '$' line, 2 = the URL's anchor. */
    public int navMode, pendingScrollTo = -1;
    public boolean scrollPending, skipHistory, reloadPending, forcePage, needsRepaint;
    /** Fit pages to the width (sent with each request). */
    public boolean fitWidth = App.fitWidth;
    /** Periodic reload of the page every refreshInterval seconds. */
    public boolean autoRefresh;
    public int refreshInterval = App.savedInterval;
    /** 2 while the transfer progress page is shown (ProgressDialog); its retry count. */
    public int progressState, retries;
    public ProgressDialog progress;
    /** Start of the load watchdog (TimedAction 11); -1 when off. */
    public long lastTick = -1;
    /** The history entry of the page shown (see urlOf). */
    public Object currentEntry;
    /** The entry of the page a list was opened from; the file screen to reopen; the transfer state. */
    public Object[] savedItems;
    public int mode, state;
    /** Images of built-in pages by name, and the names by image slot (ids 32666 + n). */
    public Hashtable imageCache = new Hashtable();
    public String[] imageNames = new String[100];
    /** Find and replace. */
    public String searchText = "", replaceText = "";
    public boolean matchCase, wholeWord, fromStart, modified;
    public int searchStart, searchPos;
    /** The text viewer: the text, its title, page mode, first shown index, page sizes, length. */
    public char[] text;
    public String title;
    public int rows, textStart, textLength;
    public Vector items;

    /** History entries: 0 url, 1 title, 2 path, 3 original url, 4 int[4] position, 5 controls, 6 page. */
    private Vector back = new Vector(), forward = new Vector();
    private boolean recordPending;
    private Object[] restoreEntry;
    private Page finished, cacheLoad;
    private TimedAction timeout;
    private Thread loader;
    private Page loading;
    long loadedAt;

    public BrowserView(BrowserScreen screen) {
        this.screen = screen;
        screen.addView(this);
    }

    /** The page that is loading: the pending one, else the shown one while its load runs. */
    final Page loadingPage() {
        Page p = pendingPage;
        if (p == null && currentPage != null && currentPage.running) {
            p = currentPage;
        }
        return p;
    }

    public final boolean isPageLoading() {
        return loadingPage() != null;
    }

    /** Opens a URL in this view; with record the page shown now is kept in the back history. */
    public final synchronized void loadUrl(String url, boolean reload, boolean record, String title, String path) {
        if (url == null) {
            return;
        }
        stop();
        if (record) {
            scrollY = scrollX = focusOffset = focusIndex = -1;
            restoreEntry = null;
        }
        start(new Page(screen, this, url, title, path, reload), record);
    }

    private void start(Page p, boolean record) {
        // Must be read before loader and loading are replaced below. It is true only on the loader
        // thread of a page that has a path, that is, while a submitted form is handled.
        boolean inForm = Thread.currentThread() == loader && loading.getPath() != null;
        pendingPage = p;
        recordPending = record;
        navMode = 0;
        scrollPending = false;
        pendingScrollTo = -1;
        restartWatchdog();
        screen.setLoading(true, this);
        (loader = new Thread(loading = p)).start();
        // a submitted form's handler that goes on to another page (the find forms' jump) finds that page laid out and shown on its return
        while (inForm && (p == pendingPage || p == currentPage && p != finished)) {
            try {
                wait(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Drops the page that is loading. */
    public final synchronized void stop() {
        Page p = pendingPage;
        pendingPage = null;
        if (p != null) {
            p.cancelLoad();
        }
        cancelTimer();
    }

    /** Cancels the load and closes its connection; after a timeout the user is told. */
    public final void abort(boolean timedOut) {
        Page p = loadingPage();
        if (p == null) {
            return;
        }
        p.cancelLoad();
        p.closeConnection();
        if (timedOut) {
            screen.showError(App.text(269));
        }
        screen.onPage(this);
    }

    /** Goes back one page; reload rebuilds it instead of showing the kept or saved copy. */
    public final synchronized void goBack(boolean reload) {
        int code = currentPage == null ? -1 : App.pageId(currentPage.getUrl());
        if ((code == 17456 || code == 61456) && progress != null && progress.task != null) {
            // back on a file job's progress page cancels the job, which then shows its list
            progress.task.abort();
            return;
        }
        stop();
        // skipHistory is used up even when there is no back entry. When set, the page left is not
        // put into forward.
        boolean skip = skipHistory;
        skipHistory = false;
        if (back.isEmpty()) {
            return;
        }
        Object[] e = (Object[]) back.lastElement();
        back.removeElementAt(back.size() - 1);
        if (!skip && currentPage != null && !currentPage.menuOverlay) {
            forward.addElement(entry(currentPage, true));
        }
        open(e, reload);
    }

    public final synchronized void goForward() {
        stop();
        if (forward.isEmpty()) {
            return;
        }
        Object[] e = (Object[]) forward.lastElement();
        forward.removeElementAt(forward.size() - 1);
        if (currentPage != null) {
            back.addElement(entry(currentPage, true));
            trim();
        }
        open(e, false);
    }

    /** Shows a history entry: the kept page, else the disk cache's copy, else a new load. */
    private void open(Object[] e, boolean reload) {
        restoreTo((int[]) e[4]);
        restoreEntry = e;
        Page p = (Page) e[6];
        if (p != null && !reload) {
            recordPending = false;
            swap(p);
            complete(p);
            screen.onPage(this);
            return;
        }
        // A copy found in the disk cache is laid out on a thread of this view (run). Its controls
        // become the entry's when the entry had none.
        if (!reload && (p = screen.findPage(this, (String) e[0], (String) e[3], true)) != null && p.buffer != null) {
            if (e[5] == null) {
                e[5] = p.states;
            }
            pendingPage = cacheLoad = p;
            recordPending = false;
            screen.setLoading(true, this);
            new Thread(this).start();
            return;
        }
        start(new Page(screen, this, (String) e[0], (String) e[1], (String) e[2], reload), false);
    }

    /** Lays out a page from its copy in the disk cache (read as loadPage reads a saved page). */
    public final void run() {
        Page p = cacheLoad;
        cacheLoad = null;
        RecordReader in;
        try {
            byte[] bytes = p.buffer.toByteArray();
            // The buffer is released before reading. If reading fails the page is cancelled, and
            // update() then drops it.
            p.buffer = null;
            in = p.readSaved(bytes);
        } catch (Throwable e) {
            p.cancelLoad();
            return;
        }
        p.showPage(in, false, false);
    }

    /** A page changed its state (Page.setState); a running load shows progress, so its watchdog restarts. */
    public final void onPage(Page p) {
        // States below 8 are a load still running. A state change of a page that is no longer
        // loading leaves the watchdog alone.
        if (p.state < 8 && p == loadingPage()) {
            restartWatchdog();
        }
        screen.onPage(this);
    }

    /** A page was laid out completely. */
    public final void pageLaidOut() {
        screen.onPage(this);
    }

    /**
     * Builds the page again, keeping its position. Called while a submitted form is handled, it
     * goes back to the page before the form and builds that one again.
     */
    public final synchronized void refresh(boolean reload) {
        Page p = pendingPage;
        // A pending page with a path is a submitted form, so the page before it is rebuilt
        // instead.
        if (p != null && p.getPath() != null) {
            goBack(true);
            return;
        }
        if (p != null || (p = currentPage) == null) {
            return;
        }
        // complete() copies this entry's position and form values onto the rebuilt page.
        restoreEntry = entry(p, true);
        restoreTo((int[]) restoreEntry[4]);
        reloadPending = true;
        start(new Page(screen, this, p.getUrl(), p.getTitle(false), p.getPath(), reload), false);
    }

    /** Loads the page again under the address it now has (after the login record 'k'). */
    public final synchronized void finishPage(boolean reload) {
        Page p = pendingPage != null ? pendingPage : currentPage;
        if (p == null) {
            return;
        }
        // Read before stop() clears pendingPage.
        boolean record = p == pendingPage && recordPending;
        stop();
        if (p.running) {
            p.cancelLoad();
        }
        start(new Page(screen, this, p.getUrl(), p.getTitle(false), p.getPath(), reload), record);
    }

    /** Forgets the pages kept in memory for back and forward (all: the history too). */
    public final synchronized boolean invalidate(boolean all) {
        // A single '|' so that both lists are always cleared; with '||' the forward pages would
        // stay kept once the back list dropped one.
        boolean dropped = drop(back) | drop(forward);
        if (all) {
            back.removeAllElements();
            forward.removeAllElements();
        }
        return dropped;
    }

    private static boolean drop(Vector history) {
        boolean dropped = false;
        for (int i = history.size(); --i >= 0;) {
            Object[] e = (Object[]) history.elementAt(i);
            if (e[6] != null) {
                e[6] = null;
                dropped = true;
            }
        }
        return dropped;
    }

    public final String urlOf(Object entry) {
        return entry instanceof Object[] ? (String) ((Object[]) entry)[0] : null;
    }

    /** The history entry (or page) of this view that has the URL, or null. */
    final synchronized Object findEntry(String url) {
        if (url == null) {
            return null;
        }
        if (currentPage != null && url.equals(currentPage.getUrl())) {
            // Returns the Page for the page shown and an Object[] for a history entry; urlOf gives
            // null for a Page.
            return currentPage;
        }
        for (int k = 0; k < 2; k++) {
            Vector history = k == 0 ? back : forward;
            for (int i = history.size(); --i >= 0;) {
                Object[] e = (Object[]) history.elementAt(i);
                if (url.equals(e[0])) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * Starts (again) the load watchdog: TimedAction 11 aborts the load after App.timeoutMs. It runs
     * once: MicroEmulator's timer cannot cancel a periodic task once it has run.
     */
    public final synchronized void restartWatchdog() {
        // Cancelled first, so at most one watchdog runs per view. With App.timeoutMs at 0 or less,
        // lastTick stays -1.
        cancelTimer();
        if (App.timeoutMs > 0) {
            lastTick = System.currentTimeMillis();
            timeout = new TimedAction(11);
            timeout.loadView = this;
            timeout.startTime = lastTick;
            // The 50 ms added lets the action fire only after the full timeout has passed.
            screen.timer.schedule(timeout, App.timeoutMs + 50);
        }
    }

    public final synchronized void cancelTimer() {
        lastTick = -1;
        if (timeout != null) {
            timeout.cancel();
            timeout = null;
        }
    }

    public final void setAutoRefresh(boolean on) {
        autoRefresh = on;
        loadedAt = System.currentTimeMillis();
    }

    /**
     * Moves the content by dx, dy px (positive: towards the bottom right). Called by a page while
     * another one is loading to replace it, it moves the position the loading page will get.
     */
    public final synchronized void scrollBy(int dx, int dy, boolean clamp) {
        if (pendingPage != null) {
            // Only the vertical position is kept for the loading page, and dx is dropped. A -1
            // counts as 0, so with scrollY -1 and dy -30 it becomes 30; it never goes below 0.
            scrollY = Math.max(0, Math.max(scrollY, 0) - dy);
            return;
        }
        move(dx, dy, clamp);
    }

    /** Scrolls the page shown (the user's scrolling). */
    final void move(int dx, int dy, boolean clamp) {
        // Offsets are subtracted: a positive dx moves the content right, so the view moves left.
        scrollOffsetX -= dx;
        scrollOffset -= dy;
        if (clamp) {
            clamp();
        }
        needsRepaint = true;
        screen.repaint();
    }

    /** Scrolls so that the line is at the top (of the page that is loading, when there is one). */
    public final synchronized void scrollTo(int line) {
        Page p = pendingPage != null ? pendingPage : currentPage;
        if (p == null || p.lineBottoms == null) {
            return;
        }
        // On a loading page the target is kept in scrollY, which complete() applies.
        if (p != currentPage) {
            scrollY = lineTop(p, line);
            return;
        }
        scrollOffset = lineTop(p, line);
        clamp();
        needsRepaint = true;
        screen.repaint();
    }

    final void clamp() {
        Page p = currentPage;
        // If the content is shorter than the viewport, max is negative and the offset ends at 0.
        // For example, contentHeight 300 and height 400 give -100, so 0.
        int max = p == null ? 0 : p.contentHeight - height;
        scrollOffset = Math.max(0, Math.min(scrollOffset, max));
        max = p == null ? 0 : p.maxLineWidth + (marginX << 1) - (right - left);
        scrollOffsetX = Math.max(0, Math.min(scrollOffsetX, max));
    }

    static int lineTop(Page p, int line) {
        line = Math.min(line, p.currentLine);
        return line <= 0 ? 0 : p.lineBottoms[line - 1];
    }

    /** A control was edited (TimedAction 5): it is drawn again and focused; a box of no page sends its form. */
    public final void controlEdited(GameState s) {
        s.cachedText = null;
        Page p = currentPage;
        // A negative index means the control is not on the page shown.
        int index = p == null ? -1 : BrowserScreen.indexOf(p.states, s);
        if (index >= 0 && s.lastIndex >= 0 && s.lastIndex < p.markStarts.length) {
            selected = p.markStarts[s.lastIndex];
        }
        // the start page's go-to and search boxes send their form as a box of no page does
        if (s.url != null && (index < 0 || s.url.startsWith("goto:") || s.url.startsWith("search:"))) {
            screen.submit(p, s);
        }
        needsRepaint = true;
        screen.repaint();
    }

    /**
     * Brings the view up to date (run on the screen's timer): drops a failed or cancelled load,
     * shows the loading page once it has layout data, and finishes a complete page.
     */
    final synchronized void update() {
        Page p = pendingPage;
        if (p != null) {
            // A load that ended (state 8 or more) without any layout data is dropped like a
            // cancelled one. A page is shown as soon as it has data, before it is complete.
            if (p.cancelled || p.data == null && p.state >= 8) {
                pendingPage = null;
            } else if (p.data != null) {
                swap(p);
            }
        }
        if ((p = currentPage) == null) {
            return;
        }
        // finished makes complete() run once per page, on the first update that sees its state at
        // 8 or more.
        if (p != finished && p.state >= 8) {
            complete(p);
        }
        // The anchor scroll waits until its line has been laid out.
        if (scrollPending && pendingScrollTo >= 0 && pendingScrollTo <= p.currentLine) {
            scrollPending = false;
            scrollOffset = lineTop(p, pendingScrollTo);
            clamp();
            needsRepaint = true;
        }
        notifyAll();
    }

    private void swap(Page p) {
        Page old = currentPage;
        if (old != null && old != p) {
            if (old.running) {
                old.cancelLoad();
            }
            store(old);
            // The old page goes into back only when this load was opened with record, and never
            // when it is a menu overlay. A new recorded visit clears forward.
            if (recordPending && !old.menuOverlay) {
                back.addElement(entry(old, true));
                forward.removeAllElements();
                trim();
            }
        }
        currentPage = p;
        pendingPage = null;
        recordPending = false;
        scrollOffset = scrollOffsetX = 0;
        selected = -1;
        finished = null;
        needsRepaint = true;
        // Without state, the entry's position is all -1 and it holds no controls or page.
        currentEntry = entry(p, false);
    }

    /** Restores the position and the form values, focuses the first item, records the visit. */
    private void complete(Page p) {
        finished = p;
        loadedAt = System.currentTimeMillis();
        Object[] e = restoreEntry;
        restoreEntry = null;
        // When the states are the same array (a kept page, or a cache copy whose entry had none),
        // there is nothing to copy.
        if (e != null && e[5] != null && e[5] != p.states && p.states != null) {
            GameState[] saved = (GameState[]) e[5];
            for (int i = Math.min(saved.length, p.states.length); --i >= 0;) {
                GameState old = saved[i], fresh = p.states[i];
                // Values are copied only to a control at the same index with the same type and
                // name. A selection is copied only when the option count matches.
                if (old != null && fresh != null && old.type == fresh.type && (old.name == null ? fresh.name == null : old.name.equals(fresh.name))) {
                    fresh.value = old.value;
                    fresh.checked = old.checked;
                    fresh.pageIndex = old.pageIndex;
                    if (old.selected != null && fresh.selected != null && old.selected.length == fresh.selected.length) {
                        fresh.selected = old.selected;
                    }
                    fresh.cachedText = null;
                }
            }
        }
        // A restored position overrides the anchor scroll still waiting in scrollPending.
        if (scrollY >= 0) {
            scrollOffset = scrollY;
            scrollPending = false;
        }
        if (scrollX >= 0) {
            scrollOffsetX = scrollX;
        }
        // The saved mark index is used only if the mark at that index still starts where
        // findMarkIndex places it; otherwise the raw offset is kept.
        if (focusIndex >= 0 && p.markStarts != null && focusIndex < p.markStarts.length && p.findMarkIndex(p.markStarts[focusIndex]) == focusIndex) {
            selected = p.markStarts[focusIndex];
        } else if (focusOffset >= 0) {
            selected = focusOffset;
        }
        scrollY = scrollX = focusOffset = focusIndex = -1;
        clamp();
        if (selected < 0 && p.lineOffsets != null) {
            int m = p.findNextMark(-1, false, true);
            // With nothing focused, the first mark becomes the focus only if its line starts above
            // the bottom of the viewport.
            if (m >= 0 && lineTop(p, p.lineForOffset(m)) < scrollOffset + height) {
                selected = m;
            }
        }
        // Only a finished, non-local page goes into the global history. Earlier entries for the
        // same URL are removed, and the oldest are dropped beyond App.listSize.
        if (p.state == 8 && !p.isLocal()) {
            Vector history = App.history;
            String url = p.getUrl();
            for (int i = history.size(); --i >= 0;) {
                if (url.equals(((Object[]) history.elementAt(i))[0])) {
                    history.removeElementAt(i);
                }
            }
            history.addElement(p.entry);
            while (history.size() > App.listSize) {
                history.removeElementAt(0);
            }
        }
        needsRepaint = true;
    }

    /** Keeps a finished web page in the disk cache, with this view's position (DiskCache reads it here). */
    private void store(Page p) {
        if (!screen.cacheEnabled() || p.isLocal() || p.buffer == null || p.state != 8) {
            return;
        }
        // DiskCache reads this view's position fields while storing, so they are set to the old
        // page's position for the call. They are then put back, because they may hold the position
        // meant for the page now loading.
        int[] kept = {scrollY, scrollX, focusOffset, focusIndex};
        restoreTo(position(p));
        screen.cache.storeRecord(p);
        restoreTo(kept);
    }

    /** The position to restore: scrollY, scrollX, focusOffset, focusIndex. */
    private void restoreTo(int[] pos) {
        scrollY = pos[0];
        scrollX = pos[1];
        focusOffset = pos[2];
        focusIndex = pos[3];
    }

    /** This view's position on the page shown, as restoreTo takes it. */
    private int[] position(Page p) {
        return new int[] {scrollOffset, scrollOffsetX, selected, p.findMarkIndex(selected)};
    }

    private Object[] entry(Page p, boolean withState) {
        Object[] e = new Object[7];
        e[0] = p.getUrl();
        e[1] = p.getTitle(false);
        e[2] = p.getPath();
        e[3] = p.getOriginalUrl();
        e[4] = withState ? position(p) : new int[] {-1, -1, -1, -1};
        if (withState) {
            e[5] = p.states;
            if (p.state == 8 && !p.isLocal()) {
                // Only a finished, non-local page is kept in memory for back and forward.
                e[6] = p;
            }
        }
        return e;
    }

    /** Keeps at most App.listSize pages of back history, and pages in memory for App.cacheSize of them. */
    private void trim() {
        // At least one back entry is always kept, even when App.listSize is 0.
        while (back.size() > Math.max(App.listSize, 1)) {
            back.removeElementAt(0);
        }
        // Only the newest App.cacheSize entries keep their page. With 10 entries and cacheSize 3,
        // entries 0 to 6 lose it.
        for (int i = back.size() - App.cacheSize; --i >= 0;) {
            ((Object[]) back.elementAt(i))[6] = null;
        }
    }
}
