import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class Page
extends OutputStream
implements Runnable {
    public ByteArrayOutputStream buffer;
    public String text = "";
    public int cursor;
    public int depth;
    public int cursorIndex;
    public boolean dirty = false;
    public boolean loaded2 = false;
    public boolean failed = false;
    public boolean closed = false;
    public boolean secure;
    public boolean alternateMode;
    public boolean compressed2;
    public boolean canDraw;
    public boolean dataLength;
    public boolean paused;
    public static boolean debugMode;
    public boolean ready;
    public static boolean debugMode2 = false;
    private BrowserMidlet owner;
    public PageView page;
    private DataOutputStream dataOut;
    private DecompressingInputStream reader;
    public int posX;
    public int posY;
    public short[] lineTops;
    public int[] lineOffsets;
    public boolean[] lineFlags;
    public int[] groupStart;
    public int[] values;
    public int firstLine;
    public int currentIndex;
    public short currentLine;
    private ByteArrayOutputStream bufferStream;
    public int imageCount;
    public Image[] images;
    private int[] imageIds;
    public FontStyle[] elements;
    private int fetchIndex;
    private int bodyStart;
    private FontStyle currentElement;
    private boolean busy2;
    private short lastWidth;
    private int lineWidth;
    private short mark;
    public String[] labels;
    public short[] codes;
    public int[] anchorOffsets;
    public int[] offsets;
    public short[] attrWidths;
    public TextItem[] lines;
    private int lineCount;
    private byte[] scratch;
    public Object[] items;
    private String fontName;
    private int fontDepth;
    private String fontPath;
    private int fontChanges;
    public int imageIndex;
    public boolean animating;
    private short attrIndex;
    private short linkIndex;
    public int lastIndex;
    private int focusPos;
    public String focusName;
    public int selectedIndex;
    public String baseUrl;
    public boolean autoBreak;
    public boolean fast;
    public boolean chunked2;
    public SoftKey leftCommand;
    public SoftKey rightCommand;
    public boolean callPending;
    private int maxWidth;
    private TextItem lastItem;
    private int groupIndex;
    private int[] groupStack;
    public Image imageNormal;
    public Image icon;
    private byte mode;
    private int offset;
    public int phase;
    public int contentHeight;
    public boolean hasSelection;
    public boolean inlineInputs;
    private boolean working;
    private Vector history;
    private String linkText = "";
    private byte[] keyBytes = null;
    private boolean dataIncomplete = false;
    private short checksum;
    private boolean ignoreErrors = false;
    public boolean flagF;
    public boolean compressed;
    public boolean compact;
    public String currentLabel;
    public int retryDelay = -1;

    private void initStyles(int count) {
        this.elements = new FontStyle[count];
        int size = Globals.fontSize;
        this.elements[this.offset] = new FontStyle(64, 0, size, 0, 0);
        this.elements[1 + this.offset] = new FontStyle(64, 1, size, 0, 0);
        this.elements[2 + this.offset] = new FontStyle(64, 0, size, Globals.colors[47], 0);
        this.elements[3 + this.offset] = new FontStyle(64, 1, size, 0, 0);
        this.elements[4 + this.offset] = new FontStyle(64, 0, size, 8421504, 0);
        this.elements[5 + this.offset] = new FontStyle(64, 0, size, Globals.colors[48], 0);
        this.elements[6 + this.offset] = new FontStyle(64, 1, size, 16777215, 0);
        this.elements[7 + this.offset] = new FontStyle(64, 0, size, 18858, 0);
        this.elements[8 + this.offset] = new FontStyle(64, 1, size, 18858, 0);
        this.elements[9] = new FontStyle(64, 0, size, Globals.colors[38], 0);
        this.elements[10] = new FontStyle(64, 0, size, Globals.colors[37], 0);
        this.elements[11] = new FontStyle(64, 1, size, 10485760, 0);
        this.elements[12] = new FontStyle(64, 1, size, 32896, 0);
    }

    public final void ensureFreeMemory(int minFree) {
        Globals.collectGarbage();
        long free = Runtime.getRuntime().freeMemory();
        boolean bl = true;
        while (bl && free < (long)minFree) {
            bl = this.owner.releaseMemory(this.page, false);
            free = Runtime.getRuntime().freeMemory();
        }
    }

    // Writes one parsed record into the page's layout buffer.
    private void writeCommand(RecordReader recordReader) throws Exception {
        String string;
        if (!Globals.skipMemoryCheck && Runtime.getRuntime().freeMemory() < 15000L && this.page != null) {
            string = this.getUrl();
            if (string == null) {
                string = "";
            }
            if (this.fast && !string.equals(Globals.lastFreedUrl)) {
                Globals.lastFreedUrl = string;
                Globals.collectGarbage();
            } else {
                this.ensureFreeMemory(15000);
            }
        }
        if (!this.hasSelection && (this.bufferStream == null || this.dataOut == null || recordReader == null)) {
            return;
        }
        if (recordReader != null && recordReader.nested) {
            this.dataOut.write(43);
        }
        int inputMode = 0;
        boolean underline = false;
        switch (recordReader.tag) {
            case '\f': {
                this.dataOut.write(12);
                this.dataOut.writeInt(recordReader.limit);
                return;
            }
            case '#': {
                if (this.history == null) {
                    this.history = new Vector();
                }
                Globals.entries = this.history;
                if (Globals.entries.isEmpty()) {
                    Globals.status = -2;
                    Globals.saveSettings();
                }
                this.history = null;
                Globals.showEntries();
                if (this.page.headers != null) {
                    this.page.headers.clear();
                }
                this.page.goBack(false);
                return;
            }
            case '$': {
                if (this.hasSelection) {
                    return;
                }
                this.lastIndex = this.currentLine;
                if (this.page != null && this.page.navMode != 2 && !this.animating) {
                    this.page.navMode = 1;
                    this.page.scrollPending = true;
                    return;
                }
                break;
            }
            case '%':
            case 'c':
            case 'h':
            case 'i':
            case 'p':
            case 'r':
            case 's':
            case 'u':
            case 'x': {
                if (recordReader.tag == 'x') {
                    if (this.compressed) {
                        if (this.owner.display.getCurrent() instanceof InputScreen && ((InputScreen) this.owner.display.getCurrent()).mode == 1) {
                            ((InputScreen) this.owner.display.getCurrent()).setText(Globals.decodeText(recordReader.value));
                        }
                        this.compact = true;
                    }
                    // Maps the record's input type to TextField constraints.
                    switch (recordReader.inputType) {
                        case 0:
                            inputMode = 0;
                            break;
                        case 1:
                            inputMode = 2;
                            break;
                        case 2:
                            inputMode = 3;
                            break;
                        case 3:
                            inputMode = 4;
                            break;
                        case 4:
                            inputMode = 1;
                            break;
                        case 5:
                            inputMode = 65536;
                            recordReader.tag = 'p';
                            break;
                        case 6:
                            inputMode = 5;
                            break;
                        default:
                            inputMode = 0;
                            break;
                    }
                } else if (recordReader.tag == 'p') {
                    inputMode = 65536;
                }
                if ((recordReader.tag == 'x' || recordReader.tag == 's') && Globals.lastTag != '>' && Globals.lastTag != '<') {
                    this.endLine();
                }
                if ((recordReader.tag == 'x' || recordReader.tag == 'u') && Globals.lastTag != '>') {
                    Font font;
                    int textWidth = (font = BrowserMidlet.defaultFont) != null && recordReader != null && recordReader.value != null ? font.stringWidth(recordReader.value) : 0;
                    if (this.lineWidth + textWidth <= this.maxWidth) {
                        this.lineWidth += textWidth;
                    } else {
                        this.endLine();
                    }
                }
                int remaining = this.maxWidth - this.lineWidth;
                int itemWidth = Globals.lastTag == '>' && remaining > this.maxWidth >> 1 ? remaining : this.maxWidth;
                TextItem item;
                (item = recordReader.tag != 'c' && recordReader.tag != 'r'
                        ? recordReader.tag != 's' ? new TextItem(recordReader.tag, recordReader.key, recordReader.value, this.fontName, this.fontChanges, itemWidth, inputMode)
                        : new TextItem(recordReader.tag, recordReader.key, recordReader.value, this.fontName, this.fontChanges, itemWidth, recordReader.pending, recordReader.selected)
                        : new TextItem(recordReader.tag, recordReader.key, recordReader.value, this.fontName, recordReader.pending, this.fontChanges, itemWidth)).attributes = recordReader.attributes;
                if (this.lineWidth + item.getWidth(false) > this.maxWidth && this.lineWidth > 0) {
                    this.endLine();
                }
                if (recordReader.tag == 'i') {
                    this.lastItem = item;
                }
                if (item.type != 'h') {
                    item.lastIndex = this.mark;
                    this.addMark(this.bufferStream.size());
                }
                if (this.lineCount >= this.lines.length) {
                    TextItem[] grown = new TextItem[this.lines.length + 10];
                    System.arraycopy(this.lines, 0, grown, 0, this.lines.length);
                    this.lines = grown;
                }
                this.lines[this.lineCount] = item;
                this.dataOut.write(recordReader.tag);
                this.dataOut.writeShort(this.lineCount);
                ++this.lineCount;
                this.updateLineWidth(item.getHeight());
                this.lineWidth += item.getWidth(false);
                if (recordReader.tag == 'x' && !this.inlineInputs) {
                    this.endLine();
                }
                if (item.type != 'h') {
                    this.attrWidths[this.attrIndex] = this.currentLine;
                    this.offsets[this.attrIndex] = this.bufferStream.size();
                    return;
                }
                break;
            }
            case '(': {
                if (!this.hasSelection) {
                    if (this.currentIndex < 0 || this.currentIndex >= this.groupStart.length || this.currentIndex >= this.values.length) {
                        return;
                    }
                    this.groupStart[this.currentIndex] = this.currentLine;
                    this.values[this.currentIndex] = Integer.MAX_VALUE;
                    return;
                }
                break;
            }
            case ')': {
                if (!this.hasSelection) {
                    if (this.currentIndex < 0 || this.currentIndex >= this.values.length) {
                        return;
                    }
                    this.values[this.currentIndex++] = this.currentLine;
                    return;
                }
                break;
            }
            case '@': {
                SoftKey softKey;
                switch (recordReader.index) {
                    case 1: {
                        softKey = Globals.okKey;
                        break;
                    }
                    case 2: {
                        softKey = Globals.backKey;
                        break;
                    }
                    case 3: {
                        softKey = Globals.callKey;
                        this.callPending = true;
                        this.currentLabel = recordReader.label;
                        break;
                    }
                    case 4: {
                        softKey = Globals.exitKey;
                        break;
                    }
                    default: {
                        softKey = BrowserMidlet.defaultSoftKey;
                    }
                }
                if (recordReader.level == 1) {
                    this.rightCommand = softKey;
                } else {
                    this.leftCommand = softKey;
                }
                this.chunked2 = true;
                return;
            }
            case 'A': {
                if (this.hasSelection) {
                    return;
                }
                if (this.linkIndex < 0 || this.linkIndex >= this.codes.length || this.linkIndex >= this.labels.length) {
                    return;
                }
                this.codes[this.linkIndex] = this.currentLine;
                this.labels[this.linkIndex] = recordReader.title;
                if (recordReader.title != null && this.page != null && recordReader.title.equals(this.focusName) && !this.animating) {
                    this.focusPos = this.currentLine;
                    this.page.navMode = 2;
                    this.page.scrollPending = true;
                }
                ++this.linkIndex;
                return;
            }
            case 'B': {
                this.dataOut.write(66);
                this.endLine();
                return;
            }
            case 'C':
            case 'O': {
                return;
            }
            case 'D': {
                this.dataOut.write(68);
                this.dataOut.writeShort(recordReader.code);
                this.lastWidth = recordReader.code;
                return;
            }
            case 'E': {
                if (this.hasSelection) {
                    return;
                }
                if (this.loaded2) {
                    this.loaded2 = false;
                    return;
                }
                this.dataOut.write(69);
                if (this.groupIndex >= 0 && this.groupIndex < this.groupStack.length) {
                    int attr = this.groupStack[this.groupIndex];
                    this.groupIndex--;
                    this.attrWidths[attr] = this.currentLine;
                    this.offsets[attr] = this.bufferStream.size();
                    return;
                }
                break;
            }
            case 'F': {
                this.fontName = recordReader.label;
                this.fontDepth = recordReader.length;
                this.fontPath = recordReader.comment;
                ++this.fontChanges;
                if (this.fontName != null) {
                    this.dataOut.write(70);
                    this.dataOut.writeUTF(this.fontName);
                    this.dataOut.write(this.fontDepth);
                    return;
                }
                break;
            }
            case 'G':
            case 'g': {
                byte[] arrby = new byte[recordReader.input.readUnsignedShort()];
                recordReader.input.readFully(arrby);
                String string2 = recordReader.input.readUTF();
                String string3 = recordReader.input.readUTF();
                Object[] arrobject = new Object[4];
                arrobject[2] = arrby;
                arrobject[1] = string3;
                arrobject[0] = string2;
                if (recordReader.tag != 'g') return;
                if (this.history == null) {
                    this.history = new Vector();
                }
                this.history.addElement(arrobject);
                return;
            }
            case 'I':
            case 'J': {
                try {
                    boolean bl2 = this.prepareSpan(recordReader.version, recordReader.index);
                    boolean bl3 = this.lineWidth == 0 && this.groupIndex < 0;
                    if (this.lastItem != null) {
                        this.lastItem.fixedWidth = recordReader.index;
                        this.lastItem.fixedHeight = recordReader.version;
                        this.attrWidths[this.lastItem.lastIndex] = this.currentLine;
                        this.offsets[this.lastItem.lastIndex] = this.bufferStream.size();
                        this.lastItem = null;
                    }
                    if (recordReader.tag == 'I') {
                        byte n4 = 0;
                        if (Globals.hostIndex(this.getUrl()) != -1) {
                            n4 = recordReader.input.readByte();
                        }
                        if (Globals.cacheImages && this.imageIndex >= this.images.length || this.imageIndex >= this.imageIds.length) {
                            this.imageCount += 10;
                            if (Globals.cacheImages) {
                                Image[] grown = new Image[this.imageCount];
                                System.arraycopy(this.images, 0, grown, 0, this.images.length);
                                this.images = grown;
                            }
                            this.imageIds = Globals.grow(this.imageIds, this.imageCount);
                        }
                        this.imageIds[this.imageIndex] = this.bufferStream.size();
                        if (!recordReader.nested) {
                            this.dataOut.write(73);
                            this.dataOut.writeShort(recordReader.index);
                            this.dataOut.writeShort(recordReader.version);
                            this.dataOut.writeShort(this.imageIndex);
                            this.dataOut.write((bl2 ? 1 : 0) | (bl3 ? 2 : 0) | n4);
                            Globals.putShort((short)0, this.scratch, 0);
                            this.dataOut.write(this.scratch, 0, 2);
                            if (!this.ready) {
                                this.dataOut.writeInt(recordReader.limit);
                            } else {
                                this.dataOut.writeShort(recordReader.limit);
                            }
                        }
                        if (recordReader.nested) {
                            byte[] data = new byte[recordReader.limit];
                            recordReader.input.readFully(data);
                            this.setData(data);
                            ++this.imageIndex;
                            return;
                        }
                        int n7;
                        for (int n5 = recordReader.limit; n5 > 0; n5 -= n7) {
                            n7 = recordReader.input.read(this.scratch, 0, n5 >= this.scratch.length ? this.scratch.length : n5);
                            this.dataOut.write(this.scratch, 0, n7);
                            if (this.flagF) {
                                if (!this.dataIncomplete) {
                                    this.keyBytes = new byte[recordReader.limit];
                                }
                                System.arraycopy(this.scratch, 0, this.keyBytes, this.dataIncomplete ? recordReader.limit - n7 : 0, n7);
                                if (this.dataIncomplete) {
                                    this.dataIncomplete = false;
                                } else if (recordReader.limit > n7) {
                                    this.dataIncomplete = true;
                                }
                            }
                        }
                        ++this.imageIndex;
                    } else {
                        this.dataOut.write(74);
                        this.dataOut.writeShort(recordReader.index);
                        this.dataOut.writeShort(recordReader.version);
                    }
                    this.updateLineWidth((short)recordReader.version);
                    this.lineWidth += recordReader.index - (bl3 ? this.page.marginX : 0);
                    if (bl2) {
                        this.endLine();
                    }
                    return;
                }
                catch (Throwable throwable) {
                    if (throwable instanceof OutOfMemoryError) {
                        this.owner.releaseMemory(this.page, false);
                    }
                    return;
                }
            }
            case 'K': {
                byte n8 = 0;
                if (!this.ready && Globals.hostIndex(this.getUrl()) != -1) {
                    n8 = recordReader.input.readByte();
                }
                boolean bl4 = this.prepareSpan(recordReader.version, recordReader.index);
                this.dataOut.write(75);
                this.dataOut.writeShort(recordReader.index);
                this.dataOut.writeShort(recordReader.version);
                this.dataOut.writeShort(recordReader.level);
                boolean bl5 = this.lineWidth == 0 && this.groupIndex < 0;
                this.updateLineWidth((short)recordReader.version);
                this.lineWidth += recordReader.index - (bl5 ? this.page.marginX : 0);
                this.dataOut.write((bl4 ? 1 : 0) | (bl5 ? 2 : 0) | n8);
                if (bl4) {
                    this.endLine();
                    return;
                }
                break;
            }
            case 'L':
            case 'P':
            case 'W':
            case 'Z':
            case '^':
            case 'm': {
                if (this.hasSelection) {
                    return;
                }
                if (recordReader.tag == 'P' && (recordReader.tag != 'P' || !Globals.passwordFields)) {
                    this.loaded2 = true;
                    return;
                }
                this.groupIndex++;
                if (this.groupIndex >= 0 && this.groupIndex < this.groupStack.length) {
                    this.groupStack[this.groupIndex] = this.mark;
                }
                this.addMark(this.bufferStream.size());
                this.dataOut.write(recordReader.tag);
                int n3 = Globals.encodeChars(recordReader.chars, 0, recordReader.recordCount, this.scratch, 2, false);
                Globals.putShort((short)n3, this.scratch, 0);
                this.dataOut.write(this.scratch, 0, n3 + 2);
                if (this.flagF) {
                    this.linkText = Globals.normalize(new String(recordReader.chars, 0, recordReader.recordCount), false);
                }
                return;
            }
            case 'M': {
                this.owner.showMessage(null, recordReader.name, recordReader.title, 0);
                return;
            }
            case 'N': {
                this.autoBreak = true;
                Globals.startUrl = recordReader.name;
                Globals.saveSettings();
                return;
            }
            case 'Q': {
                this.dataOut.write(81);
                Globals.lastTag = recordReader.tag;
                return;
            }
            case 'R': {
                this.endLine();
                this.dataOut.write(82);
                this.dataOut.writeShort(recordReader.code);
                ++this.lineWidth;
                this.updateLineWidth(3);
                this.endLine();
                return;
            }
            case 'S': {
                this.currentElement = Globals.parseStyle(recordReader.buffer);
                if (this.elements != null && this.fetchIndex < this.elements.length && this.currentElement != null) {
                    this.elements[this.fetchIndex] = this.currentElement;
                }
                this.bodyStart = this.fetchIndex;
                this.busy2 = false;
                ++this.fetchIndex;
                return;
            }
            case 'U': {
                underline = true;
            }
            case 'T': {
                this.writeText('T', recordReader.chars, 0, recordReader.recordCount, true, underline);
                if (this.flagF) {
                    if (!this.ignoreErrors && !this.getUrl().equals(Globals.readString(Globals.loadRecord((byte)4), 0, 30, false))) {
                        Globals.startUrl = "http://";
                        Globals.lastSync = 0L;
                        Globals.setLogin("");
                        Globals.setPassword("");
                        Globals.setToken("");
                        Globals.downloads = null;
                        Globals.modified = true;
                        Globals.resetSession();
                        Globals.saveSettings();
                    }
                    if (!(string = new String(recordReader.chars, 0, recordReader.recordCount)).equals(Globals.readString(Globals.marker, 0, 10, true))) {
                        if (this.linkText.length() != 0 && string.length() != 0 && string.length() > 0 && string.charAt(0) == '"'
                                && string.charAt(string.length() - 1) == '`' && this.keyBytes != null && !this.dataIncomplete && this.ignoreErrors) {
                            Object[] entry = new Object[5];
                            entry[0] = this.linkText;
                            entry[1] = string.substring(1, string.length() - 2);
                            entry[2] = this.keyBytes;
                            entry[3] = new Byte((byte)7);
                            entry[4] = "/";
                            Globals.storeEntry(Globals.downloads, entry, this.checksum++);
                            this.linkText = "";
                            this.keyBytes = null;
                        }
                        return;
                    }
                    this.checksum = 0;
                    Globals.downloads = new Vector(this.checksum);
                    this.ignoreErrors = true;
                    this.linkText = "";
                    this.keyBytes = null;
                }
                break;
            }
            case 'V': {
                this.endLine();
                ++this.lineWidth;
                this.updateLineWidth(5);
                this.endLine();
                return;
            }
            case 'X': {
                try {
                    byte[] arrby = new byte[recordReader.limit];
                    recordReader.input.readFully(arrby);
                    this.icon = Image.createRGBImage(this.owner.decodeRgb(arrby, recordReader.index * recordReader.version, false), recordReader.index, recordReader.version, false);
                    this.imageNormal = Image.createRGBImage(this.owner.decodeRgb(arrby, recordReader.index * recordReader.version, true), recordReader.index, recordReader.version, false);
                    return;
                }
                catch (Throwable throwable) {
                    return;
                }
            }
            case 'Y':
            case 'y': {
                if (recordReader.level >= 0 && recordReader.level < this.elements.length) {
                    this.bodyStart = recordReader.level;
                    this.currentElement = this.elements[this.bodyStart];
                    this.busy2 = false;
                    return;
                }
                break;
            }
            case 'f': {
                if (this.fontName != null) {
                    this.dataOut.write(102);
                    this.fontName = null;
                    this.fontPath = null;
                    return;
                }
                break;
            }
            case 'k': {
                if (recordReader.category == '\0') {
                    Globals.setLogin(recordReader.name);
                } else if (recordReader.category == '\u0001') {
                    Globals.setPassword(recordReader.name);
                } else if (recordReader.category == '\u0002') {
                    Globals.setToken(recordReader.name);
                }
                if (!this.fast && this.phase == 2 && Globals.credential != null && Globals.credential.length() > 0) {
                    this.phase = 0;
                    this.items[4] = this.baseUrl;
                    this.items[0] = this.baseUrl;
                    this.items[3] = null;
                    this.page.finishPage(false);
                    return;
                }
                break;
            }
            case 'o': {
                if (this.lineCount > 0 && this.lineCount <= this.lines.length && this.lines[this.lineCount - 1] != null) {
                    this.lines[this.lineCount - 1].addItem(recordReader.key, recordReader.value, recordReader.pending);
                }
                return;
            }
            case 'v': {
                ++this.lineWidth;
                this.updateLineWidth(1);
                this.endLine();
                return;
            }
            case 'z': {
                this.lineWidth += recordReader.code;
                this.dataOut.write(122);
                this.dataOut.writeShort(recordReader.code);
                return;
            }
            default: {
                this.dataOut.write(recordReader.tag);
                Globals.lastTag = recordReader.tag;
                break;
            }
        }
    }

    private boolean prepareSpan(int height, int width) throws IOException {
        boolean bl = height > 38 || width > 38;
        if (this.lineWidth + width > this.maxWidth || bl) {
            this.endLine();
        }
        return bl;
    }

    public final void flushCommands() {
        for (int i = 0; i < this.imageIndex; ++i) {
            this.getImage(i);
        }
    }

}
