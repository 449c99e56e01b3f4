/**
 * A running file-client job: the view its progress page (ProgressDialog) is shown in, the cancel
 * flag the job checks, and whether it has finished. While the job waits for the server the
 * progress timer (TimedAction 17) sets percent to 100 and elapsed to the share of the timeout
 * spent, which the bar then shows.
 */
public final class FileTask {

    /**
     * finished is set by end(), and a job with no progress page sets it directly; cancelled is set
     * by abort() or by the user and is checked by the job itself.
     */
    public boolean finished, cancelled;
    /** The bar: elapsed of percent. */
    public long percent, elapsed;
    /** True while the job waits for the server (the bar shows the time spent of the timeout). */
    public boolean waiting;
    public BrowserView view;
    public ProgressDialog progress;
    /** The connection or stream abort closes, so that a blocked read or write ends. */
    public Object target;
    /** The page to show again when the job ends without a result page of its own. */
    public String returnUrl;

    /**
     * Shows the progress page (page: 61456 the session's, 17456 a transfer's; 0 shows none) in
     * the current view, with step as its first line.
     */
    public FileTask(int page, String step) {
        view = App.browserScreen.view;
        if (page == 0) {
            return;
        }
        // Only a page that is not a progress page is remembered, so that end() never returns to a
        // progress page; with none, returnUrl stays null.
        returnUrl = view.currentPage != null && !isProgressPage(view.currentPage) ? view.currentPage.getUrl() : null;
        // One ProgressDialog per view is reused by every job shown in that view.
        if ((progress = view.progress) == null) {
            progress = view.progress = new ProgressDialog(view);
        }
        // The dialog is stopped before it is pointed at this task, so the previous job's timer
        // does not keep running.
        progress.stop();
        progress.target = view;
        progress.compact = page == 61456;
        progress.task = this;
        progress.startMillis = System.currentTimeMillis();
        progress.setContent(false, "", step, "", "", 0, 0, false, null);
        progress.open(0);
        progress.start();
    }

    /** Stops the job: it sees cancelled, and a blocked connection is closed under it. */
    public final void abort() {
        // Set before the close, so that the job thread sees cancelled when its blocked read or
        // write fails and reports no error.
        cancelled = true;
        App.close(target);
    }

    /** Shows a step of the job and the last line the server sent. */
    public final void step(String label, String detail) {
        waiting = true;
        if (progress != null) {
            progress.setContent(false, "", label, detail, "", 0, 0, false, null);
        }
    }

    /** Shows the bytes moved so far of total (-1 when unknown) since start. */
    public final void moved(long start, long total, long done) {
        waiting = false;
        if (progress != null) {
            // An unknown total (-1) or a zero total goes to the bar as 0.
            progress.updateProgress(false, start, total > 0 ? total : 0, done, 0, false, null);
        }
    }

    /**
     * Ends the job: the progress page goes and, unless the user went to another page meanwhile, url
     * (for null the page the job was started from) is shown in its place.
     */
    public final void end(String url) {
        finished = true;
        // With page 0 there is no dialog, so only finished is set.
        if (progress == null) {
            return;
        }
        progress.stop();
        progress.task = null;
        if (view.progressState == 2) {
            view.progressState = 0;
        }
        if (url == null) {
            url = returnUrl;
        }
        // A page still loading counts as the shown one, so a page the user opened meanwhile is not
        // replaced.
        if (url != null && isProgressPage(view.pendingPage != null ? view.pendingPage : view.currentPage)) {
            view.loadUrl(url, true, false, null, null);
        }
    }

    /** A progress page: the session's (61456) or a transfer's (17456). */
    private static boolean isProgressPage(Page page) {
        int code = page != null ? App.pageId(page.getUrl()) : -1;
        return code == 17456 || code == 61456;
    }
}
