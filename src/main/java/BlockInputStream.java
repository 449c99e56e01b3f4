import java.io.IOException;
import java.io.InputStream;

/**
 * Reads its source a block at a time (up to the block size per call) and serves single bytes
 * from the block, so the many one-byte reads of the record reader do not each reach the
 * connection. Used for the rest of an older stream after its record '1'.
 */
public final class BlockInputStream extends InputStream {
    /**
     * The source is read only through fill() and the pass-through in read(byte[], int, int);
     * skipping past the block would lose the bytes still unread in it.
     */
    private final InputStream in;
    private final byte[] block;
    private int pos;
    private int count;

    public BlockInputStream(InputStream in, int blockSize) {
        this.in = in;
        block = new byte[blockSize];
    }

    /** Returns false at the end of the source. */
    private boolean fill() throws IOException {
        pos = 0;
        count = in.read(block, 0, block.length);
        if (count < 0) {
            // At the end, count goes back to 0 with pos 0, so available() stays at 0 and never
            // goes negative.
            count = 0;
            return false;
        }
        return true;
    }

    public int read() throws IOException {
        // A source read of 0 bytes leaves the block empty, so this loops until a byte arrives or
        // the source ends.
        while (pos >= count) {
            if (!fill()) {
                return -1;
            }
        }
        return block[pos++] & 0xFF;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len <= 0) {
            return 0;
        }
        if (pos >= count) {
            // a request as large as a block goes straight to the source
            if (len >= block.length) {
                return in.read(b, off, len);
            }
            // A fill of 0 bytes is tried again, so this method never returns 0 for a positive len.
            do {
                if (!fill()) {
                    return -1;
                }
            } while (count == 0);
        }
        // Copies the smaller of what is left in the block and len: with 10 bytes left and len 4,
        // it copies 4.
        int n = count - pos < len ? count - pos : len;
        System.arraycopy(block, pos, b, off, n);
        pos += n;
        return n;
    }

    public int available() throws IOException {
        // The unread part of the block plus what the source reports.
        return count - pos + in.available();
    }

    public void close() throws IOException {
        in.close();
    }
}
