/*
 * Stand-in for the device's media player: JSR-135 Manager. MicroEmulator's Manager returns null
 * from createPlayer(String) and has no player with a volume control for WAV, so this class takes
 * its place. javax.microedition.* classes are always loaded by the class loader MicroEmulator was
 * started from, so this class wins only when the program's classes (target/classes) come before
 * the MicroEmulator jar on the class path.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public final class Manager {
    /** What the players of DevicePlayer play: WAV and MIDI for real, video as a stand-in. */
    private static final String[] TYPES = {"audio/x-wav", "audio/midi", "video/3gpp", "video/mpeg"};

    private Manager() {
    }

    /** The content types of createPlayer(InputStream, type); no protocol (locator) is served. */
    public static String[] getSupportedContentTypes(String protocol) {
        return protocol == null ? TYPES.clone() : new String[0];
    }

    /** This device opens no locator; the caller reads the file and uses createPlayer(InputStream, type). */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) {
            throw new IllegalArgumentException();
        }
        throw new MediaException("no player for the locator " + locator);
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException();
        }
        // A null type gives MediaException here, whereas JSR-135 tries to detect the type from the
        // stream.
        if (TYPES[0].equals(type)) {
            return new DevicePlayer.Wave(stream, type);
        }
        if (TYPES[1].equals(type)) {
            return new DevicePlayer.Midi(stream, type);
        }
        if (TYPES[2].equals(type) || TYPES[3].equals(type)) {
            return new DevicePlayer.Video(stream, type);
        }
        throw new MediaException("unsupported content type " + type);
    }
}
