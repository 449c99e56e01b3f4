/*
 * Checks the input streams that a page's bytes pass through, using data compressed by
 * java.util.zip. DecodedInputStream must inflate raw deflate data of each block kind and treat a
 * cut stream as an error. WindowedInputStream gives only the first n bytes, BlockInputStream
 * passes every byte through, and DecompressingInputStream copies what it reads into the page's
 * buffer and counts it. trickle() feeds one byte per read to test state kept across reads, and
 * readAll() reads to the end by single bytes or by chunks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Deflater;
import org.junit.Test;

/** The streams a page's bytes pass through: the inflater after record '2', the size window, the kept copy. */
public class StreamsTest {

    /** A source that gives at most one byte per read, as a slow network does. */
    private static InputStream trickle(byte[] b) {
        return new ByteArrayInputStream(b) {
            public synchronized int read(byte[] to, int off, int len) {
                // Only the array read is capped, since the single-byte read() already gives one
                // byte.
                return super.read(to, off, Math.min(len, 1));
            }
        };
    }

    private static byte[] readAll(InputStream in, int chunk) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[chunk];
        // A chunk of 1 uses read() and any other size uses the array read, so both paths of a
        // stream are exercised.
        for (int n; (n = chunk == 1 ? in.read() : in.read(b, 0, chunk)) != -1;) {
            if (chunk == 1) {
                out.write(n);
            } else {
                out.write(b, 0, n);
            }
        }
        return out.toByteArray();
    }

    /** Random bytes, repeating text, a copy from near the far end of the 32 KB window, and a long run. */
    private static byte[] sample() {
        byte[] b = new byte[110000];
        new Random(7).nextBytes(b);
        byte[] text = "<p>Hello <b>bold part</b> and a link to somewhere.</p>\n".getBytes();
        // The text repeats over 30,000 bytes, so most of it compresses to matches.
        for (int i = 40000; i < 70000; i++) {
            b[i] = text[i % text.length];
        }
        // The 300 bytes at 70,000 copy those at 37,600. A distance of 32,400 stays inside the
        // 32,768-byte window, and a length of 300 is more than one match of at most 258 can cover.
        System.arraycopy(b, 70000 - 32400, b, 70000, 300); // a match 32400 back, longer than 258
        // The 20,000 'x' bytes make a long run of short-distance matches.
        Arrays.fill(b, 80000, 100000, (byte) 'x');
        return b;
    }

    private static byte[] deflate(byte[] data, int level, int strategy) {
        // nowrap true gives raw deflate data, with no zlib header or checksum.
        Deflater d = new Deflater(level, true);
        d.setStrategy(strategy);
        d.setInput(data);
        d.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        while (!d.finished()) {
            out.write(b, 0, d.deflate(b));
        }
        return out.toByteArray();
    }

    @Test
    public void inflatesStoredFixedAndDynamicBlocks() throws Exception {
        byte[] data = sample();
        // Level 0 gives stored blocks and HUFFMAN_ONLY gives blocks of literals only; the other
        // two kinds also use matches.
        int[][] kinds = {{0, Deflater.DEFAULT_STRATEGY}, {1, Deflater.HUFFMAN_ONLY}, {9, Deflater.FILTERED}, {6, Deflater.DEFAULT_STRATEGY}};
        for (int i = 0; i < kinds.length; i++) {
            byte[] z = deflate(data, kinds[i][0], kinds[i][1]);
            // Each kind is read once one byte at a time from a trickle, and once in 5000-byte
            // chunks.
            assertArrayEquals(data, readAll(new DecodedInputStream(trickle(z)), 1));
            assertArrayEquals(data, readAll(new DecodedInputStream(new ByteArrayInputStream(z)), 5000));
        }
        byte[] small = "Hi".getBytes(); // one fixed-code block
        assertArrayEquals(small, readAll(new DecodedInputStream(new ByteArrayInputStream(deflate(small, 6, 0))), 64));
        // Deflating nothing still writes a final block, so read() gives -1 at once.
        assertEquals(-1, new DecodedInputStream(new ByteArrayInputStream(deflate(new byte[0], 6, 0))).read());
    }

    @Test(expected = EOFException.class)
    public void aCutStreamIsAnErrorNotAnEnd() throws Exception {
        byte[] z = deflate(sample(), 6, 0);
        // Half the compressed bytes stop in the middle of the data, and the stream must throw
        // EOFException rather than report an end.
        readAll(new DecodedInputStream(new ByteArrayInputStream(Arrays.copyOf(z, z.length / 2))), 512);
    }

    @Test
    public void windowAndBlockStreamsGiveTheirBytesOnly() throws Exception {
        byte[] data = sample();
        // A window of 1000 gives exactly the first 1000 bytes, even though the source has more.
        assertArrayEquals(Arrays.copyOf(data, 1000), readAll(new WindowedInputStream(new ByteArrayInputStream(data), 1000), 300));
        assertEquals(-1, new WindowedInputStream(new ByteArrayInputStream(data), -1).read()); // size unknown
        // Reads of 700 do not line up with the block size of 512, over a source that gives one
        // byte per read.
        assertArrayEquals(data, readAll(new BlockInputStream(trickle(data), 512), 700));
    }

    @Test
    public void thePageKeepsTheBytesAsReceivedAndCountsThem() throws Exception {
        byte[] data = sample();
        // A page with only an address, used to hold the received bytes.
        Page page = new Page(null, null, "http://h/", null, null, false);
        DecompressingInputStream in = new DecompressingInputStream(page, trickle(data), true, false);
        // With these flags the bytes come out exactly as they went in.
        assertArrayEquals(data, readAll(in, 333));
        // bytesRead must count all 110,000 bytes.
        assertEquals(data.length, in.bytesRead);
        assertArrayEquals(data, page.buffer.toByteArray());
    }
}
