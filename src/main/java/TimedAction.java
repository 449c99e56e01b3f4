/*
 * Runs one of many deferred or repeating jobs for the browser screen, chosen by the action code
 * given when it is built. Callers set the fields a given action reads, such as target, textBox,
 * loadView, startTime or tickStart, before scheduling it on the screen's timer. Some actions
 * cancel themselves when their condition ends. Actions 14 and 20 to 22 instead schedule a fresh
 * one-shot task each second through check. For 20 to 22 that new task is stored in the owner's
 * watchdog or ticker field, and any older task that finds it is no longer the stored one stops.
 */
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

public final class TimedAction extends TimerTask {

    private BrowserScreen canvas;
    public PagedTextBox textBox;
    public MediaCanvas imageViewer;
    public BrowserView loadView;
    public long tickStart;
    public Page page;
    /**
     * action selects the branch in run and can be changed by run itself; index carries a list
     * position to the task that runs later.
     */
    public int action, index;
    public Vector items;
    public long startTime;
    public PagedTextBox target;
    public String label;
    public boolean confirmed;

    public TimedAction(int action) {
        this(App.browserScreen, action);
    }

    private TimedAction(BrowserScreen canvas, int timerType) {
        this.canvas = canvas;
        this.action = timerType;
        // A repeat-while-loading task remembers the page that was current when it was built, so
        // later runs check that page, not whichever page is shown then.
        if (action == 16 && canvas.view != null && canvas.view.currentPage != null) {
            page = canvas.view.currentPage;
        }
        if (timerType == 26) {
            // The queue-passing action gets an empty vector here for callers to fill before it
            // runs.
            items = new Vector(4);
        }
    }

    public final void run() {
        switch (action) {
            case 0: // Event handling
                // While a page is loading the screen handles its next queued step; otherwise it
                // does its idle work.
                if (canvas.view.isPageLoading()) {
                    canvas.processNext();
                } else {
                    canvas.handleIdle();
                }
                break;
            case 1: // View update
                canvas.updateView();
                break;
            case 2: // Event timing
                long currentTime;
                int hold = 0;
                currentTime = System.currentTimeMillis();

                // Only the live gesture is driven; if another screen took over, the gesture is
                // dropped.
                if (canvas.gestureActive) {
                    if (canvas.display.getCurrent() != canvas) {
                        canvas.gestureActive = false;
                    } else {
                        // Wait while a recent refresh is still pending
                        hold = (canvas.pendingRefresh && canvas.lastRefreshTime >= currentTime - (canvas.slowMode ? 500 : App.refreshDelay)) ? 2 : 0;
                        // A run is skipped while a refresh is pending and the last one was under
                        // 500 ms ago in slow mode, or App.refreshDelay otherwise. If not, the
                        // pending event is handled once the pointer is up and over
                        // App.slowRefreshDelay ms (slow mode) or 50 ms have passed since the last
                        // pointer event. The time since touch start goes with it: not slow,
                        // pointer up 80 ms ago, so the event is handled.
                        if (hold != 2) {
                            canvas.pendingRefresh = false;
                            if (!(canvas.pointerDown) && currentTime - canvas.lastPointerTime > (canvas.slowMode ? App.slowRefreshDelay : 50)) {
                                canvas.wasSlowMode = canvas.slowMode;
                                canvas.handleEvent(canvas.pendingEvent,
                                    (int) (currentTime - canvas.touchStartTime));
                            }
                            canvas.lastRefreshTime = currentTime;
                        }
                    }
                } else {
                    // Timeout
                    if (canvas.lastRefreshTime < currentTime - 20000) {
                        // After 20 seconds without a refresh and no gesture, slow mode is reset
                        // and this task is dropped and cancelled.
                        canvas.slowMode = canvas.wasSlowMode = false;
                        canvas.pendingTask = null;
                        cancel();
                    }
                }
                break;
            case 3: // Status update
                canvas.checkAutoReload();
                if (canvas.isBusy() || canvas.needsReload) {
                    canvas.processNext();
                }
                break;
            case 4: // Show the main screen and hand over to action 5
                App.show(canvas);
                // The follow-up task runs 50 ms after the screen is shown and takes the same text
                // box, so the view gets its state only once the screen is back.
                action = 5;
                TimedAction next;
                (next = new TimedAction(5)).target = target;
                canvas.timer.schedule(next, 50);
                break;
            case 5: // Pass the text box state to the view
                canvas.view.controlEdited(target.state);
                break;
            case 6: // Show the static page
                canvas.showPage(App.staticPage);
                break;
            case 7: // Platform request
                try {
                    // A confirmed request saves state and shuts the MIDlet down, as MIDP asks when
                    // platformRequest returns true. A SecurityException shows text 39; any other
                    // failure shows its own message.
                    if (canvas.owner.platformRequest(canvas.view.currentPage.getUrl())
                    || canvas.view.currentPage.getUrl().indexOf("") != -1
                    || canvas.view.currentPage.getUrl().indexOf(".jar") != -1) {
                        if (confirmed) {
                            Browser midlet = canvas.owner;
                            App.saveState(true, false);
                            midlet.destroyApp(true);
                            midlet.notifyDestroyed();
                        }
                    }
                } catch (SecurityException se) {
                    canvas.showError(App.text(39));
                } catch (Throwable t) {
                    canvas.showError(t.toString());
                }
                break;
            case 9: // Start resource loading
                if (canvas == null) {
                    return;
                }
                // An empty page is set as the view's pending page and loaded from App.proxyUrl if
                // one is set. outcome stays 0 when there is no proxy or the load throws, is 2 when
                // the page ends in state 3, and is otherwise 1. The connection is closed and the
                // loading flag cleared in every case.
                Page resourcePage =
                    new Page(canvas, canvas.view,
                             null, null, null, false);
                if (canvas.view != null) {
                    canvas.view.pendingPage = resourcePage;
                }
                int outcome = 0;
                if (App.proxyUrl != null) {
                    App.loadingPage = true;
                    try {
                        resourcePage.loadPage("", false, true, App.proxyUrl);
                        outcome = resourcePage.state == 3 ? 2 : 1;
                    } catch (Throwable t) {
                    } finally {
                        App.loadingPage = false;
                        resourcePage.closeConnection();
                    }
                }
                if (outcome == 2) {
                    break;
                }
                // Outcome 1 shows text 101 and outcome 0 shows text 102 with the proxy URL plus
                // the page's error description; both first put the page in state 8.
                if (outcome == 1) {
                    resourcePage.setState(8);
                    canvas.showMessage(null,
                                    App.text(101),
                                    null, 0);
                    break;
                }
                resourcePage.setState(8);
                canvas.showMessage(null,
                                new StringBuffer()
                                .append(App.format(102,
                                                         App.proxyUrl))
                                .append(resourcePage.describeError("")).toString(),
                                null, 0);
                break;
            case 11: // Abort after the timeout
                // startTime identifies the load this task guards. If lastTick has moved on, or was
                // already marked -1, the task just cancels. Before App.timeoutMs has passed since
                // lastTick it leaves without cancelling, so a repeating schedule checks again.
                if (loadView.lastTick != -1
                        && loadView.lastTick == startTime) {
                    if (System.currentTimeMillis()
                            < loadView.lastTick + App.timeoutMs) {
                        break;
                    }
                    // To indicate timed-out
                    loadView.lastTick = -1;
                    if (loadView != null) {
                        loadView.abort(true);
                    }
                    cancel();
                } else {
                    cancel();
                }
                break;
            case 12: // Delayed page load
                canvas.loadingShown = true;
                canvas.setLoading(true, canvas.view);
                break;
            case 13: // Delayed repaint
                // Clears the menu, click and image flags and forces a full repaint. The delayed
                // click below schedules this 2500 ms later.
                canvas.menuOpen = canvas.clickPending = canvas.showingImage = false;
                canvas.view.needsRepaint = true;
                canvas.repaint();
                break;
            case 14: // Page transition
                // When the menu screen is not shown, it is refilled and shown and the task stops.
                // While it is shown, another check runs a second later.
                if (canvas.display.getCurrent() != canvas.menuRef) {
                    cancel();
                    canvas.menuRef.populate();
                    App.show(canvas.menuRef);
                } else {
                    check(action);
                }
                break;
            case 15: // Canvas activity check
                // skipCheck forces one report that the canvas is away and is then cleared.
                // Otherwise the report follows whether the current screen is a Canvas.
                if (App.skipCheck
                || !(canvas.display.getCurrent() instanceof Canvas)) {
                    App.skipCheck = false;
                    App.setCanvasAway(true);
                } else {
                    App.setCanvasAway(false);
                }
                break;
            case 16: // Repeat while the page task runs
                // Each run asks the pending load to cancel until the remembered page is gone or
                // finished, or no pending page is running; then the task cancels.
                if (page == null || page.view.pendingPage == null
                || ! page.view.pendingPage.running
                || page.isFinished()) {
                    cancel();
                } else {
                    page.view.pendingPage.cancelLoad();
                }
                break;
            case 17: // Progress update
                int found;
                // tickStart -1 stops the task; runs while the progress state is not 2 do nothing.
                if (tickStart == -1) {
                    cancel();
                    break;
                }
                if (canvas.view.progressState != 2) {
                    break;
                }
                found = 0;
                BrowserView taskView = null;
                // An unfinished transfer task is used before an unfinished session task.
                if (App.activeTransfer != null && App.activeTransfer.task != null
                        && ! App.activeTransfer.task.finished && tickStart != -1) {
                    if (App.activeTransfer.state == 1) {
                        App.activeTransfer.task.percent = 100;
                        // In state or phase 1 the task gets percent 100 and elapsed as the share
                        // of the timeout used. With timeoutMs 30000 and 6000 ms since tickStart,
                        // 6000 / 300 gives 20.
                        App.activeTransfer.task.elapsed = (System.
                            currentTimeMillis() - tickStart) / (App.timeoutMs / 100);
                    }
                    taskView = App.activeTransfer.task.view;
                    found = 1;
                } else if (App.activeSession != null && App.activeSession.task != null
                        && ! App.activeSession.task.finished && tickStart != -1) {
                    if (App.activeSession.phase == 1) {
                        App.activeSession.task.percent = 100;
                        App.activeSession.task.elapsed = (System.
                            currentTimeMillis() - tickStart) / (App.timeoutMs / 100);
                    }
                    taskView = App.activeSession.task.view;
                    found = 1;
                }
                // The screen is refreshed only when the task belongs to the view now shown,
                // followed by a 30 ms pause.
                if (found != 0 && taskView != null && taskView == canvas.view) {
                    canvas.refreshView();
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException ie) {
                    }
                }
                break;
            case 18: // Show the text length in the title
                try {
                    if (textBox != null && canvas.display.getCurrent() == textBox
                            || canvas.display.getCurrent() instanceof Alert) {
                        // The title becomes length/maxSize and the label, such as "12/500 Note".
                        // The task stops once the box is no longer shown, and errors while setting
                        // it are ignored.
                        textBox.setTitle(new StringBuffer().append(String.valueOf(textBox.size()))
                            .append('/').append(String.valueOf(textBox.
                                                        maxSize)).append(
                                                            ' ').append(label).
                                                                toString());
                    } else {
                        cancel();
                    }
                } catch (Exception re) {
                }
                break;
            case 19: // Re-show the current screen
                // Setting the current screen again makes the display show it anew.
                canvas.display.setCurrent(canvas.display.getCurrent());
                break;
            case 20: // Transfer timeout check
                // A task that is no longer the transfer's recorded watchdog, or whose transfer is
                // gone or marked -1, cancels. If it is still the recorded one it first tells the
                // transfer the watchdog stopped.
                if (App.activeTransfer == null || App.activeTransfer.
                        idleTime == -1 || App.activeTransfer.watchdog != this) {
                    if (App.activeTransfer != null && App.activeTransfer.watchdog == this) {
                        App.activeTransfer.watchdogStopped();
                    }
                    cancel();
                } else {
                    // Each run adds 1000 to idleTime. Below startTime + timeoutMs the next
                    // one-second check is recorded as the watchdog. Otherwise idleTime is marked
                    // -1, the transfer is closed, and text 269 is shown.
                    App.activeTransfer.idleTime += 1000;
                    if (App.activeTransfer.idleTime < startTime
                            + App.timeoutMs) {
                        App.activeTransfer.watchdog = check(action);
                        break;
                    }
                    App.activeTransfer.idleTime = -1;
                    try {
                        if (App.activeTransfer != null) {
                            App.activeTransfer.close(false);
                        }
                    } catch (Exception te) {
                    }
                    App.browserScreen.showError(App.text(269));
                    cancel();
                }
                break;
            case 21: // Session tick
                // A task no longer the session's recorded ticker, or whose session is gone or
                // inactive, cancels; if it is still the recorded one it resets the tick count.
                if (App.activeSession == null || !App.activeSession.isActive() || App.activeSession.ticker != this) {
                    if (App.activeSession != null && App.activeSession.ticker == this) {
                        App.activeSession.tick = 0;
                    }
                    cancel();
                } else {
                    // The next ticker is recorded before counting, so the chain goes on. sendNoop
                    // is called whenever the new count is at least maxTicks.
                    App.activeSession.ticker = check(action);
                    if (++App.activeSession.tick >= App.activeSession.maxTicks) {
                        App.activeSession.sendNoop();
                    }
                }
                break;
            case 22: // Session timeout check
                // Works like the transfer watchdog above, using the session's waitedMs and
                // watchdog fields.
                if (App.activeSession == null || App.activeSession.
                        waitedMs == -1 || App.activeSession.watchdog != this) {
                    if (App.activeSession != null && App.activeSession.watchdog == this) {
                        App.activeSession.watchdogStopped();
                    }
                    cancel();
                    break;
                } else {
                    App.activeSession.waitedMs += 1000;
                    if (App.activeSession.waitedMs < startTime + App.timeoutMs) {
                        App.activeSession.watchdog = check(action);
                        break;
                    }
                    // On timeout the session is marked stopped, its task aborted and the session
                    // released; kind 21 also calls finishNow. Errors in these steps are ignored,
                    // and text 269 is then shown.
                    App.activeSession.waitedMs = -1;
                    try {
                        if (App.activeSession != null) {
                            App.activeSession.stopped = true;
                            App.activeSession.task.abort();
                            App.activeSession.release();
                            if ( App.activeSession.kind == 21) {
                                App.activeSession.finishNow();
                            }
                        }
                    } catch (Exception te) {
                    }
                    canvas.showError(App.text(269));
                    cancel();
                }
                break;
            case 23: // Store state
                // Nothing is saved when the current page's anchor is the one already saved, or
                // when another screen is shown.
                if (canvas.view.currentPage.anchor != null
                        && canvas.view.currentPage.anchor == App.savedAnchor) {
                    break;
                }
                if (canvas.display != null
                        && canvas.display.getCurrent() != canvas) {
                    break;
                }
                App.saveState(false, false);
                break;
            case 25: // Deferred tap action
                // With an image viewer set, the task only resets its tap count and forgets the
                // viewer. On the page for id 53265 it returns without cancelling.
                if (imageViewer != null) {
                    imageViewer.tapCount = 0;
                    imageViewer = null;
                } else if (canvas.view.currentPage.getUrl().
                        equals(App.pageUrl(53265))) {
                    return;
                } else {
                    // Otherwise the press counts as a long one already consumed, and a static page
                    // is shown. Id 61446's page opens 295. Otherwise, unless an image is focused
                    // or the view is remote, a selected item whose byte is 76 opens 288 and any
                    // other opens 289. In those two cases byte 76 opens 294.
                    canvas.longPress = canvas.pressConsumed = true;
                    if (canvas.view.currentPage.getUrl().equals(App.pageUrl(61446))) {
                        canvas.showPage(295);
                    } else if (!canvas.imageFocused() && !canvas.isRemote()) {
                        if (canvas.view.currentPage.byteAt(canvas.view.selected) == 76) {
                            canvas.showPage(288);
                        } else {
                            canvas.showPage(289);
                        }
                    } else if (canvas.view.currentPage.byteAt(canvas.view.selected) == 76) {
                        canvas.
                                showPage(294);
                    }
                }
                cancel();
                break;
            case 24: // Delayed click
                // Runs only when no click timer exists and the selected item's byte is 76. It
                // schedules the delayed repaint 2500 ms on with the selected index, marks a click
                // pending and clears the pending link.
                if (canvas.clickTimer == null 
                && canvas.view.currentPage.byteAt(canvas.view.selected) == 76) {
                    canvas.clickTimer = new TimedAction(13);
                    canvas.clickTimer.index = canvas.view.selected;
                    canvas.clickPending = true;
                    canvas.timer.schedule(canvas.clickTimer, 2500);
                    canvas.pendingLink = null;
                    canvas.view.needsRepaint = true;
                    canvas.repaint();
                }
                cancel();
                break;
            case 26: // Pass the queued items to the app
                // Each queued element is handed to App.close in order.
                for (int i = 0; i < items.size(); ++i) {
                    App.close(items.elementAt(i));
                }
                break;
            case 27: // Show the pending dialog
                App.show(App.pendingDialog);
                break;
        }
    }

    /**
     * A check (14, 20-22) that runs once, in a second; each run schedules the next: the
     * emulator's timer cannot cancel a repeating task after its first run.
     */
    static TimedAction check(int action) {
        // Cases 20 to 22 store the returned task in their owner's field, which is what their
        // identity checks compare against.
        TimedAction next = new TimedAction(action);
        next.canvas.timer.schedule(next, 1000);
        return next;
    }
}
