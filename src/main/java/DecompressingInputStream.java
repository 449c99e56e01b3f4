import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The input a page is read from. Counts the bytes read for the progress display and, when asked,
 * keeps a copy of them in the page (Page.write appends to Page.buffer) so the page can be saved
 * and opened again from a file. The record stream itself switches to a decoder where it says so
 * (RecordReader, records '1' and '2'), so the bytes kept here are the stream as received.
 */
public final class DecompressingInputStream extends InputStream {
    /** Bytes read so far (Page.getBytesLoaded). */
    public int bytesRead;
    private final Page page;
    private final InputStream in;
    private final boolean keep;
    private final boolean network;

    /**
     * keep: copy every byte into the page's buffer, which is started afresh here. network: the
     * bytes come from the network and are added to the traffic counters.
     */
    public DecompressingInputStream(Page page, InputStream in, boolean keep, boolean network) {
        this.page = page;
        this.in = in;
        this.keep = keep;
        this.network = network;
        // Any earlier copy in the page is replaced, so the buffer holds only this stream.
        if (keep) {
            page.buffer = new ByteArrayOutputStream();
        }
    }

    private void count(int n) {
        bytesRead += n;
        if (network) {
            // Only network bytes reach the app-wide counters. bytesRead counts every source.
            App.bytesReceived += n;
            App.totalBytes += n;
        }
    }

    public int read() throws IOException {
        int c = in.read();
        // The end of the stream (-1) is neither counted nor copied.
        if (c >= 0) {
            count(1);
            if (keep) {
                page.write(c);
            }
        }
        return c;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        // A return of 0 or -1 leaves counters and copy unchanged.
        if (n > 0) {
            count(n);
            if (keep) {
                page.write(b, off, n);
            }
        }
        return n;
    }

    public int available() throws IOException {
        return in.available();
    }

    public void close() throws IOException {
        in.close();
    }
}
