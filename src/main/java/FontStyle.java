/*
 * Bundles a font looked up from family, style and size with an RGB color and an alignment value.
 */
import javax.microedition.lcdui.Font;

public final class FontStyle {

    public Font font = null;
    public int color = 0, alignment = 0;
    
    public FontStyle() {}

    public FontStyle(int family, int style, int size, int rgb,
                     int align) {
        font = Font.getFont(family, style, size);
        color = rgb;
        alignment = align;
    }
}
