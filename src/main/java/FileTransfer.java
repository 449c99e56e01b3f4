/**
 * The file job shown on the progress page 17456: a download, an upload, or a local copy, move or
 * delete. A transfer over the network has a watchdog (TimedAction 20) that adds a second to
 * idleTime each second; moving data sets it back to 0, and after the timeout the transfer is
 * closed.
 */
public final class FileTransfer {

    /** The file being moved (the progress header shows its last segment). */
    public String filePath;
    /** The data connection is opened by the server (active mode, PORT). */
    public boolean active;
    /**
     * It is set after construction; close(false) needs it to be set.
     */
    public FileTask task;
    /** 1 while waiting for the data connection or its first bytes, 2 while data moves, -1 cut after the timeout. */
    public int state;
    /** Time without data in ms; -1 when the watchdog is to stop. */
    public long idleTime = -1;
    /** The pending run of the watchdog. */
    TimedAction watchdog;
    /** The streams and connection of the running transfer, closed by close(). */
    private Object in, out, data;

    /** The job's task is set once the transfer is App.activeTransfer: its progress page shows the file path. */
    public FileTransfer(String filePath, boolean active) {
        this.filePath = filePath;
        this.active = active;
        state = 1;
    }

    /** Starts the watchdog on the streams and data connection of one file. */
    public final void watch(Object in, Object out, Object data) {
        this.in = in;
        this.out = out;
        this.data = data;
        // Any earlier watchdog is cancelled first. Because stopWatch() leaves idleTime at -1, it
        // is reset to 0 only afterwards.
        stopWatch();
        idleTime = 0;
        watchdog = TimedAction.check(20);
    }

    /** Data moved: the idle time starts again. */
    public final void moved() {
        state = 2;
        // An idleTime of -1 is kept, so data moving late does not restart a stopped watchdog.
        if (idleTime != -1) {
            idleTime = 0;
        }
    }

    private void stopWatch() {
        idleTime = -1;
        if (watchdog != null) {
            watchdog.cancel();
        }
    }

    /** The watchdog stopped (TimedAction 20): it is forgotten. */
    public final void watchdogStopped() {
        idleTime = -1;
        watchdog = null;
    }

    /**
     * Closes the streams and the data connection: done for a transfer that ended, false when it
     * is cut (timeout); the job then sees itself cancelled and reports nothing more.
     */
    public final void close(boolean done) {
        if (done) {
            stopWatch();
        } else {
            // On a cut the watchdog is left as it is, and state -1 marks the transfer as timed
            // out.
            state = -1;
            task.cancelled = true;
        }
        // Closing the streams ends any read or write still blocked on them.
        App.close(in);
        App.close(out);
        App.close(data);
    }
}
