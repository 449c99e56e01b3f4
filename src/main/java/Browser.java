/*
 * Entry point for the MIDlet's lifecycle: the first startApp builds the shared browser screen, and
 * later starts bring it back. State kept in static App fields outlives pause and resume, and
 * destroyApp releases the screen before App.shutdown.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Browser extends MIDlet {

  public Display display;

  public boolean paused = false;

  public Browser() {}

  public void startApp() {
    display = Display.getDisplay(this);

    // On any start, an existing screen is repainted and shown again when a redraw was flagged or
    // an Alert is covering it.
    if (App.browserScreen != null
        && (App.needsRedraw || display.getCurrent() instanceof Alert)) {
      App.browserScreen.display = display;
      App.needsRedraw = false;
      App.browserScreen.repaint();
      display.setCurrent(App.browserScreen);
    }

    // A resume after pauseApp only clears the flag, so the setup below runs at most once, guarded
    // by firstStart.
    if (paused) {
      paused = false;
      return;
    }
    
    if (!App.firstStart) {
      return;
    }
    App.firstStart = false;

    App.resetState();
    App.loadSettings();
    App.attach(this);
    App.loadResources();
    App.initMedia();

    App.browserScreen = new BrowserScreen(this);
    App.prepareDisplay();
    App.needsRedraw = false;

    // A start page that was set but failed to load shows error 1 instead of queuing the screen to
    // run on the UI thread.
    if (BrowserScreen.startPageSet && BrowserScreen.startPageFailed) App.showError(1);
    else display.callSerially(App.browserScreen);
  }

  public void destroyApp(boolean unconditional) {
    if (App.browserScreen != null) {
      App.browserScreen.shutdown();
      App.browserScreen.owner = null;
      App.browserScreen.cache = null;
      App.browserScreen = null;
    }

    App.shutdown();
  }

  public void pauseApp() {
    paused = true;
  }
}
