/*
 * Holds frame size, per-frame offsets and frame images; the App argument is ignored.
 */
import javax.microedition.lcdui.Image;

public final class AnimationData {
    public int frameWidth;
    public int frameHeight;
    public int[] frameOffsets;
    public Image[] frames;

    private AnimationData() {
    }

    public AnimationData(App app) {
        this();
    }
}
