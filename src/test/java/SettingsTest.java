/*
 * Opens the settings pages, changes their controls directly and submits them with key -6. It then
 * checks that the App fields changed and, after a restart, that the pages show the saved values.
 * toggle() flips a checkbox and returns its old value, which is why the checks compare against its
 * negation. The password test clears and saves the password fields in a finally block, so later
 * starts do not ask for one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import org.junit.Test;
import org.microemu.device.DeviceFactory;

/** The settings pages: they show the values, their submit changes and keeps them. */
public class SettingsTest {

    /** Ticks or clears the page's checkbox and gives what it was. */
    private static boolean toggle(Page p, String name) {
        GameState box = BrowseTest.control(p, 'c', name);
        box.checked = !box.checked;
        // The box was just flipped, so its negation is the value before the call.
        return !box.checked;
    }

    @Test
    public void aChangedSettingIsKeptAfterRestart() throws Exception {
        BuiltinPagesTest.show(115);
        BuiltinPagesTest.show(BrowserScreen.MENU_PAGE);
        // Each follow goes through a menu link and waits for the page it opens.
        BuiltinPagesTest.follow(App.pageUrl(272), App.pageUrl(272));
        Page display = BuiltinPagesTest.follow(App.pageUrl(290), App.pageUrl(290));
        boolean links = toggle(display, "H");
        BuiltinPagesTest.softKey(-6, App.homeUrl); // saved, back to the page under the menus
        assertEquals(!links, App.highlightLinks);
        Page storage = BuiltinPagesTest.show(29518);
        boolean log = toggle(storage, "R"), separate = toggle(storage, "S");
        BuiltinPagesTest.softKey(-6, App.homeUrl);
        Emulator.press(Canvas.KEY_STAR);
        Emulator.press(Canvas.KEY_STAR); // full screen off
        BuiltinPagesTest.restart();
        Emulator.waitForPage(App.homeUrl, 10000); // the licence is not asked again
        assertFalse(DeviceFactory.getDevice().getDeviceDisplay().isFullScreenMode());
        // This pair turns full screen on again after the check.
        Emulator.press(Canvas.KEY_STAR);
        Emulator.press(Canvas.KEY_STAR);
        // Each setting is read back from its page's checkbox as reloaded after the restart.
        assertEquals(!links, BrowseTest.control(BuiltinPagesTest.show(290), 'c', "H").checked);
        storage = BuiltinPagesTest.show(29518);
        assertEquals(!log, BrowseTest.control(storage, 'c', "R").checked);
        assertEquals(!separate, App.separateStorage);
        assertEquals(!separate, BrowseTest.control(storage, 'c', "S").checked);
    }

    @Test
    public void theValueFieldTwoTicksNoBox() throws Exception {
        // Both fields are set first, so the outcome does not depend on earlier tests.
        App.extraOptionTwo = false;
        App.extraValueTwo = 100;
        final Page advanced = BuiltinPagesTest.show(29508);
        BrowseTest.control(advanced, 'x', "2").value = "70";
        Emulator.press(-6);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                BrowserView v = App.browserScreen.view;
                return App.extraValueTwo == 70 && !v.isPageLoading() && v.currentPage != advanced; // applied, form left
            }
        }, 5000);
        // Changing the value alone leaves the option unticked.
        assertFalse(App.extraOptionTwo);
    }

    @Test
    public void aNewPasswordIsAskedForAtTheNextStart() throws Exception {
        Page display = BuiltinPagesTest.show(290);
        // The password field 'p' named "3" gets the new password, and checkbox "1" is flipped.
        BrowseTest.control(display, 'p', "3").value = "secret";
        toggle(display, "1");
        Emulator.press(-6);
        Emulator.shown(Alert.class, 5000); // "Password changed" closes, and the program goes on
        Emulator.shown(BrowserScreen.class, 10000);
        try {
            BuiltinPagesTest.restart();
            // After the restart a TextBox asks for the password before any page is shown.
            TextBox box = (TextBox) Emulator.shown(TextBox.class, 5000);
            Command ok = new Command("OK", Command.OK, 1);
            box.setString("wrong");
            // The OK command goes to the screen's commandAction, just as the TextBox would send
            // it.
            App.browserScreen.commandAction(ok, box);
            Emulator.shown(Alert.class, 5000);
            assertNull(App.browserScreen.view.currentPage); // refused: no start page
            box.setString("secret");
            App.browserScreen.commandAction(ok, box);
            Emulator.waitForPage(App.homeUrl, 10000);
        } finally {
            // The fields are reset and saved, so later restarts do not stop at the password box.
            App.password = "";
            App.askPassword = false;
            App.saveSettings();
        }
    }

    @Test
    public void theConnectionPageSavesItsAddressFromItsMenu() throws Exception {
        Page connection = BuiltinPagesTest.show(17458);
        BrowseTest.control(connection, 'x', "U").value = "127.0.0.1:9";
        BuiltinPagesTest.softKey(-6, BuiltinPagesTest.MENU); // its left key is "Options"
        BuiltinPagesTest.follow(App.pageUrl(298), App.pageUrl(17458)); // "Save": sent, and back to the page
        BuiltinPagesTest.restart();
        assertEquals("http://127.0.0.1:9", BrowseTest.control(BuiltinPagesTest.show(17458), 'x', "U").value);
    }
}
