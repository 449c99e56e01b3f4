/*
 * Shows a progress screen for a transfer or file task inside the browser view it targets. start
 * runs a TimedAction on a Timer every 250 ms, and stop cancels both and zeroes the bar.
 * updateProgress turns byte counts and timing into text lines and KB figures for setContent.
 * setContent stores the strings and bar values and repaints only when its target view is on
 * screen, and paint draws from those same fields. open loads a page into the target with this
 * dialog attached, and showAndWait queues run on App.runSerially and waits on the session thread
 * object until run has shown the alert and notified it.
 */
import java.util.Timer;

import javax.microedition.lcdui.Graphics;

public final class ProgressDialog implements Runnable {
    public final void start() {
        // Zeroes the bar before a fresh TimedAction (built with 17) gets its start time and is
        // scheduled at a fixed 250 ms rate from now.
        transferred = 0; total = 0;
        (timerTask = new TimedAction(17)).tickStart = System.currentTimeMillis(); (timer = new Timer()).scheduleAtFixedRate(timerTask, 0, 250);
    }
    public final void stop() {
        // Each part is guarded by a null check, so stop is harmless without start or when called
        // twice.
        if (timerTask != null) { transferred = 0; total = 0; timerTask.tickStart = -1; timerTask.cancel(); timerTask = null; }
        if (timer != null) { timer.cancel(); timer = null; }
    }
    public final void updateProgress(boolean unknown, long startTime, long total, long received, long prevReceived, boolean redraw, String attention) {
        if (unknown) {
            // Unknown progress shows only the size in KB: 5000 bytes shifted right by 10 gives 4,
            // so the bar has total 4 and transferred 0.
            if (total > 0) { int totalKb = (int)(total >> 10); setContent(false, "", buildText(-1, App.text(291), totalKb, App.text(293), -1, null), "", "", totalKb, 0, redraw, attention); }
            else { setContent(false, "", buildText(-1, App.text(291), -1, "?", -1, null), "", "", 0, 0, redraw, attention); }
        } else {
            long totalKb = total >> 10;
            long receivedKb = received >> 10;
            long cumTime;
            int bps = 0;
            // Rate is bytes since prevReceived over all time since startTime, e.g. 51200 bytes
            // over 2000 ms gives 25600; zero elapsed time leaves bps at 0 rather than dividing by
            // zero.
            if ((cumTime = System.currentTimeMillis() - startTime) != 0) bps = (int)(1000 * (received - prevReceived) / cumTime);
            if (totalKb > 0) {
                long eta;
                // Remaining KB is shifted back to bytes and divided by bps to give seconds, e.g.
                // 100 KB left at 25600 gives 102400 / 25600 = 4; with bps 0 the raw remaining byte
                // count is used instead.
                if (bps != 0) eta = (totalKb - receivedKb << 10) / bps; else eta = totalKb - receivedKb << 10;
                // Seconds become milliseconds for App.adjustTime; the ETA line applies adjustTime
                // once more before App.formatDuration.
                eta = App.adjustTime(1000 * eta);
                // Percent comes from the KB values, e.g. 512 of 2048 gives 25%.
                setContent(false, (receivedKb * 100 / totalKb) + "%", buildText((int)receivedKb, App.text(293), -1, "/", (int)totalKb, App.text(293)),
                              buildText(-1, App.text(296), -1, App.formatDuration(App.adjustTime(eta)), -1, null), buildText(-1, App.text(297), bps, App.text(298), -1, null), (int)totalKb, (int)receivedKb, redraw, attention);
            } else {
                // Without a known total the bar's total is the received KB and its fill is half of
                // that.
                setContent(false, "", buildText((int)receivedKb, App.text(293), -1, null, -1, null), buildText(-1, App.text(297), bps, App.text(298), -1, null), "", (int)receivedKb, (int)receivedKb >> 1, redraw, attention);
            }
        }
    }
    public final void setContent(boolean errorUi, String headingText, String subtitleText, String detailText, String footerText, int totalKb, int receivedKb, boolean redraw, String attention) {
        // An error shown while the target is visible first reloads the progress page with zero
        // retries.
        if (errorUi && App.browserScreen.view == target) { open(0); }
        // Compact mode titles the dialog with the account name, otherwise with the transfer's file
        // path; either is reduced to its base name and fitted to the screen width minus 6.
        header = App.fitText(BrowserScreen.font, App.baseName(compact ? App.activeSession.accountName : App.activeTransfer.filePath), BrowserScreen.screenWidth() - 6, true, true);
        if (!compact) hint = App.activeTransfer.active ? App.text(11) : App.text(12);
        complete = errorUi; this.subtitle = subtitleText; this.heading = headingText; this.detail = detailText; footer = footerText;
        // A total of 0 or less falls back to receivedKb, so the bar then draws full.
        this.total = totalKb > 0 ? totalKb : receivedKb; this.transferred = receivedKb; this.notes = attention;
        // Only repaints when asked to and when the target is the view on screen.
        if (redraw && App.browserScreen.view == target) { App.browserScreen.repaint(); }
    }
    /** A step of a local file task (FileAccess): its label, e.g. "Delete", over the file it works on. */
    public final void update(String label, String path) {
        setContent(false, "", label, path, "", 0, 0, true, null);
    }
    public final void setSubtitle(String s, boolean calledFromLoader) {
        subtitle = s;
        // Calls from the loader force the repaint to finish now through serviceRepaints.
        if (calledFromLoader) { App.browserScreen.repaint(); App.browserScreen.serviceRepaints(); }
    }
    public final void open(int retries) {
        // The view passed to the constructor wins; the current view is adopted only when none was
        // given.
        if (target == null) target = App.browserScreen.view;
        target.retries = retries; target.progressState = 2;
        target.progress = this;
        // Compact mode loads a different page id.
        target.loadUrl(App.pageUrl(compact ? 61456 : 17456), false, false, null, null);
    }
    public final void paint(Graphics g, int dstHeight) throws Throwable {
        // Draws nothing without a view, or when a target is set and another view is shown.
        if (App.browserScreen.view == null || (target != null && App.browserScreen.view != target)) return;
        int h = BrowserScreen.headingFont.getHeight() + 2, textH = BrowserScreen.font.getHeight();
        // Layout mode 0 adds 2 px of padding around the header and heading rows.
        int offs = App.layoutMode == 0 ? 2 : 0;
        int x = App.browserScreen.view.left, y = App.browserScreen.view.top, width = App.browserScreen.view.right - x;
        g.setColor(0xFFFFFF); g.fillRect(x, y, BrowserScreen.screenWidth(), dstHeight);
        y += 2 + offs; g.setColor(0); int cx = x + (width >> 1); g.setFont(BrowserScreen.font);
        if (header != null) g.drawString(header, cx, y, Graphics.TOP | Graphics.HCENTER);
        y += textH + 1;
        if (subtitle != null) g.drawString(subtitle, x + 3, y, Graphics.TOP | Graphics.LEFT);
        y += textH + 1;
        // While its job waits for the server, the bar shows the time spent of the timeout.
        if (task != null && task.waiting && task.percent > 0) { total = task.percent; transferred = task.elapsed; }
        App.drawProgressBar(g, x + 2, y, BrowserScreen.screenWidth() - 6, h, (int)total, (int)transferred, false);
        y += 1 + offs; g.setFont(BrowserScreen.headingFont);
        if (heading != null) g.drawString(heading, cx, y, Graphics.TOP | Graphics.HCENTER);
        y += offs; g.setFont(BrowserScreen.font);
        // The elapsed-time row appears only once startMillis is set.
        if (startMillis != 0) { y += h + 2; g.drawString(new StringBuffer().append(App.text(299)).append(App.formatDuration(System.currentTimeMillis() - startMillis)).toString(), x + 3, y, Graphics.TOP | Graphics.LEFT); }
        if (detail != null && detail.length() != 0) { y += textH + 2; g.drawString(detail, x + 3, y, Graphics.TOP | Graphics.LEFT); }
        y += textH + 2;
        if (footer != null) g.drawString(footer, x + 3, y, Graphics.TOP | Graphics.LEFT);
        // The hint row is hidden in compact mode and once setContent has marked the content as an
        // error.
        if (hint != null && !complete && !compact) { y += textH + 2; g.drawString(buildText(-1, App.text(286), -1, ": ", -1, hint), x + 3, y, Graphics.TOP | Graphics.LEFT); }
        if (notes != null && notes.length() > 0) {
            g.setColor(0x999999); y += textH + 2; y += 2; g.drawLine(0, y, width, y); y += 2 + offs; g.setColor(0);
            g.drawString(buildText(-1, App.text(520), -1, notes, -1, null), x + 3, y, Graphics.TOP | Graphics.LEFT);
        }
    }
    /**
     * Appends the parts in order, skipping ints equal to -1 and null strings, e.g. (-1, "Size ",
     * 4, "KB", -1, null) gives "Size 4KB"; one buffer is reused and a new String is returned each
     * call.
     */
    public final String buildText(int first, String s1, int i, String s2, int j, String s3) {
        textBuffer.setLength(0); if (first != -1) textBuffer.append(first);
        if (s1 != null) textBuffer.append(s1); if (i != -1) textBuffer.append(i);
        if (s2 != null) textBuffer.append(s2); if (j != -1) textBuffer.append(j);
        if (s3 != null) textBuffer.append(s3); return textBuffer.toString();
    }
    public final void showAndWait(String dialogTitle, String dialogMessage) {
        alertTitle = dialogTitle; alertText = dialogMessage;
        try {
            // With App.skipWait there is no waiter, so run is only queued and this returns at
            // once.
            waiter = App.skipWait ? null : App.activeSession.thread;
            // Waits on the same thread object that run notifies, holding it from before run is
            // queued so that its notify cannot come first; interruptions and other exceptions are
            // swallowed.
            if (waiter != null) { synchronized (waiter) { App.runSerially(this); waiter.wait(); } } else App.runSerially(this);
            waiter = null;
        } catch (Exception e) {}
    }
    /**
     * Shows the alert first, then wakes the thread blocked in showAndWait, if any.
     */
    public final void run() { App.browserScreen.showMessage(null, alertText, alertTitle, 0); if (waiter != null) { synchronized (waiter) { waiter.notify(); } } }
    private Timer timer; private TimedAction timerTask; private String header, heading, detail, footer, hint, notes;
    public String subtitle;
    public long startMillis, transferred, total; private StringBuffer textBuffer = new StringBuffer(60);
    private Thread waiter; private String alertTitle, alertText; public boolean compact; private boolean complete;
    /**
     * The view given here is the one paint and setContent compare against.
     */
    public static String defaultTitle; public BrowserView target; public FileTask task; public ProgressDialog(BrowserView view) { target = view; }
}
