/*
 * Parses a binary stream of tagged records. The public constructor reads an optional version byte
 * and sets up one reusable record object (built by the no-arg constructor) that each readRecord
 * call clears, fills and returns. readHeader reads a fixed header whose trailing fields depend on
 * the version. readRecord reads a tag byte, after any '+' prefixes, then that tag's fields; tags
 * '1' and '2' can wrap the underlying stream, so every later read decodes through the wrapper.
 * hasNext turns false at a 'Q' record or when no tag byte can be read.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class RecordReader {
    public final void readHeader() throws IOException {
        // Header fields are read in fixed order; unnamed reads are discarded only to keep the
        // stream position right.
        length = data.readInt(); flags = data.readUnsignedShort(); data.readUnsignedShort();
        attributes = data.readUnsignedShort(); kind = data.readUnsignedShort();
        data.readUnsignedShort(); data.readInt(); lineCapacity = data.readUnsignedShort();
        type = data.readUnsignedShort(); count = data.readUnsignedShort(); data.readUnsignedShort();
        index = data.readUnsignedShort();
        if (version > 4) extra = data.readUnsignedShort();
        if (version > 5) mode = data.readByte();
        // Older versions get defaults: limit 65535 and recordCount 0.
        if (version > 12) limit = data.readUnsignedShort(); else limit = 65535;
        if (version > 19) recordCount = data.readUnsignedShort(); else recordCount = 0;
        name = data.readUTF();
    }
    private int readString(char[] dst) throws IOException {
        // The byte buffer grows to the string's size; the char array grows only when it is the
        // record's own, and the new array replaces current.chars so later calls reuse it. Returns
        // what App.decodeChars returns.
        int size = data.readUnsignedShort(); if (size > buffer.length) buffer = new byte[size];
        if (size > dst.length && dst == current.chars) { dst = new char[size]; current.chars = dst; }
        data.readFully(buffer, 0, size); return App.decodeChars(buffer, 0, size, dst, 0);
    }
    public final RecordReader readRecord() throws java.lang.Exception {
        // Clears the fields but keeps title, limit, recordCount and the char array as they were.
        current.reset();
        boolean nested = false;
        try {
            current.tag = (char)data.readUnsignedByte();
            // prefix: read the following record and mark it as nested
            while (current.tag == '+') { nested = true; current.tag = (char)data.readUnsignedByte(); }
        } catch (Exception e) { current.nested = nested; hasNext = false; return current; }
        current.nested = nested;
        current.data = data;
        switch (current.tag) {
            case '\f':
                current.limit = data.readInt(); break;
            case '%':
            case 'a':
            case 'b':
            case 'c':
            case 'e':
            case 'h':
            case 'i':
            case 'o':
            case 'p':
            case 'r':
            case 's':
            case 'u':
            case 'x':
                // a preceding 'C' record flags the next one of these
                current.hasNext = this.pending;
                switch (current.tag) {
                    case '%':
                    case 'a':
                    case 'b':
                    case 'e':
                    case 'h':
                    case 'i':
                    case 'p':
                    case 'u':
                        current.key = data.readUTF(); current.value = data.readUTF(); break;
                    case 'c':
                    case 'r':
                        current.key = data.readUTF(); current.value = data.readUTF(); current.pending = data.readByte() != 0; break;
                    case 'o':
                        current.key = data.readUTF(); current.value = data.readUTF(); current.pending = data.readByte() != 0; break;
                    case 's':
                        current.key = data.readUTF(); current.pending = data.readByte() != 0; current.shift = data.readShort(); break;
                    case 'x':
                        // The mode byte exists only from version 24 on.
                        if (version > 23) {
                            current.mode = data.readByte();
                        }
                        current.key = data.readUTF(); current.value = data.readUTF(); break;
                    default:
                        break;
                }
                // The 'C' flag is spent by this record whatever its subtype.
                this.pending = false;
                break;
            case '0':
                current.type = data.readUnsignedByte(); break;
            case '1':
                // In non-modern streams the source is wrapped in 512-byte blocks and data rebuilt
                // over it; in modern streams '1' reads nothing.
                if (!modern) { dataOffs = data.readInt(); source = new BlockInputStream(source, 512); data = new DataInputStream(source); } break;
            case '2':
                // In modern streams the source is wrapped in a DecodedInputStream; otherwise only
                // the offset is read.
                if (modern) { dataOffs = data.readInt(); source = new DecodedInputStream(source); data = new DataInputStream(source); }
                else { dataOffs = data.readInt(); }
                break;
            case '3':
                dataOffs = data.readInt(); break;
            case '@':
                current.level = (short)data.readUnsignedByte(); current.index = (short)data.readUnsignedByte();
                // The label exists only from version 22 on.
                if (version > 21) current.label = data.readUTF(); break;
            case 'A':
                current.title = data.readUTF(); break;
            case 'C': this.pending = true; break;
            case 'D':
            case 'R':
            case 'z':
                current.code = (short)data.readUnsignedShort(); break;
            case 'F':
                current.label = data.readUTF(); current.length = data.readUnsignedByte();
                // An empty comment is stored as null.
                current.comment = data.readUTF(); if (current.comment != null && current.comment.length() == 0) current.comment = null; break;
            case 'I':
                current.index = data.readUnsignedShort(); current.version = data.readUnsignedShort();
                // The text lands in current.chars and recordCount holds readString's result.
                current.limit = data.readUnsignedShort(); current.recordCount = readString(current.chars); break;
            case 'J':
                current.index = data.readUnsignedShort(); current.version = data.readUnsignedShort(); break;
            case 'K':
                current.index = data.readUnsignedShort(); current.version = data.readUnsignedShort();
                current.level = (short)data.readUnsignedShort(); break;
            case 'L':
            case 'P':
            case 'T':
            case 'U':
            case 'W':
            case 'Z':
            case '^':
            case 'm':
                current.recordCount = readString(current.chars); break;
            case 'M':
                current.title = data.readUTF(); current.name = data.readUTF(); break;
            case 'N':
                current.name = data.readUTF(); break;
            case 'O':
                // The two following shorts are read and dropped.
                current.categ = (char)data.readUnsignedShort(); data.readUnsignedShort(); data.readUnsignedShort(); break;
            case 'Q': hasNext = false; break;
            case 'S':
                // Reads exactly 4 bytes into the shared scratch array, so the next 'S' record
                // overwrites this record's buffer.
                data.readFully(scratch); current.buffer = scratch; break;
            case 'X': {
                final int idx = data.readUnsignedByte(), ver = data.readUnsignedByte(), limit = data.readUnsignedShort();
                current.index = idx; current.version = ver; current.limit = limit; break;
            }
            case 'Y':
                current.level = (short)data.readUnsignedByte(); break;
            case '\\': {
                // skipped block: a short, then a length-prefixed payload
                data.readUnsignedShort(); int n = data.readUnsignedShort(), skipped;
                // skipBytes may skip fewer than asked; a short skip is treated as a broken stream.
                if ((skipped = data.skipBytes(n)) < n) throw new IOException(); break;
            }
            case 'k':
                current.categ = (char)data.readUnsignedByte(); current.name = data.readUTF(); break;
            case 't':
                current.limit = data.readInt(); break;
            case 'y':
                current.level = (short)data.readUnsignedShort(); break;
            // Unknown tags carry no payload here, so the byte that follows is read as the next
            // tag.
            default:
                break;
        }
        return current;
    }
    public RecordReader(InputStream in, boolean hasVersion) throws IOException {
        // The field initializer has already set modern to true, so the record starts modern.
        current = new RecordReader(); current.modern = modern;
        hasNext = true; scratch = new byte[4]; buffer = new byte[1536]; pending = false;
        source = in; data = new DataInputStream(in); if (hasVersion) version = data.readUnsignedByte();
        // Only version 24 stays modern; without a version byte the version is 0, so modern is off.
        if (version != 24) { modern = false; current.modern = false; }
    }
    public RecordReader() {
        // Record object: the 512-char array is what readString decodes into until a longer string
        // replaces it.
        tag = '-'; chars = new char[512];
    }
    private void reset() {
        data = null; tag = '-'; code = 0; name = null; buffer = null; index = 0; version = 0;
        dataOffs = 0; label = null; length = 0; comment = null; key = null; value = null; mode = 0; shift = 0;
        nested = false; pending = false; type = 0; level = 0; categ = '-';
    }
    private RecordReader current;
    public DataInputStream data; private InputStream source; private byte[] scratch; public byte[] buffer; public char[] chars;
    public char tag, categ; public short shift, code, level; public int length, index, flags, type, attributes,
           lineCapacity, count, extra, version, dataOffs, limit, recordCount, kind; public boolean hasNext, modern = true,
           pending, nested; public byte mode; public String name, comment, key, value, label, title;
}
