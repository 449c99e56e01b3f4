import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import javax.microedition.lcdui.Image;

public final class Page
        extends OutputStream
        implements Runnable {

    public static boolean debugMode2 =
            false;

    public BrowserView page;

    public ByteArrayOutputStream buffer;

    public String text =
            "";

    public byte[] data;

    public int[] groupStart;

    public int[] values;

    public int count;

    public boolean autoBreak;

    public boolean fast;

    public boolean enabled;

    public boolean dirty =
            false;

    public boolean loaded2 =
            false;

    public boolean failed =
            false;

    public boolean ready;

    public boolean closed =
            false;

    public int pageIndex;

    public int bodyLength;

    public int cursor;

    public int depth;

    public int cursorIndex;

    public short currentLine;

    private short lastWidth;

    public boolean hasSelection;

    public int maxLineWidth;

    public int[] fontFlags;

    public short[] formats;

    public int[] breakPositions;

    public short[] lineAlign;

    public boolean[] flags;

    public Image[] images;

    public int imageCount;

    private short entryCount;

    public String[] labels;

    public short[] codes;

    public int[] ids;

    public int[] offsets;

    public short[] attrs;

    public short[] attrWidths;

    public boolean secure;

    public boolean alternateMode;

    public boolean canDraw;

    private BrowserScreen owner;

    private DataOutputStream dataOut;

    private boolean busy2;

    private int lineWidth;

    private int alignment;

    private byte encoding;

    private ByteArrayOutputStream bufferStream;

    private int[] imageIds;

    private short itemIndex;

    private int fontDepth;

    private int bodyStart;

    private String attributes;

    private int lineSpacing;

    private int maxWidth;

    private FontStyle currentElement;

    private byte[] scratch;

    public final Image getImage(int index) {
        // Indices from 32566 upward select built-in images
        if (!this.ready) {
            if (index >= 32766) {
                return App.systemIcons[index - 32766];
            }

            if (index >= 32666 && this.page.headers != null) {
                return (Image) this.page.headers.get(this.page.fields[index - 32666]);
            }

            if (index >= 32566) {
                return App.stockIcons[index - 32566];
            }
        }

        if (index >= 0 && index < this.imageCount) {
            if (App.cacheImages) {
                if (this.images == null) {
                    this.images = new Image[this.imageCount];
                }

                if (this.images[index] != null) {
                    return this.images[index];
                }
            }

            Object pending = null;

            try {
                short nameLength = App.readShort(this.data, this.imageIds[index] + 1 + 7);
                int length;
                if (!this.ready) {
                    length = App.readInt(this.data, this.imageIds[index] + 1 + 7 + 2 + nameLength);
                } else {
                    length = App.readShort(this.data, this.imageIds[index] + 1 + 7 + 2 + nameLength);
                }

                int sizeBytes = 4;
                if (this.ready) {
                    sizeBytes = 2;
                }

                int start;
                if ((start = this.imageIds[index] + 1 + 7 + 2 + nameLength + sizeBytes) < 0 || length < 1 || start + length >= this.data.length) {
                    return null;
                }

                Image image = App.createImage(this.data, start, length);
                if (App.cacheImages) {
                    this.images[index] = image;
                }

                return image;
            } catch (OutOfMemoryError error) {
                if (this.owner != null) {
                    this.owner.reportError(0, this.page);
                }

                return null;
            } catch (Throwable error) {
                return null;
            }
        } else {
            return null;
        }
    }

    public final byte[] getImageBytes(int index) {
        if (index >= 0 && index < this.imageIds.length) {
            try {
                short nameLength = App.readShort(this.data, this.imageIds[index] + 1 + 7);
                int length;
                if (!this.ready) {
                    length = App.readInt(this.data, this.imageIds[index] + 1 + 7 + 2 + nameLength);
                } else {
                    length = App.readShort(this.data, this.imageIds[index] + 1 + 7 + 2 + nameLength);
                }

                int sizeBytes = 4;
                if (this.ready) {
                    sizeBytes = 2;
                }

                int start;
                if ((start = this.imageIds[index] + 1 + 7 + 2 + nameLength + sizeBytes) < 0 || length < 1 || start + length >= this.data.length) {
                    return null;
                } else {
                    byte[] bytes = new byte[length];
                    System.arraycopy(this.data, start, bytes, 0, length);
                    return bytes;
                }
            } catch (Throwable error) {
                return null;
            }
        } else {
            return null;
        }
    }

    private void addMark(int offset) {
        if (this.entryCount >= this.ids.length) {
            this.ids = App.resize(this.ids, this.ids.length + 10);
            this.attrs = App.resize(this.attrs, this.attrs.length + 10);
            this.attrWidths = App.resize(this.attrWidths, this.attrWidths.length + 10);
            this.offsets = App.resize(this.offsets, this.offsets.length + 10);
        }

        this.ids[this.entryCount] = offset;
        this.attrs[this.entryCount] = this.currentLine;
        this.attrWidths[this.entryCount] = this.currentLine;
        this.itemIndex = this.entryCount;
        ++this.entryCount;
    }

    private void writeText(char tag, char[] chars, int offset, int length, boolean withBreak, boolean literal) throws IOException {
        if (this.lineWidth == 0 && chars[offset] == 32 && !literal) {
            ++offset;
            --length;
        }

        int textWidth = -this.lineWidth;
        int fitted = literal ? length : this.fitText(chars, offset, length);
        textWidth += this.lineWidth;
        if (fitted == 0) {
            if (!literal) {
                this.endLine();
            }

        } else {
            if (this.currentElement != null && this.currentElement.font != null) {
                this.updateLineWidth(App.lineHeight(this.currentElement.font, this.enabled));
                this.alignment = this.currentElement.padY;
            }

            if (withBreak) {
                this.writeBreakTag();
            }

            this.dataOut.write(literal ? 85 : tag);
            int byteCount = App.encodeChars(chars, offset, literal ? length : fitted, this.scratch, 3, false);
            this.scratch[0] = (byte) App.limit(textWidth, 255);
            App.writeShort((short) byteCount, this.scratch, 1);
            this.dataOut.write(this.scratch, 0, byteCount + 3);
            offset += fitted;
        }

        // Whatever did not fit goes on to the next line
        if (fitted < length) {
            this.writeText(tag, chars, offset, length - fitted, false, literal);
        }
    }

    private int measureText(char[] chars, int offset, int length) {
        if (this.currentElement == null) {
            return 0;
        } else {
            return this.currentElement.font == null ? 0 : App.charsWidth(this.currentElement.font, chars, offset, length, this.enabled);
        }
    }

    private int fitText(char[] chars, int offset, int length) {
        int remaining = length;
        if (this.lineWidth > this.maxWidth) {
            return 0;
        } else {
            while (remaining > 0) {
                int wordLength;
                for (wordLength = chars[offset] != ' ' ? 0 : 1; wordLength < remaining; ++wordLength) {
                    if ((chars[offset + wordLength] == '-') || (chars[offset + wordLength] == ' ' && wordLength < remaining - 1)) {
                        ++wordLength;
                        break;
                    }
                }

                int wordWidth = this.measureText(chars, offset, wordLength);
                this.lineWidth += wordWidth;
                if (this.lineWidth > this.maxWidth) {
                    // A single word wider than the line is split inside the word
                    if (this.lineWidth == wordWidth) {
                        this.lineWidth -= wordWidth;
                        int splitLength = wordLength * (this.maxWidth * 100 / wordWidth) / 100;
                        int splitWidth;
                        if ((splitWidth = this.measureText(chars, offset, splitLength)) < this.lineWidth) {
                            while (true) {
                                ++splitLength;
                                if (splitWidth >= this.maxWidth) {
                                    break;
                                }

                                splitWidth += this.measureText(chars, offset + splitLength - 1, 1);
                            }
                        } else {
                            while (true) {
                                --splitLength;
                                if (splitWidth < this.maxWidth) {
                                    break;
                                }

                                splitWidth -= this.measureText(chars, offset + splitLength + 1, 1);
                            }
                        }

                        this.lineWidth += splitWidth;
                        return splitLength - 1;
                    }

                    this.lineWidth -= wordWidth;
                    return length - remaining;
                }

                remaining -= wordLength;
                offset += wordLength;
            }

            return length;
        }
    }

    private void writeBreakTag() throws IOException {
        if (this.bodyStart != -1 && !this.busy2) {
            if (this.bodyStart <= 255) {
                this.dataOut.write(89);
                this.dataOut.writeByte(this.bodyStart);
            } else {
                this.dataOut.write(121);
                this.dataOut.writeShort(this.bodyStart);
            }

            this.busy2 = true;
        }
    }

    private void updateLineWidth(int height) {
        if (!this.hasSelection && this.formats[this.currentLine] < height) {
            this.formats[this.currentLine] = (short) height;
        }

    }

    private void endLine() throws IOException {
        if (this.lineWidth == 0) {
            return;
        }

        if (this.lineWidth > this.maxLineWidth) {
            this.maxLineWidth = this.lineWidth;
        }

        this.busy2 = false;
        if (this.hasSelection) {
            this.lineWidth = 0;
        } else {
            this.formats[this.currentLine] += this.lineSpacing;
            switch (this.alignment) {
                case 0:
                    this.lineAlign[this.currentLine] = 0;
                    break;
                case 1:
                    this.lineAlign[this.currentLine] = (short) (this.maxWidth - this.lineWidth >> 1);
                    break;
                case 2:
                    this.lineAlign[this.currentLine] = (short) (this.maxWidth - this.lineWidth);
            }

            ++this.currentLine;
            this.fontFlags[this.currentLine] = this.bufferStream.size();
            this.lineWidth = 0;
            this.writeBreakTag();

            if (this.dataOut != null) {
                this.dataOut.write(68);
                this.dataOut.writeShort(this.lastWidth);
            }

        }
    }

    public final int findLineIndex(int y) {
        int position = App.contentOffset(y);
        int previous = 0;

        for (int line = 0; line <= this.currentLine; ++line) {
            int end = this.breakPositions[line];
            if (position >= previous && position <= end) {
                return line;
            }

            previous = end;
        }

        return -1;
    }

    public final int findNextMark(int offset, boolean wrap, boolean skipLeading) {
        if (this.offsets == null) {
            return -1;
        } else {
            int mark;
            for (int index = 0; index < this.entryCount; ++index) {
                if ((mark = this.ids[index]) > offset && (!skipLeading || index >= this.encoding) && this.isRangeEnabled(this.lineForOffset(mark))) {
                    return mark;
                }
            }

            if (wrap) {
                return this.findNextMark(0, false, skipLeading);
            } else {
                return -1;
            }
        }
    }

    public final int findMarkIndex(int offset) {
        return this.data != null && offset >= 0 && offset <= this.data.length ? App.indexOf(this.ids, this.entryCount, offset) : -1;
    }

    public final int findPrevMark(int offset, boolean wrap) {
        int index = this.entryCount;

        int mark;
        while (--index >= 0) {
            if ((mark = this.ids[index]) < offset && this.isRangeEnabled(this.lineForOffset(mark))) {
                return mark;
            }
        }

        return wrap && this.data != null ? this.findPrevMark(this.data.length, false) : -1;
    }

    public final String getStringAt(int offset) {
        // Only records with one of these tags hold a string
        if (this.data != null && offset >= 0 && offset < this.data.length && (this.data[offset] == 76 || this.data[offset] == 87 || this.data[offset] == 94 || this.data[offset] == 80 || this.data[offset] == 109 || this.data[offset] == 90)) {
            synchronized (this) {
                try {
                    return new String(App.charBuffer, 0, App.decodeChars(this.data, offset + 3, App.readShort(this.data, offset + 1), App.charBuffer, 0));
                } catch (Exception e) {
                    return null;
                }
            }
        } else {
            return null;
        }
    }

    public final String[] getStringsAt(int offset) {
        if (offset >= 0 && offset < this.data.length && (this.data[offset] == 76 || this.data[offset] == 87 || this.data[offset] == 94 || this.data[offset] == 80 || this.data[offset] == 109 || this.data[offset] == 90)) {
            synchronized (this) {
                try {
                    return (String[]) App.parseElement(offset, this, false, 512, (String) null, false, false, false).firstElement();
                } catch (Exception e) {
                    return null;
                }
            }
        } else {
            return null;
        }
    }

    public final int lookupId(String label) {
        int result = -1;
        if (label != null && label.length() > 0 && this.labels != null && this.codes != null) {
            for (int index = 0; index < this.labels.length; ++index) {
                if (this.labels[index].equals(label)) {
                    return this.codes[index];
                }
            }

            return result;
        } else {
            return result;
        }
    }

    private boolean jumpToLink(String name, int offset, boolean raw, boolean extended) {
        if (name != null && name.length() > 0 && offset >= 0 && offset < this.data.length) {
            try {
                int found = 0;
                Object result;
                if ((result = App.parseElement(offset, this, true, 512, raw ? name : App.normalizeName(name), raw, extended, false).firstElement()) instanceof String) {
                    int target = App.parseInt((String) result, 0);
                    int line = 0;

                    while (true) {
                        if (line < this.fontFlags.length - 1) {
                            if (this.fontFlags[line] != target && (this.fontFlags[line > 1 ? line - 1 : 0] >= target || this.fontFlags[line < this.fontFlags.length - 2 ? line + 1 : this.fontFlags.length - 1] <= target)) {
                                ++line;
                                continue;
                            }

                            offset = line;
                        }

                        if (offset > 0) {
                            this.page.scrollToLink(offset);
                            return true;
                        }
                        break;
                    }
                }

                return false;
            } catch (Exception e) {
                return false;
            } finally {
                App.loader.setLoading(false, this.page);
            }
        } else {
            return false;
        }
    }

    public final int byteAt(int offset) {
        if (this.data != null && offset >= 0 && offset < this.data.length) {
            return this.data[offset];
        } else {
            return -1;
        }
    }

    public final int lineForOffset(int offset) {
        int low = 0;
        int high = this.currentLine;

        // Binary search over the line start offsets
        while (high - low > 1) {
            int middle = high + low >> 1;
            if (this.fontFlags[middle] < offset) {
                low = middle;
                continue;
            }

            high = middle;
        }

        return this.fontFlags[high] < offset ? high : low;
    }

    private void appendAttribute(String key, String value) {
        if (key != null && value != null && value.length() != 0) {
            StringBuffer buffer = new StringBuffer(0);
            if (this.attributes != null) {
                buffer.append(this.attributes).append('\u0000');
            }

            this.attributes = buffer.append(key).append("=").append(value).toString();
        }
    }

    private void appendCharAttribute(char key, String value) {
        if (value != null && value.length() != 0) {
            StringBuffer buffer = new StringBuffer(0);
            if (this.attributes != null) {
                buffer.append(this.attributes).append('\u0000');
            }

            this.attributes = buffer.append(key).append("=").append(value).toString();
        }
    }

    private void appendEncodedAttribute(String key, String value) {
        if (value == null) {
            return;
        }
        String encoded = App.encode(value);
        if (encoded != null && encoded.length() != 0) {
            this.appendAttribute(key, encoded);
        }
    }

    private void appendEncodedCharAttribute(char key, String value) {
        if (value == null) {
            return;
        } else {
            String encoded;
            if ((encoded = App.encode(value)) != null && encoded.length() != 0) {
                this.appendCharAttribute(key, encoded);
            }

        }
    }

    public final void write(int value) {
    }

    private int findRangeIndex(int line) {
        for (int index = 0; index < this.count; ++index) {
            if (line >= this.groupStart[index] && line <= this.values[index]) {
                return index;
            }
        }

        return -1;
    }

    public final boolean isRangeEnabled(int line) {
        int index;
        if ((index = this.findRangeIndex(line)) == -1) {
            return true;
        } else {
            return this.flags[index];
        }
    }

    public final void setRangeEnabled(int line, boolean enabled) {
        int index;
        if ((index = this.findRangeIndex(line)) != -1) {
            if (this.flags[index] == enabled) {
                return;
            }

            this.flags[index] = enabled;
            int end = this.values[index];
            int shift = 0;

            // Shift the break positions of this range and all lines after it
            for (int current = this.groupStart[index]; current <= this.currentLine; ++current) {
                if (current <= end) {
                    shift += enabled ? this.formats[current] : -this.formats[current];
                }

                this.breakPositions[current] += shift;
            }

            this.bodyLength = this.breakPositions[this.currentLine];
            if (this.bodyLength <= this.page.height) {
                this.page.scrollOffset = 0;
            }

            this.owner.repaint();
        }

    }

}
