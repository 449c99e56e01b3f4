/*
 * Wraps a source stream so that readers see a window of its bytes: every read, skip and available
 * call is clamped to the count still remaining. The count drops only by what the source actually
 * delivers or skips, so short reads leave the rest of the window open.
 */
import java.io.IOException;
import java.io.InputStream;

/**
 * Gives at most the first limit bytes of its source; a negative limit gives none.
 */
public final class WindowedInputStream extends InputStream {
    private final InputStream in;
    private int remaining;

    public WindowedInputStream(InputStream in, int limit) {
        this.in = in;
        remaining = limit > 0 ? limit : 0;
    }

    public int read() throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        int c = in.read();
        if (c >= 0) {
            remaining--;
        }
        return c;
    }

    /**
     * A zero-length request returns 0 before the window is checked, even when the window is used
     * up.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        if (len <= 0) {
            return 0;
        }
        if (remaining <= 0) {
            return -1;
        }
        // A request is cut to the window, e.g. len 64 with 10 remaining asks the source for 10.
        int n = in.read(b, off, len < remaining ? len : remaining);
        if (n > 0) {
            remaining -= n;
        }
        return n;
    }

    public long skip(long n) throws IOException {
        long skipped = in.skip(n < remaining ? n : remaining);
        if (skipped > 0) {
            remaining -= (int) skipped;
        }
        return skipped;
    }

    public int available() throws IOException {
        int n = in.available();
        return n < remaining ? n : remaining;
    }

    public void close() throws IOException {
        // Closing also closes the wrapped source.
        in.close();
    }
}
