/*
 * Turns a compressed byte stream into plain bytes on demand. read pulls input through nextByte,
 * which buffers 1024 bytes at a time, and bits, which hands out bits least significant first.
 * startBlock reads each block header and fills the count and symbol tables with build. decode then
 * walks those tables one bit at a time. read keeps state, lastBlock and any half-finished match
 * (copyLeft, copyDistance) between calls, so one block can be spread over many reads.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Inflates raw deflate data (RFC 1951: stored, fixed and dynamic Huffman blocks, 32 KB window).
 * A version-24 stream is read through it after its record '2'. Codes are decoded bit by bit from
 * canonical counts, which needs no large tables.
 */
public final class DecodedInputStream extends InputStream {
    /**
     * Indexed by length symbol minus 257: symbol 265 is index 8, base 11 plus 1 extra bit, giving
     * 11 or 12.
     */
    private static final short[] LENGTH_BASE = {3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31,
            35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258};
    private static final byte[] LENGTH_EXTRA = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3,
            4, 4, 4, 4, 5, 5, 5, 5, 0};
    /**
     * Indexed by distance symbol: symbol 4 is base 5 plus 1 extra bit, giving 5 or 6.
     */
    private static final short[] DIST_BASE = {1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193,
            257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
    private static final byte[] DIST_EXTRA = {0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8,
            9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
    /** The order in which a dynamic block lists the code-length code lengths. */
    private static final byte[] ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

    private final InputStream in;
    private final byte[] input = new byte[1024];
    private int inPos;
    private int inCount;
    /**
     * Bits fetched but not yet used, and how many there are; after any call to bits fewer than 8
     * are left over.
     */
    private int bitBuffer;
    private int bitCount;
    /**
     * Ring of the last 32768 output bytes; every index is masked with 32767.
     */
    private final byte[] window = new byte[32768];
    private int windowPos;
    /** 0 a block header comes next, 1 inside a stored block, 2 inside a Huffman block, 3 done. */
    private int state;
    private boolean lastBlock;
    private int storedLeft;
    /**
     * A match still being copied; it outlives a read call that filled its buffer, and the next
     * call carries on with it.
     */
    private int copyLeft;
    private int copyDistance;
    /** Code tables: the number of codes of each length, and the symbols in code order. */
    private final short[] literalCount = new short[16];
    private final short[] literalSymbol = new short[288];
    private final short[] distanceCount = new short[16];
    private final short[] distanceSymbol = new short[32];
    private final short[] offsets = new short[16];
    /**
     * Holds 288 literal plus 32 distance lengths, the most a dynamic header can give (257 + 31,
     * and 1 + 31).
     */
    private final byte[] lengths = new byte[320];
    private final byte[] one = new byte[1];

    public DecodedInputStream(InputStream in) {
        this.in = in;
    }

    /**
     * A source that returns no data throws EOFException here, so a truncated stream fails instead
     * of ending.
     */
    private int nextByte() throws IOException {
        if (inPos >= inCount) {
            inPos = 0;
            inCount = in.read(input, 0, input.length);
            if (inCount <= 0) {
                inCount = 0;
                throw new EOFException();
            }
        }
        return input[inPos++] & 0xFF;
    }

    /** The next n bits, least significant first. */
    private int bits(int n) throws IOException {
        // With n = 3 and no bits held, one byte is read, its low 3 bits are returned and the other
        // 5 stay buffered.
        int b = bitBuffer;
        while (bitCount < n) {
            b |= nextByte() << bitCount;
            bitCount += 8;
        }
        bitBuffer = b >>> n;
        bitCount -= n;
        return b & ((1 << n) - 1);
    }

    /**
     * Code bits arrive most significant first. first is the lowest code of the current length and
     * index counts the symbols with shorter codes. Example with count[1] = 1: bit 0 gives code 0,
     * and 0 - 1 < 0 returns symbol[0]. Bit 1 fails that test, so the walk moves on to length 2,
     * where first is 2.
     */
    private int decode(short[] count, short[] symbol) throws IOException {
        int code = 0;
        int first = 0;
        int index = 0;
        for (int len = 1; len < 16; len++) {
            code |= bits(1);
            int n = count[len];
            if (code - n < first) {
                return symbol[index + code - first];
            }
            index += n;
            first = (first + n) << 1;
            code <<= 1;
        }
        throw new IOException("bad code");
    }

    /**
     * Sorts the symbols by code length, then by value, using offsets as running start positions.
     * count[0] collects unused symbols and is never decoded.
     */
    private void build(short[] count, short[] symbol, int start, int n) {
        for (int i = 0; i < 16; i++) {
            count[i] = 0;
        }
        for (int i = 0; i < n; i++) {
            count[lengths[start + i]]++;
        }
        offsets[1] = 0;
        for (int i = 1; i < 15; i++) {
            offsets[i + 1] = (short) (offsets[i] + count[i]);
        }
        for (int i = 0; i < n; i++) {
            if (lengths[start + i] != 0) {
                symbol[offsets[lengths[start + i]]++] = (short) i;
            }
        }
    }

    private void startBlock() throws IOException {
        lastBlock = bits(1) == 1;
        int type = bits(2);
        if (type == 0) {
            // a stored block starts at the next byte boundary
            bitBuffer = 0;
            bitCount = 0;
            storedLeft = nextByte() | nextByte() << 8;
            // The second 16-bit word must be the ones' complement of the length: a length of 5
            // needs 0xFFFA.
            if ((nextByte() | nextByte() << 8) != (~storedLeft & 0xFFFF)) {
                throw new IOException("bad block");
            }
            state = 1;
            return;
        }
        if (type == 1) {
            for (int i = 0; i < 288; i++) {
                // Fixed lengths: 0–143 take 8 bits, 144–255 take 9, 256–279 take 7 and 280–287
                // take 8. Thirty 5-bit distance codes follow from index 288.
                lengths[i] = (byte) (i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8);
            }
            for (int i = 0; i < 30; i++) {
                lengths[288 + i] = 5;
            }
            build(literalCount, literalSymbol, 0, 288);
            build(distanceCount, distanceSymbol, 288, 30);
        } else if (type == 2) {
            // A 5-bit value of 29 gives 286 literal codes.
            int literals = bits(5) + 257;
            int total = literals + bits(5) + 1;
            int codes = bits(4) + 4;
            for (int i = 0; i < 19; i++) {
                // The code-length code goes into the literal tables for now; they are rebuilt from
                // the real lengths below.
                lengths[ORDER[i]] = (byte) (i < codes ? bits(3) : 0);
            }
            build(literalCount, literalSymbol, 0, 19);
            for (int i = 0; i < total;) {
                int symbol = decode(literalCount, literalSymbol);
                // 16 repeats the previous length 3–6 times, 17 writes 3–10 zeros and 18 writes
                // 11–138 zeros. A run may cross from literal lengths into distance lengths.
                if (symbol < 16) {
                    lengths[i++] = (byte) symbol;
                    continue;
                }
                int len = 0;
                int repeat;
                if (symbol == 16) {
                    if (i == 0) {
                        throw new IOException("bad lengths");
                    }
                    len = lengths[i - 1];
                    repeat = 3 + bits(2);
                } else if (symbol == 17) {
                    repeat = 3 + bits(3);
                } else {
                    repeat = 11 + bits(7);
                }
                if (i + repeat > total) {
                    throw new IOException("bad lengths");
                }
                while (repeat-- > 0) {
                    lengths[i++] = (byte) len;
                }
            }
            build(literalCount, literalSymbol, 0, literals);
            build(distanceCount, distanceSymbol, literals, total - literals);
        } else {
            throw new IOException("bad block");
        }
        state = 2;
    }

    public int read() throws IOException {
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n = 0;
        while (n < len) {
            // Copying one byte at a time lets a match overlap its own output: distance 1 with
            // length 5 repeats the last byte five times.
            if (copyLeft > 0) {
                byte c = window[(windowPos - copyDistance) & 32767];
                window[windowPos] = c;
                windowPos = (windowPos + 1) & 32767;
                b[off + n++] = c;
                copyLeft--;
                continue;
            }
            // Hands over what is decoded rather than wait for more input.
            if (n > 0 && inPos >= inCount) {
                return n;
            }
            // A block header is read only when the previous block was not the last one; after the
            // last block the stream is done.
            if (state == 0) {
                if (lastBlock) {
                    state = 3;
                } else {
                    startBlock();
                }
                continue;
            }
            if (state == 3) {
                break;
            }
            int symbol;
            if (state == 1) {
                if (storedLeft == 0) {
                    state = 0;
                    continue;
                }
                storedLeft--;
                symbol = nextByte();
            } else if ((symbol = decode(literalCount, literalSymbol)) == 256) {
                state = 0;
                continue;
            } else if (symbol > 256) {
                symbol -= 257;
                if (symbol >= 29) {
                    throw new IOException("bad length");
                }
                // Symbol 266 becomes index 9, base 13 plus 1 extra bit, giving 13 or 14.
                copyLeft = LENGTH_BASE[symbol] + bits(LENGTH_EXTRA[symbol]);
                if ((symbol = decode(distanceCount, distanceSymbol)) >= 30) {
                    throw new IOException("bad distance");
                }
                copyDistance = DIST_BASE[symbol] + bits(DIST_EXTRA[symbol]);
                continue;
            }
            // Literals and stored bytes also go into the window so that later matches can refer to
            // them.
            window[windowPos] = (byte) symbol;
            windowPos = (windowPos + 1) & 32767;
            b[off + n++] = (byte) symbol;
        }
        // -1 is returned only at the end with len above 0; a len of 0 returns 0.
        return n == 0 && len > 0 ? -1 : n;
    }

    public void close() throws IOException {
        in.close();
    }
}
