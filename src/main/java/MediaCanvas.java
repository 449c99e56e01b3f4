/*
 * A canvas with three uses, chosen by the constructor: viewing an image from App.file with panning
 * and fit-to-screen, playing an audio or video file through an MMAPI Player on a background
 * thread, and editing a 24-bit colour one hex digit at a time for an OptionsScreen. The flags
 * imageMode, mediaMode, videoMode and colorEditMode decide which branch paint, keyPressed and the
 * pointer handlers take. Playback runs in run(), which polls the player every 250 ms and repaints
 * the status panel. playerUpdate and stopPlayer tear the player down at end of media or on exit.
 * Volume is static, so its level carries over from one instance to the next.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public final class MediaCanvas extends Canvas implements PlayerListener, Runnable, CommandListener {
    /**
     * Cached canvas size; updateSize refreshes it, and the colour editor re-reads the height on
     * every paint.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Centre of the image in canvas coordinates, drawn with HCENTER|VCENTER anchors; panX and panY
     * clamp it so no blank margin opens once the image is larger than the view.
     */
    private int imageX;
    private int imageY;
    /**
     * Pan step per key press, one sixth of the view on each axis, so a 240-pixel-wide view pans 40
     * pixels.
     */
    private int stepX;
    private int stepY;
    public Image image;
    /**
     * Image size and its halves, refreshed by updateImageSize after loading or scaling; the pan
     * clamps use the halves to find the image edges.
     */
    private int imageWidth;
    private int halfImageWidth;
    private int imageHeight;
    private int halfImageHeight;
    private boolean fullScreenPending = false;
    /**
     * Stays false until the first image-mode paint runs updateSize, so the first layout is done in
     * paint rather than in the constructor.
     */
    private boolean layoutDone = false;
    private boolean colorEditMode = false;
    private boolean imageMode = false;
    private boolean mediaMode = false;
    private boolean videoMode = false;
    /**
     * Set when playback starts so the next audio paint redraws the background; paint clears it
     * after one draw.
     */
    private boolean dirty = false;
    private Command backCommand;
    /**
     * Drag state: while pointerHeld is set, pointerDragged pans by the difference between the last
     * stored position and the new one.
     */
    private boolean pointerHeld = false;
    private int lastPointerX;
    private int lastPointerY;
    /**
     * Counts taps: pointerPressed schedules a timer on the first tap and fits the image and resets
     * the count on the second.
     */
    public byte tapCount = (byte)0;
    private final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    /**
     * Width of one hex digit cell in the colour editor, widened by 2 pixels when App.fontMode is
     * 2.
     */
    private final int charWidth = font.charWidth('0') + (App.fontMode == 2 ? 2 : 0);
    /**
     * Colour the editor opened with; it is overwritten by currentColor when OK is chosen.
     */
    private int initialColor;
    private final Command cancelCommand = new Command(App.text(1), Command.BACK, 1);
    private final Command okCommand = new Command(App.text(0), Command.OK, 1);
    /**
     * Colour being edited, shown in the lower swatch and as six hex digits.
     */
    private int currentColor;
    /**
     * Index 0 to 5 of the hex digit being edited, with 0 the most significant; keyPressed wraps it
     * at both ends.
     */
    private int selectedDigit;
    private OptionsScreen listener;
    private String sourceUrl;
    private String fileName;
    /**
     * Shared by all instances; the keys step it by 20 between 0 and 100, and playerUpdate copies
     * in the player's level when that changes.
     */
    private static int volume = 20;
    private boolean muted = false;
    private Player player;
    private VolumeControl volumeControl;
    /**
     * True while a playback session is shown; cleared by stopPlayer, by run's finally block, by
     * initVideo's form path and by the first video paint.
     */
    private boolean playing;
    /**
     * Set just before the player starts so the audio panel can show the elapsed time.
     */
    private long startTime;

    /**
     * Only when App.softKeyMode is 2 is an on-screen "x" command added; commandAction routes it to
     * keyPressed(-6), the same path as the exit key.
     */
    private void initCommands() {
        if(App.softKeyMode == 2) {
            this.addCommand(this.backCommand = new Command("x", Command.SCREEN, 1));
            this.setCommandListener(this);
        }

    }

    /**
     * Image-viewer constructor: tries several ways of decoding App.file into an Image, each
     * guarded so that a failure falls through to the next.
     */
    public MediaCanvas() {
        App.resetView();
        InputStream input = null;

        byte[] imageData;
        try {
            // First attempt decodes straight from the file stream; the stream is closed afterwards
            // whether or not decoding worked.
            input = App.file.openInputStream();
            this.image = Image.createImage(input);
        } catch (Throwable throwable) {
        }

        App.close(input);
        imageData = null;
        if(this.image == null) {
            try {
                // In compatibility mode this step is skipped by throwing straight into the empty
                // catch, which leaves imageData null.
                if(App.compatMode) {
                    throw new Exception();
                }

                // Second attempt reads the whole file into memory and decodes the bytes with the
                // platform decoder.
                imageData = App.file.readBytes();
                this.image = Image.createImage(imageData, 0, imageData.length);
            } catch (Throwable throwable) {
            }
        }

        if(this.image == null) {
            try {
                // Third attempt hands the same bytes to App.createImage; if imageData is still
                // null, reading its length throws and the catch moves on to the URL attempt.
                this.image = App.createImage(imageData, 0, imageData.length);
            } catch (Throwable throwable) {
            }
        }

        if(this.image == null) {
            try {
                this.image = Image.createImage(new StringBuffer().append("file:///").append(App.file.getPath()).toString());
            } catch (Throwable throwable) {
            }
        }

        // Does nothing if every attempt failed; paint then sends the user back to the browser
        // screen.
        this.updateImageSize();
        // fullScreenPending: full-screen mode is still to be set; paint switches it on later and
        // clears the flag.
        if(!(this.fullScreenPending = App.delayFullScreen) && App.softKeyMode != 2) {
            this.setFullScreenMode(true);
        }

        this.imageMode = true;
        this.mediaMode = false;
        this.initCommands();
    }

    public final void paint(Graphics g) {
        // Deferred full-screen switch; the flag is cleared only at the end of paint, which then
        // recomputes the size and asks for another repaint.
        if(this.fullScreenPending && (this.imageMode || this.mediaMode || this.videoMode || this.colorEditMode) && App.softKeyMode != 2) {
            this.setFullScreenMode(true);
        }

        // The whole body sits in a catch-all, so a failure while drawing leaves the frame
        // unfinished instead of ending the event thread.
        try {
            if(this.imageMode) {
                // Centres the image in the view on the first paint.
                if(!this.layoutDone) {
                    this.updateSize();
                    this.layoutDone = true;
                }

                if(this.image != null) {
                    g.setColor(16777215);
                    g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
                    g.drawImage(this.image, this.imageX, this.imageY, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    // No image could be decoded, so the viewer goes back to the browser screen.
                    App.show(App.browserScreen);
                }
            } else {
                int y;
                int swatchHeight;
                String label;
                if(this.mediaMode && !this.videoMode) {
                    if(this.playing) {
                        // The background is drawn only on the first paint after playback starts;
                        // dirty is also passed to drawPanel and then cleared.
                        if(this.dirty) {
                            App.drawBackground(g);
                        }

                        // The panel starts a quarter of the way down and is five rows plus one
                        // pixel tall; on a 320-pixel view its top is at y = 80.
                        y = this.viewHeight >> 2;
                        short rowHeight = App.fontHeight(BrowserScreen.font, false);
                        App.browserScreen.drawPanel(g, 5, y, this.viewWidth - 10, rowHeight * 5 + 1, true, this.dirty);
                        this.dirty = false;
                        g.setColor(App.colors[7]);
                        // Title strip in colour 7; y then moves past its top pixel and one more
                        // row down for the file name.
                        g.fillRect(6, y++, this.viewWidth - 12, rowHeight);
                        g.setColor(App.colors[47]);
                        App.drawText(g, BrowserScreen.headingFont, App.fitText(BrowserScreen.headingFont, this.fileName, this.viewWidth - 14, true, true), this.viewWidth >> 1, y += rowHeight, Graphics.TOP | Graphics.HCENTER, App.colors[6], false);
                        // Baseline for the volume bars, four rows below the name row.
                        int barBase = y + (rowHeight << 2);

                        // volume bars, one per 20 volume steps
                        for(int bar = 1; bar <= 5; ++bar) {
                            // Bar n is filled when volume / 20 reaches n and sound is not muted,
                            // so volume 60 fills bars 1 to 3; bar n is 4n pixels tall, so the bars
                            // rise like steps.
                            if(!this.muted && volume / 20 >= bar) {
                                App.fillGradient(g, 11, barBase - (bar << 2) + 1, 10, bar << 2, App.colors[38], App.colors[39]);
                            }

                            g.setColor(App.colors[26]);
                            g.drawRect(10, barBase - (bar << 2), 10, bar << 2);
                        }

                        g.setColor(App.colors[47]);
                        int timeY = y + rowHeight;
                        // The elapsed time is shown only while the player is STARTED; otherwise a
                        // placeholder is drawn.
                        if(this.player != null && this.player.getState() == Player.STARTED) {
                            label = App.formatDuration(System.currentTimeMillis() - this.startTime);
                        } else {
                            label = "--.--.--";
                        }

                        App.drawText(g, BrowserScreen.font, label, this.viewWidth >> 1, timeY + rowHeight, Graphics.TOP | Graphics.HCENTER, App.colors[5], false);
                    } else {
                        // The playback session has ended, so the view is reset and the browser is
                        // shown.
                        App.resetView();
                        App.show(App.browserScreen);
                    }
                } else if(this.videoMode) {
                    if(this.playing) {
                        // For video the screen is cleared to white once, then playing is dropped
                        // so later paints draw nothing over the video.
                        if(this.dirty) {
                            g.setColor(16777215);
                            g.fillRect(0, 0, this.viewWidth, this.viewHeight);
                        }

                        this.playing = false;
                    }
                } else if(this.colorEditMode) {
                    // The height is re-read and split into thirds: the original colour on top, the
                    // edited colour below it, and the hex digits at the bottom.
                    swatchHeight = (this.viewHeight = this.getHeight()) / 3;
                    // Here y holds the left x of the digit row, which centres 6 * charWidth in the
                    // width.
                    y = this.viewWidth - 6 * this.charWidth >> 1;
                    int textY = this.viewHeight - this.font.getHeight() - 7;
                    g.setColor(16777215);
                    g.fillRect(0, 0, this.viewWidth, this.viewHeight);
                    g.setColor(this.initialColor);
                    g.fillRect(2, 2, this.viewWidth - 4, swatchHeight);
                    g.setColor(0);
                    g.drawRect(0, 0, this.viewWidth - 1, swatchHeight + 3);
                    // The label uses the bitwise complement of the colour so that it contrasts
                    // with the swatch.
                    g.setColor(~this.initialColor);
                    label = formatHex(this.initialColor);
                    int i = this.font.stringWidth(label);
                    // The x expression comes to about half the width, so the label is centred over
                    // the swatch.
                    g.drawString(label, (this.viewWidth - i >> 1) + (i >> 1), (swatchHeight >> 1) - 2, Graphics.TOP | Graphics.HCENTER);
                    g.setColor(this.currentColor);
                    g.fillRect(2, swatchHeight + 7, this.viewWidth - 4, swatchHeight);
                    g.setColor(0);
                    g.drawRect(0, swatchHeight + 5, this.viewWidth - 1, swatchHeight + 3);
                    label = formatHex(this.currentColor);

                    for(i = 0; i < label.length(); ++i) {
                        // Digits 0-1 are drawn red, 2-3 green and 4-5 blue, matching the channel
                        // each pair encodes.
                        int color = i >= 2?(i >= 4?255:65280):16711680;
                        g.setColor(color);
                        g.drawSubstring(label, i, 1, y + i * this.charWidth, textY + 4, Graphics.TOP | Graphics.LEFT);
                        // The selected digit gets a bar above and below it in its own colour.
                        if(i == this.selectedDigit) {
                            g.setColor(color);
                            g.fillRect(y + i * this.charWidth, textY + 1, this.charWidth - 3, 2);
                            g.fillRect(y + i * this.charWidth, textY + this.font.getHeight(), this.charWidth - 3, 2);
                        }
                    }
                }
            }

            // Finishes a deferred full-screen switch: the canvas size has changed, so the layout
            // is redone and a repaint is requested at the new size.
            if(this.fullScreenPending) {
                this.fullScreenPending = false;
                this.updateSize();
                this.repaint();
            }
        } catch (Throwable throwable) {
        }

    }

    /**
     * Recomputes the view size and pan steps and re-centres the image, which drops any pan offset.
     */
    private void updateSize() {
        this.viewWidth = this.getWidth();
        this.viewHeight = this.getHeight();
        this.stepX = this.viewWidth / 6;
        this.stepY = this.viewHeight / 6;
        this.imageX = this.viewWidth >> 1;
        this.imageY = this.viewHeight >> 1;
    }

    private void updateImageSize() {
        if(this.image != null) {
            this.imageWidth = this.image.getWidth();
            this.halfImageWidth = this.imageWidth >> 1;
            this.imageHeight = this.image.getHeight();
            this.halfImageHeight = this.imageHeight >> 1;
        }

    }

    /**
     * Moves the image centre by delta and then clamps it: moving right, the left edge may not pass
     * 0; moving left, the right edge may not come inside the view. Example: view 240, image 400
     * (half 200), imageX 120 + 40 = 160 puts the left edge at -40, which is allowed; adding
     * another 100 would put it at 60, so imageX becomes 200.
     */
    private void panX(int delta) {
        this.imageX += delta;
        if(delta > 0) {
            if(this.imageX - this.halfImageWidth > 0) {
                this.imageX = this.halfImageWidth;
            }
        } else if(this.imageX + this.halfImageWidth < this.viewWidth) {
            this.imageX = this.viewWidth - this.halfImageWidth;
        }

    }

    /**
     * Same clamp as panX, on the vertical axis.
     */
    private void panY(int delta) {
        this.imageY += delta;
        if(delta > 0) {
            if(this.imageY - this.halfImageHeight > 0) {
                this.imageY = this.halfImageHeight;
            }
        } else if(this.imageY + this.halfImageHeight < this.viewHeight) {
            this.imageY = this.viewHeight - this.halfImageHeight;
        }

    }

    /**
     * Image-viewer key handling: an arrow pans only when the image is larger than the view on that
     * axis, and otherwise returns without a repaint.
     */
    private void handleAction(int key) {
        int action = App.browserScreen.getKeyAction(key);
        switch(action) {
        // Codes -6 and -7, which taps in the soft-key strip and the back command also send, drop
        // the image and go back to the browser.
        case -7:
        case -6:
            this.image = null;
            App.show(App.browserScreen);
            break;
        // UP gives a positive delta, so the image moves down and more of its top comes into view;
        // each arrow moves the image against its own direction.
        case UP:
            if(this.viewHeight < this.imageHeight) {
                this.panY(this.stepY);
                break;
            }

            return;
        case LEFT:
            if(this.viewWidth < this.imageWidth) {
                this.panX(this.stepX);
                break;
            }

            return;
        case RIGHT:
            if(this.viewWidth < this.imageWidth) {
                this.panX(-this.stepX);
                break;
            }

            return;
        case DOWN:
            if(this.viewHeight < this.imageHeight) {
                this.panY(-this.stepY);
                break;
            }

            return;
        // FIRE re-centres the image.
        case FIRE:
            this.imageX = this.viewWidth >> 1;
            this.imageY = this.viewHeight >> 1;
            break;
        default:
            // 42: fit the image to the screen
            if(action == KEY_STAR) {
                this.updateSize();

                try {
                    // Portrait images are scaled to the canvas height; others to the height that
                    // makes their width fit, so 800x600 on a 240-wide canvas targets 600 * 240 /
                    // 800 = 180.
                    if(this.image.getHeight() > this.image.getWidth()) {
                        this.image = App.scaleImage(this.image, 0, this.getHeight());
                    } else {
                        int height = this.image.getHeight() * this.getWidth() / this.image.getWidth();
                        this.image = App.scaleImage(this.image, 0, height);
                    }

                    this.updateImageSize();
                    break;
                } catch (Throwable throwable) {
                    // If scaling throws, the current image is kept and garbage collection is
                    // requested.
                    System.gc();
                    break;
                }
            }

            // Any other key closes the viewer.
            this.image = null;
            App.show(App.browserScreen);
        }

        this.repaint();
    }

    /**
     * Dispatches by mode and marks lastKeyTime as -1; in image mode handleAction translates the
     * raw key again itself.
     */
    public final void keyPressed(int key) {
        App.onKeyInput();
        int action = App.browserScreen.getKeyAction(key);
        App.browserScreen.lastKeyTime = -1L;
        if(this.imageMode) {
            this.handleAction(key);
        } else if(this.mediaMode || this.videoMode) {
            if(this.player == null) {
                return;
            }

            // The volume keys act only while the player is STARTED and has a volume control: UP
            // and DOWN unmute and step by 20 within 0 to 100, and FIRE toggles mute.
            if(this.player.getState() == Player.STARTED && this.volumeControl != null) {
                if(action == UP) {
                    this.volumeControl.setMute(this.muted = false);
                    if(volume <= 80 && !this.muted) {
                        volume += 20;
                        this.volumeControl.setLevel(volume);
                    }
                } else if(action == DOWN) {
                    this.volumeControl.setMute(this.muted = false);
                    if(volume >= 20 && !this.muted) {
                        volume -= 20;
                        this.volumeControl.setLevel(volume);
                    }
                } else if(action == FIRE) {
                    this.muted = !this.muted;
                    this.volumeControl.setMute(this.muted);
                }

                this.repaint();
            }

            // Exit: for audio, App.browserScreen.returnToBrowser handles the return and playing is
            // cleared; for video the player is stopped here before the browser is shown.
            if(action == -6 || action == -7) {
                if(!this.videoMode) {
                    App.browserScreen.returnToBrowser();
                    this.playing = false;
                    App.resetView();
                    return;
                }

                this.stopPlayer();
                App.show(App.browserScreen);
            }
        } else if(this.colorEditMode) {
            if(action != LEFT && action != RIGHT) {
                if(action == UP || action == DOWN) {
                    // Each hex digit is a nibble: digit 0 is bits 20-23, so offset 0x100000 and
                    // mask 0xF00000. Adding inside the mask wraps the digit from F to 0 without
                    // carrying into its neighbour.
                    int offset = 1048576 >> (this.selectedDigit << 2);
                    int mask = 15728640 >> (this.selectedDigit << 2);
                    // Example: colour 0x12F456 with digit 2 selected gives offset 0x1000 and mask
                    // 0xF000; UP adds 0x1000 to get 0x130456, whose masked part is 0, so the
                    // result is 0x120456.
                    this.currentColor = this.currentColor & ~mask | this.currentColor + (action == UP?offset:-offset) & mask;
                }
            } else {
                // LEFT and RIGHT move the selected digit; adding 6 before the modulo keeps the
                // result from going negative, so LEFT at digit 0 selects 5.
                this.selectedDigit = (this.selectedDigit + (action == LEFT?-1:1) + 6) % 6;
            }

            this.repaint();
        }

    }

    public final void keyRepeated(int key) {
    }

    public final void keyReleased(int key) {
        App.browserScreen.lastKeyTime = -1L;
        // In compatibility mode on a touch canvas, releasing key 112 or 113 acts as the exit key.
        if(App.compatMode && this.hasPointerEvents() && (key == 112 || key == 113)) {
            this.keyPressed(-6);
        }

    }

    public final void pointerPressed(int x, int y) {
        // A tap in the bottom soft-key strip in image or media mode acts as the exit key; the rest
        // of the tap handling is for the image viewer only.
        if((this.imageMode || this.mediaMode) && y > this.getHeight() - App.browserScreen.softKeyHeight) {
            this.keyPressed(-6);
        }

        if(!this.imageMode) {
            return;
        }

        // The drag anchor is set only by the first press, until the pointer is released.
        if(!this.pointerHeld) {
            this.lastPointerX = x;
            this.lastPointerY = y;
            this.pointerHeld = true;
        }

        // The first tap schedules a one-second timer that refers back to this canvas; a second tap
        // fits the image as KEY_STAR does, resets the count and cancels the timer.
        if(this.tapCount++ == 0) {
            App.browserScreen.tapTimer = new TimedAction(25);
            App.browserScreen.tapTimer.imageViewer = this;
            App.browserScreen.timer.schedule(App.browserScreen.tapTimer, 1000L);
        } else if(this.tapCount == 2) {
            this.handleAction(KEY_STAR);
            this.tapCount = (byte)0;
            App.browserScreen.cancelTapTimer();
        }

    }

    public final void pointerReleased(int x, int y) {
        this.pointerHeld = false;
    }

    /**
     * Pans by the movement since the last event, on each axis where the image exceeds the view, so
     * the image follows the pointer.
     */
    public final void pointerDragged(int x, int y) {
        if(this.pointerHeld) {
            if(this.lastPointerX > x && this.viewWidth < this.imageWidth) {
                this.panX(-(this.lastPointerX - x));
            } else if(x > this.lastPointerX && this.viewWidth < this.imageWidth) {
                this.panX(x - this.lastPointerX);
            }

            if(this.lastPointerY > y && this.viewHeight < this.imageHeight) {
                this.panY(-(this.lastPointerY - y));
            } else if(y > this.lastPointerY && this.viewHeight < this.imageHeight) {
                this.panY(y - this.lastPointerY);
            }

            this.lastPointerX = x;
            this.lastPointerY = y;
            this.repaint();
        }

    }

    /**
     * Colour-editor constructor: OK and Cancel commands are attached, and both the original and
     * the working colour start at color.
     */
    public MediaCanvas(OptionsScreen listener, int color, String title) {
        this.setFullScreenMode(false);
        this.addCommand(this.okCommand);
        this.addCommand(this.cancelCommand);
        this.setCommandListener(this);
        this.initialColor = color;
        this.currentColor = color;
        this.updateSize();
        this.colorEditMode = true;
        this.listener = listener;
        this.setTitle(title);
    }

    /**
     * In video mode, and for the softKeyMode 2 command, the exit key is sent; otherwise Cancel
     * calls showColors with nothing saved, and OK stores the edited colour with the listener
     * first.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if(!this.videoMode && command != this.backCommand) {
            if(command == this.cancelCommand) {
                this.listener.showColors();
            } else if(command == this.okCommand) {
                this.initialColor = this.currentColor;
                this.listener.setSelectedColor(this.initialColor);
                this.listener.showColors();
            }

        } else {
            this.keyPressed(-6);
        }
    }

    /**
     * Pads to six upper-case hex digits by prefixing five zeros and keeping the last six, so 0xFF
     * gives "0000FF"; larger or negative values keep only their low six digits, so -1 gives
     * "FFFFFF".
     */
    static String formatHex(int value) {
        String text = new StringBuffer().append("00000").append(Integer.toHexString(value).toUpperCase()).toString();
        return text.substring(text.length() - 6);
    }

    /**
     * Playback constructor: a path shorter than 4 characters is ignored and leaves the canvas in
     * no mode. Otherwise the name after the last slash decides video or audio through
     * App.isVideoFile, and this Runnable is passed to App.startThread.
     */
    public MediaCanvas(boolean fullScreen, String filePath) {
        if(filePath != null && filePath.length() >= 4) {
            this.fullScreenPending = fullScreen;
            if(!fullScreen && App.softKeyMode != 2) {
                this.setFullScreenMode(true);
            }

            this.updateSize();
            this.sourceUrl = filePath;
            this.fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
            this.imageMode = false;
            this.mediaMode = true;
            this.videoMode = App.isVideoFile(this.fileName);
            this.player = null;
            // Set before the thread starts, so early paints show the audio panel instead of
            // treating the session as over.
            this.playing = true;
            this.initCommands();
            App.startThread(this);
        }
    }

    /**
     * Shows video either directly on this canvas or, when App.videoInForm is set, as a centred
     * item in a new Form with a back command; the form path clears playing and dirty so that run
     * does not show this canvas.
     */
    private void initVideo() {
        if(this.videoMode) {
            VideoControl videoControl = (VideoControl)this.player.getControl("VideoControl");
            if(videoControl != null) {
                if(!App.videoInForm) {
                    videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
                } else {
                    Form form = new Form(this.fileName);
                    Item item = (Item)videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
                    item.setLayout(Item.LAYOUT_CENTER);
                    form.append(item);
                    form.addCommand(new Command(App.text(4), Command.BACK, 2));
                    form.setCommandListener(this);
                    App.show(form);
                    this.playing = false;
                    this.dirty = false;
                }
            }
        }

    }

    /**
     * Playback thread: creates a player from the URL and, if that fails, picks a content type from
     * the file extension and retries with a stream from App.file. It then realizes, sets up video
     * and volume, prefetches and starts the player, and polls until the player leaves STARTED.
     */
    public final void run() {
        String createError = "";
        InputStream input = null;

        try {
            try {
                try {
                    this.stopPlayer();
                    this.player = Manager.createPlayer(this.sourceUrl);
                } catch (Exception exception) {
                    // createError is kept so that a later failure reports both errors joined by
                    // ">>".
                    createError = exception.toString();
                    String type;
                    String lowerName = App.lowerCase(this.fileName);
                    // Maps the extension to a content type; an unknown extension reports the first
                    // error and gives up.
                    if(!lowerName.endsWith(".wav") && !lowerName.endsWith(".wave")) {
                        if(lowerName.endsWith(".mp3")) {
                            type = "audio/mpeg";
                        } else if(!lowerName.endsWith(".mid") && !lowerName.endsWith(".midi") && !lowerName.endsWith(".kar")) {
                            if(lowerName.endsWith(".amr")) {
                                type = "audio/amr";
                            } else if(lowerName.endsWith(".mmf")) {
                                type = "audio/mmf";
                            } else if(lowerName.endsWith(".imy")) {
                                type = "audio/imy";
                            } else if(lowerName.endsWith(".bas")) {
                                type = "audio/bas";
                            } else if(lowerName.endsWith(".m4a")) {
                                type = "audio/x-m4a";
                            } else if(lowerName.endsWith(".aac")) {
                                type = "audio/x-aac";
                            } else if(lowerName.endsWith(".3gp")) {
                                type = "video/3gpp";
                            } else {
                                if(!lowerName.endsWith(".mpg") && !lowerName.endsWith(".mp4")) {
                                    App.browserScreen.showError(createError);
                                    return;
                                }

                                type = "video/mpeg";
                            }
                        } else {
                            type = "audio/midi";
                        }
                    } else {
                        type = "audio/x-wav";
                    }

                    this.stopPlayer();
                    App.file.setPath(this.sourceUrl.substring(8));
                    input = App.file.openInputStream();
                    this.player = Manager.createPlayer(input, type);
                }

                this.player.addPlayerListener(this);
                // The player must be realized before initVideo and initVolume ask it for controls;
                // prefetch follows.
                this.player.realize();
                this.playing = true;
                this.dirty = true;
                this.initVideo();
                this.initVolume();
                this.player.prefetch();
                this.startTime = System.currentTimeMillis();
                // The canvas is shown only if initVideo did not switch to a Form.
                if(this.playing) {
                    App.show(this);
                    this.repaint();
                }

                this.player.start();

                // poll until playback stops
                while(true) {
                    // The audio panel is repainted four times a second to update the clock; video
                    // is not repainted.
                    if(this.playing && !this.videoMode) {
                        this.repaint();
                    }

                    // The loop ends when stopPlayer has cleared the player or its state has left
                    // STARTED.
                    if(this.player == null || this.player.getState() != Player.STARTED) {
                        break;
                    }

                    try {
                        Thread.sleep(250L);
                    } catch (Exception exception) {
                    }
                }
            } catch (Throwable throwable) {
                this.stopPlayer();
                App.browserScreen.showError(new StringBuffer().append(createError).append(">>").append(throwable.toString()).toString());
            }
        } finally {
            // Runs even after the early return for an unknown extension: it clears playing, closes
            // any stream and calls App.playbackFinished.
            this.playing = false;
            App.close(input);
            App.playbackFinished();
        }

    }

    /**
     * Applies the shared volume level to the new player if it offers a volume control.
     */
    private void initVolume() {
        this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
        if(this.volumeControl != null) {
            this.volumeControl.setLevel(volume);
        }
    }

    /**
     * Steps the player down its states: a STARTED player is stopped, a PREFETCHED one deallocated,
     * and a REALIZED or UNREALIZED one closed; each check re-reads the state after the call before
     * it. The reference is dropped and playing cleared even if a call throws.
     */
    public final void stopPlayer() {
        try {
            if(this.player != null) {
                if(this.player.getState() == Player.STARTED) {
                    this.player.stop();
                }

                if(this.player.getState() == Player.PREFETCHED) {
                    this.player.deallocate();
                }

                if(this.player.getState() == Player.REALIZED || this.player.getState() == Player.UNREALIZED) {
                    this.player.close();
                }
            }
        } catch (MediaException mediaException) {
        }

        this.player = null;
        this.playing = false;
    }

    /**
     * Copies volume changes into the static level so the bars and the next player match;
     * END_OF_MEDIA stops the player, which ends run's polling loop.
     */
    public final void playerUpdate(Player source, String event, Object data) {
        if(event.equals(PlayerListener.VOLUME_CHANGED) && this.volumeControl != null && source != null) {
            volume = this.volumeControl.getLevel();
        }

        if(event.equals(PlayerListener.END_OF_MEDIA)) {
            this.stopPlayer();
        }

    }
}
