import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * The colour scheme (page 17235, "Color scheme..." on the display settings page): the theme
 * colours of App.colors, each with a swatch, its number and its value. Choosing one opens the
 * colour editor of MediaCanvas; the colour it gives is kept in App.colors, saved with the settings
 * and used by the pages laid out and drawn from then on.
 */
public final class OptionsScreen extends List implements CommandListener {
    /**
     * Back resets the browser view before showing it, so pages laid out with the old colours are
     * not shown again.
     */
    private final Command backCommand = new Command(App.text(4), Command.BACK, 1);
    /** The entry the colour editor was opened for. */
    private int selected;

    public OptionsScreen() {
        super(App.text(122), List.IMPLICIT);
        for (int i = 0; i < App.colors.length; i++) {
            append(label(i), swatch(App.colors[i]));
        }
        addCommand(backCommand);
        setCommandListener(this);
    }

    private static String label(int index) {
        // The label is the entry's index and its colour in hex, so it must be rebuilt whenever the
        // colour changes, as showColors does.
        return new StringBuffer().append(index).append(": #").append(MediaCanvas.formatHex(App.colors[index])).toString();
    }

    /** A 16 x 12 swatch of the colour in a black frame (immutable, as List items need). */
    private static Image swatch(int color) {
        int[] pixels = new int[16 * 12];
        for (int i = 0; i < pixels.length; i++) {
            // Pixels run row by row, 16 to a row: for example, i = 17 gives x = 1 and y = 1.
            int x = i % 16, y = i / 16;
            // The outermost ring of pixels is opaque black, and the inside takes the colour with
            // full alpha added.
            pixels[i] = x == 0 || y == 0 || x == 15 || y == 11 ? 0xFF000000 : 0xFF000000 | color;
        }
        // With processAlpha false every pixel is taken as opaque.
        return Image.createRGBImage(pixels, 16, 12, false);
    }

    /** Shows the list again (the colour editor's OK and Cancel), with the entry's colour as it is now. */
    public final void showColors() {
        set(selected, label(selected), swatch(App.colors[selected]));
        setSelectedIndex(selected, true);
        App.show(this);
    }

    /** The colour the editor gave for the entry: kept, saved, and the pages laid out again. */
    public final void setSelectedColor(int color) {
        // Only the 24 RGB bits are kept, so the label's hex and the swatch's added alpha work on a
        // plain RGB value.
        App.colors[selected] = color & 0xFFFFFF;
        App.saveSettings();
        App.applyTheme();
    }

    public final void commandAction(Command command, Displayable displayable) {
        // getSelectedIndex is -1 when App.colors is empty and the list has no entries.
        if (command == SELECT_COMMAND && getSelectedIndex() >= 0) {
            selected = getSelectedIndex();
            App.show(new MediaCanvas(this, App.colors[selected], getString(selected)));
        } else if (command == backCommand) {
            App.resetView();
            App.show(App.browserScreen);
        }
    }
}
