import javax.microedition.lcdui.Font;

public final class FontStyle {

    public Font font = null;
    public int padX = 0, padY = 0;
    
    public FontStyle() {}

    public FontStyle(int family, int style, int size, int offsetX,
                     int offsetY) {
        font = Font.getFont(family, style, size);
        padX = offsetX;
        padY = offsetY;
    }
}
