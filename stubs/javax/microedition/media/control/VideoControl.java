/*
 * Stand-in for the device's JSR-135 VideoControl, which MicroEmulator lacks: the control of the
 * video players DevicePlayer.Video makes (Manager.createPlayer). Only what MediaCanvas calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VideoControl extends Control {
    /** The video is shown by an Item the caller puts in a Form. */
    int USE_GUI_PRIMITIVE = 0;
    /** The video is drawn on the Canvas the caller passes. */
    int USE_DIRECT_VIDEO = 1;

    /**
     * USE_GUI_PRIMITIVE with null (or "javax.microedition.lcdui.Item") returns the Item that shows
     * the video; USE_DIRECT_VIDEO with a Canvas returns null.
     */
    Object initDisplayMode(int mode, Object arg);
}
