/*
 * Stand-in for the device's media player: the JSR-135 Player, with its VolumeControl, that
 * Manager.createPlayer(InputStream, type) returns. Wave plays WAV through javax.sound.sampled and
 * Midi plays MIDI through javax.sound.midi. Video stands in for a video player: it runs for the
 * length an MP4/3GP header gives (else until it is stopped) and shows a plain picture area
 * (VideoControl). Where the machine has no sound output (no audio line, no synthesizer) a sound
 * plays silently in real time, so position, end of media and the events still come.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.SysexMessage;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;

abstract class DevicePlayer implements Player, VolumeControl {
    private final String type;
    /** The whole media file, read when the player is made. */
    final byte[] data;
    private int state = UNREALIZED;
    private final Vector listeners = new Vector();
    private final Vector events = new Vector();
    private Thread dispatcher;
    /** The media length in microseconds; TIME_UNKNOWN when the file does not tell it. */
    long duration = TIME_UNKNOWN;
    private int loopCount = 1, loopsLeft = 1;
    int level = 100;
    boolean muted;
    /** The clock: the media time at clockStart, and the wall time it runs from (-1: stopped). */
    private long position, clockStart = -1;
    /** Counts starts and stops; a playback thread ends when it changes. */
    int generation;

    DevicePlayer(InputStream in, String type) throws IOException {
        this.type = type;
        data = readAll(in);
        org.microemu.MIDletBridge.addMediaPlayer(this);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) != -1;) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    /** Reads the format and the length of the media (realize). */
    abstract void parse() throws Exception;

    /** Starts (on) or stops the playback at the media time; the clock here, a sound device in Wave and Midi. */
    void play(boolean on) {
        generation++;
        if (!on) {
            position = time();
            clockStart = -1;
            return;
        }
        clockStart = System.currentTimeMillis();
        final int gen = generation;
        daemon(new Runnable() {
            public void run() {
                while (tick(gen)) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
    }

    private synchronized boolean tick(int gen) {
        return gen == generation && (duration == TIME_UNKNOWN || time() < duration || ended(gen));
    }

    /** The media time in microseconds. */
    synchronized long time() {
        long t = position + (clockStart < 0 ? 0 : (System.currentTimeMillis() - clockStart) * 1000);
        return duration == TIME_UNKNOWN ? t : Math.min(t, duration);
    }

    /** Moves the media time to t microseconds. */
    synchronized void seek(long t) {
        position = t;
        if (clockStart >= 0) {
            clockStart = System.currentTimeMillis();
        }
    }

    /** The playback of gen reached the end: END_OF_MEDIA, then the next loop (true) or a stop. */
    final synchronized boolean ended(int gen) {
        if (gen != generation || state != STARTED) {
            return false;
        }
        post(PlayerListener.END_OF_MEDIA, new Long(time()));
        if (loopCount == -1 || --loopsLeft > 0) {
            seek(0);
            return true;
        }
        loopsLeft = loopCount;
        play(false);
        state = PREFETCHED;
        return false;
    }

    static Thread daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Events go to the listeners in order, on a thread of their own (JSR-135). */
    private synchronized void post(String event, Object value) {
        events.addElement(new Object[] {event, value});
        if (dispatcher == null) {
            dispatcher = daemon(new Runnable() {
                public void run() {
                    deliver();
                }
            });
        }
        notifyAll();
    }

    private void deliver() {
        for (Object[] e = null; e == null || !PlayerListener.CLOSED.equals(e[0]);) {
            PlayerListener[] to;
            synchronized (this) {
                while (events.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException x) {
                        return;
                    }
                }
                e = (Object[]) events.elementAt(0);
                events.removeElementAt(0);
                to = new PlayerListener[listeners.size()];
                listeners.copyInto(to);
            }
            for (int i = 0; i < to.length; i++) {
                try {
                    to[i].playerUpdate(this, (String) e[0], e[1]);
                } catch (RuntimeException x) {
                    x.printStackTrace();
                }
            }
        }
    }

    private void check(boolean realized) {
        if (state == CLOSED || realized && state == UNREALIZED) {
            throw new IllegalStateException(state == CLOSED ? "closed" : "unrealized");
        }
    }

    public synchronized void realize() throws MediaException {
        check(false);
        if (state == UNREALIZED) {
            try {
                parse();
            } catch (Exception e) {
                throw new MediaException(e.toString());
            }
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() throws MediaException {
        prefetch();
        if (state == PREFETCHED) {
            if (duration != TIME_UNKNOWN && time() >= duration) {
                seek(0);
            }
            state = STARTED;
            play(true);
            post(PlayerListener.STARTED, new Long(time()));
        }
    }

    public synchronized void stop() throws MediaException {
        check(false);
        if (state == STARTED) {
            play(false);
            state = PREFETCHED;
            post(PlayerListener.STOPPED, new Long(time()));
        }
    }

    public synchronized void deallocate() {
        check(false);
        if (state == STARTED) {
            play(false);
            post(PlayerListener.STOPPED, new Long(time()));
        }
        if (state >= PREFETCHED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        if (state != CLOSED) {
            deallocate();
            state = CLOSED;
            org.microemu.MIDletBridge.removeMediaPlayer(this);
            post(PlayerListener.CLOSED, null);
        }
    }

    public synchronized long setMediaTime(long now) throws MediaException {
        check(true);
        seek(Math.max(0, duration == TIME_UNKNOWN ? now : Math.min(now, duration)));
        return time();
    }

    public synchronized long getMediaTime() {
        check(false);
        return state == UNREALIZED ? TIME_UNKNOWN : time();
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized long getDuration() {
        check(false);
        return duration;
    }

    public synchronized String getContentType() {
        check(true);
        return type;
    }

    /** count times through the media, -1 for ever. */
    public synchronized void setLoopCount(int count) {
        check(false);
        if (state == STARTED) {
            throw new IllegalStateException("started");
        }
        if (count == 0) {
            throw new IllegalArgumentException();
        }
        loopCount = loopsLeft = count;
    }

    public synchronized void addPlayerListener(PlayerListener l) {
        check(false);
        if (l != null && !listeners.contains(l)) {
            listeners.addElement(l);
        }
    }

    public synchronized void removePlayerListener(PlayerListener l) {
        check(false);
        listeners.removeElement(l);
    }

    /** The player is its own VolumeControl, and a video player its own VideoControl. */
    public synchronized Control[] getControls() {
        check(true);
        return new Control[] {this};
    }

    public synchronized Control getControl(String name) {
        check(true);
        if (name == null) {
            throw new IllegalArgumentException();
        }
        // Only the part after the last dot is compared, so a name with any package, such as
        // "x.VolumeControl", also gives this player. JSR-135 takes the bare name or the fully
        // qualified name in javax.microedition.media.control.
        name = name.substring(name.lastIndexOf('.') + 1);
        return "VolumeControl".equals(name) || "VideoControl".equals(name) && this instanceof VideoControl ? this : null;
    }

    /** Level 0 to 100; a change is told to the listeners as VOLUME_CHANGED. */
    public synchronized int setLevel(int l) {
        l = Math.max(0, Math.min(100, l));
        if (l != level) {
            level = l;
            post(PlayerListener.VOLUME_CHANGED, this);
        }
        gain();
        return level;
    }

    public synchronized int getLevel() {
        return level;
    }

    public synchronized void setMute(boolean mute) {
        if (mute != muted) {
            muted = mute;
            post(PlayerListener.VOLUME_CHANGED, this);
        }
        gain();
    }

    public synchronized boolean isMuted() {
        return muted;
    }

    /** Applies level and muted to the sound device, where there is one. */
    void gain() {
    }

    /** WAV (and other sampled sound Java SE reads) through an audio line. */
    static final class Wave extends DevicePlayer {
        private AudioFormat format;
        private byte[] pcm;
        private SourceDataLine line;
        /** The bytes of pcm handed to the line. */
        private int pos;

        Wave(InputStream in, String type) throws IOException {
            super(in, type);
        }

        void parse() throws Exception {
            AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data));
            AudioFormat f = in.getFormat();
            if (!AudioFormat.Encoding.PCM_SIGNED.equals(f.getEncoding()) && !AudioFormat.Encoding.PCM_UNSIGNED.equals(f.getEncoding())) {
                f = new AudioFormat(f.getSampleRate(), 16, f.getChannels(), true, false);
                in = AudioSystem.getAudioInputStream(f, in);
            }
            format = f;
            pcm = readAll(in);
            duration = toTime(pcm.length);
        }

        private long toTime(long bytes) {
            return (long) (bytes / format.getFrameSize() * 1e6 / format.getFrameRate());
        }

        private int toBytes(long t) {
            return (int) Math.min(pcm.length, (long) (t * format.getFrameRate() / 1e6) * format.getFrameSize());
        }

        /** Takes an audio line when there is one; without one the clock plays the sound silently. */
        public synchronized void prefetch() throws MediaException {
            boolean open = getState() < PREFETCHED;
            super.prefetch();
            if (open) {
                long t = time();
                try {
                    line = AudioSystem.getSourceDataLine(format);
                    line.open(format);
                    pos = toBytes(t);
                    gain();
                } catch (Exception e) {
                    line = null;
                }
            }
        }

        void play(boolean on) {
            if (line == null) {
                super.play(on);
                return;
            }
            generation++;
            if (!on) {
                line.stop();
                return;
            }
            line.start();
            final int gen = generation;
            final SourceDataLine out = line;
            daemon(new Runnable() {
                public void run() {
                    write(gen, out);
                }
            });
        }

        /**
         * Hands pcm to the line, at most 50 ms and what fits at a time so that no write blocks
         * (pos and the line's fill then always agree), until the end or a stop.
         */
        private void write(int gen, SourceDataLine out) {
            int frame = format.getFrameSize();
            int step = frame * Math.max(1, (int) format.getFrameRate() / 20);
            while (true) {
                int n;
                boolean end;
                synchronized (this) {
                    if (gen != generation) {
                        return;
                    }
                    int room = out.available();
                    n = Math.min(Math.min(step, pcm.length - pos), room - room % frame);
                    if (n > 0) {
                        pos += out.write(pcm, pos, n);
                    }
                    end = pos >= pcm.length;
                }
                if (end) {
                    out.drain();
                    if (!ended(gen)) {
                        return;
                    }
                } else if (n <= 0) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }

        /** What the line has played: what it got less what it still holds. */
        synchronized long time() {
            if (line == null) {
                return super.time();
            }
            return toTime(Math.max(0, pos - (line.getBufferSize() - line.available())));
        }

        synchronized void seek(long t) {
            if (line == null) {
                super.seek(t);
                return;
            }
            line.flush();
            pos = toBytes(t);
        }

        public synchronized void deallocate() {
            super.deallocate();
            if (line != null) {
                long t = time();
                line.close();
                line = null;
                super.seek(t);
            }
        }

        /** Level 100 is full gain, each halving about 6 dB less; muted or 0 is the lowest gain. */
        void gain() {
            if (line != null && line.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                FloatControl c = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
                float db = muted || level == 0 ? c.getMinimum() : (float) (20 * Math.log10(level / 100.0));
                c.setValue(Math.max(c.getMinimum(), Math.min(c.getMaximum(), db)));
            }
        }
    }

    /** MIDI through the sequencer and the synthesizer of Java SE. */
    static final class Midi extends DevicePlayer {
        private Sequence sequence;
        private Sequencer sequencer;
        private Synthesizer synth;

        Midi(InputStream in, String type) throws IOException {
            super(in, type);
        }

        void parse() throws Exception {
            sequence = MidiSystem.getSequence(new ByteArrayInputStream(data));
            duration = sequence.getMicrosecondLength();
        }

        /** Takes a sequencer (else the clock) and a synthesizer (else the sequence runs silently). */
        public synchronized void prefetch() throws MediaException {
            boolean open = getState() < PREFETCHED;
            super.prefetch();
            if (!open) {
                return;
            }
            long t = time();
            try {
                sequencer = MidiSystem.getSequencer(false);
                sequencer.open();
                sequencer.setSequence(sequence);
                sequencer.setMicrosecondPosition(t);
                sequencer.addMetaEventListener(new MetaEventListener() {
                    public void meta(MetaMessage m) {
                        // 47: end of track
                        if (m.getType() == 47 && ended(generation)) {
                            sequencer.start();
                        }
                    }
                });
            } catch (Exception e) {
                if (sequencer != null) {
                    sequencer.close();
                }
                sequencer = null;
                return;
            }
            try {
                synth = MidiSystem.getSynthesizer();
                synth.open();
                sequencer.getTransmitter().setReceiver(synth.getReceiver());
                gain();
            } catch (Exception e) {
                if (synth != null) {
                    synth.close();
                }
                synth = null;
            }
        }

        void play(boolean on) {
            if (sequencer == null) {
                super.play(on);
            } else if (on) {
                sequencer.start();
            } else {
                sequencer.stop();
            }
        }

        synchronized long time() {
            return sequencer == null ? super.time() : Math.min(sequencer.getMicrosecondPosition(), duration);
        }

        synchronized void seek(long t) {
            if (sequencer == null) {
                super.seek(t);
            } else {
                sequencer.setMicrosecondPosition(t);
            }
        }

        public synchronized void deallocate() {
            super.deallocate();
            if (sequencer != null) {
                long t = time();
                sequencer.close();
                sequencer = null;
                if (synth != null) {
                    synth.close();
                    synth = null;
                }
                super.seek(t);
            }
        }

        /** The General MIDI master volume (a system exclusive message), 0 to 16383. */
        void gain() {
            if (synth == null) {
                return;
            }
            int v = muted ? 0 : level * 16383 / 100;
            try {
                byte[] msg = {(byte) 0xF0, 0x7F, 0x7F, 0x04, 0x01, (byte) (v & 0x7F), (byte) (v >> 7), (byte) 0xF7};
                synth.getReceiver().send(new SysexMessage(msg, msg.length), -1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Stands in for a video player: the clock runs and a plain picture area takes the video's place. */
    static final class Video extends DevicePlayer implements VideoControl {
        /** The picture area of a phone video (QCIF). */
        private static final int WIDTH = 176, HEIGHT = 144;
        private Object display;

        /**
         * This player never makes a sound. Level and mute only change the stored values and post
         * VOLUME_CHANGED, where a real video player applies them to the video's sound track.
         */
        Video(InputStream in, String type) throws IOException {
            super(in, type);
        }

        /** MP4 and 3GP files give the length in the 'mvhd' box: time scale and duration. */
        void parse() {
            for (int i = 4; i + 4 < data.length; i++) {
                if (data[i] == 'm' && data[i + 1] == 'v' && data[i + 2] == 'h' && data[i + 3] == 'd') {
                    boolean wide = data[i + 4] == 1;
                    int at = i + (wide ? 24 : 16);
                    if (at + (wide ? 12 : 8) <= data.length) {
                        long scale = number(at, 4);
                        long length = number(at + 4, wide ? 8 : 4);
                        duration = scale > 0 ? length * 1000000 / scale : TIME_UNKNOWN;
                    }
                    return;
                }
            }
        }

        private long number(int at, int bytes) {
            long n = 0;
            for (int k = 0; k < bytes; k++) {
                n = n << 8 | data[at + k] & 0xFF;
            }
            return n;
        }

        public synchronized Object initDisplayMode(int mode, Object arg) {
            if (display != null) {
                throw new IllegalStateException("display mode already set");
            }
            if (mode == USE_GUI_PRIMITIVE && (arg == null || "javax.microedition.lcdui.Item".equals(arg))) {
                int[] pixels = new int[WIDTH * HEIGHT];
                for (int i = 0; i < pixels.length; i++) {
                    pixels[i] = 0xFF202020;
                }
                // The Item holds a fixed 176x144 dark image that never changes, where a real
                // player shows the video frames in it.
                display = new ImageItem(null, Image.createRGBImage(pixels, WIDTH, HEIGHT, false), Item.LAYOUT_CENTER, getContentType());
                return display;
            }
            // The Canvas is only kept and nothing is ever drawn on it, where a real player renders
            // the video onto it.
            if (mode == USE_DIRECT_VIDEO && arg instanceof Canvas) {
                display = arg;
                return null;
            }
            throw new IllegalArgumentException("display mode " + mode);
        }
    }
}
