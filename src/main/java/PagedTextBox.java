/*
 * Keeps a long text in a buffer and shows it in a platform TextBox one page at a time, where a
 * page is pageSize characters and pages count from 1. The box's own string is only the visible
 * slice. storeVisiblePage writes edits to that slice back into the buffer, and updateDisplayText
 * shows the slice for pageIndex, so every method that reads the text or moves pages syncs first.
 * Copying uses absolute buffer offsets and only goes ahead if the total length has not changed
 * since the selection began. The clipboard, history, selection flag and lengths are static, so all
 * boxes share them.
 */
import java.util.Vector;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class PagedTextBox extends TextBox {

    /**
     * The whole text; the TextBox only ever holds the visible page of it.
     */
    private StringBuffer buffer = new StringBuffer();
    private int pageSize;
    /**
     * pageIndex starts at 1; maxSize is the size the device actually accepted, which may be
     * smaller than asked.
     */
    public int pageCount = 1, pageIndex = 1, maxSize;
    public static String clipboard = "";
    public static Vector history;
    private int selectionEnd, selectionStart;
    private static boolean selecting;
    /**
     * textLength is the buffer length at the last display update; lastTextLength is that length
     * when a selection began. They are compared with computeLength to detect edits.
     */
    private static int textLength, lastTextLength;
    public static int capacity;
    public GameState state;
    public int mode;

    public PagedTextBox(String title, String text, int capacity, int pageSize,
                        int style, GameState state) {
        super(title, "", capacity, style);
        // The accepted size can be less than requested, so the page size is capped to it and a
        // page always fits in the box.
        PagedTextBox.capacity = setMaxSize(capacity);
        this.pageSize = App.min(pageSize, maxSize);
        if (text != null) {
            setText(text);
        }
        this.state = state;
    }

    public final String getText() {
        String text;
        // readText syncs the visible page into the buffer first, so edits not yet stored are
        // included.
        if ((text = readText()) == null || text.length() == 0) {
            return text;
        }
        // For a phone-number box every character other than digits, parentheses, hyphen, plus and
        // space is removed. i only advances past kept characters, because deleteCharAt shifts the
        // rest left: "+1 (555) x12" becomes "+1 (555) 12".
        if (getConstraints() == TextField.PHONENUMBER) {
            StringBuffer sb = new StringBuffer(text);
            char ch;
            for (int i = 0; i < sb.length(); ) {
                if (Character.isDigit((ch = sb.charAt(i)))
                        || ch == '(' || ch == ')' || ch == '-'
                        || ch == '+' || ch == ' ') {
                    ++i;
                    continue;
                }
                sb.deleteCharAt(i);
            }
            return sb.toString();
        }
        return text;
    }

    public final void setText(String text) {
        // Replaces the whole text but keeps pageIndex, so the slice for the current page is shown.
        buffer = new StringBuffer(text);
        textLength = buffer.length();
        updateDisplayText();
    }

    public final void clear() {
        // Empties only the visible box; the buffer keeps the text.
        super.setString("");
    }

    private String readText() {
        storeVisiblePage();
        return buffer.toString();
    }

    /**
     * Reads the buffer without syncing, so edits typed into the visible page since the last sync
     * are missing.
     */
    public final String getRawText() {
        return buffer.toString();
    }
    
    public final int setMaxSize(int maxSize) {
        try {
            // On rejection the call repeats with half the size until the device accepts one. For
            // example, 8000 is tried, then 4000, then 2000, and each level stores and returns the
            // accepted value.
            return this.maxSize = super.setMaxSize(maxSize);
        } catch (Exception e) {
            // Retry with half the size if the device rejects it
            return this.maxSize = setMaxSize(maxSize >> 1);
        }
    }

    public final int getMaxSize() {
        return maxSize;
    }

    public static boolean isSelecting() {
        return selecting;
    }

    /**
     * Moving past the last page adds an empty one to type into. With 250 characters and pageSize
     * 100 there are 3 pages, and nextPage from page 3 gives page 4 with an empty slice.
     */
    public final void nextPage() {
        storeVisiblePage();
        computePageCount();
        if (pageIndex == pageCount) {
            ++pageCount;
        }
        ++pageIndex;
        updateDisplayText();
    }

    public final void previousPage() {
        // Page 1 is the lower bound, so there is nothing to sync or move.
        if (pageIndex == 1) {
            return;
        }
        storeVisiblePage();
        computePageCount();
        --pageIndex;
        updateDisplayText();
    }

    public final void setPage(int index) {
        storeVisiblePage();
        computePageCount();
        // Out-of-range requests are clamped to between 1 and the freshly computed page count.
        if (index < 1) {
            index = 1;
        }
        if (index > pageCount) {
            index = pageCount;
        }
        pageIndex = index;
        updateDisplayText();
    }

    private int computePageCount() {
        if (pageSize > 0) {
            // The count is length / pageSize + 1, so an exact multiple gets a trailing empty page:
            // 200 characters at 100 per page gives 3. When pageSize is 0 the count is left as it
            // was.
            pageCount = buffer.length() / pageSize + 1;
        }
        return pageCount;
    }

    private void storeVisiblePage() {
        // Both ends are clamped to the buffer length, so a page past the end stores its text by
        // appending. Any failure leaves the buffer as it was.
        int startPos = App.min(getPageOffset(true), buffer.length()),
            endPos = App.min(startPos + pageSize, buffer.length());
        try {
            buffer.delete(startPos, endPos).insert(startPos, super.getString());
        } catch (Exception e) {
        }
    }
    
    private void updateDisplayText() {
        // The slice is [startPos, endPos) of the buffer, clamped as in storeVisiblePage; a page
        // past the end shows empty.
        int startPos = App.min(getPageOffset(true), buffer.length()),
            endPos = App.min(startPos + pageSize, buffer.length());
        clear();
        try {
            super.setString(buffer.toString().substring(startPos, endPos));
        } catch (Exception e) {
            // a page its input mode rejects (letters in a number box) is shown as plain text
            setConstraints(TextField.ANY);
            super.setString(buffer.toString().substring(startPos, endPos));
        }
        // Recorded so startSelection can tell whether the user has changed the length of the
        // visible page since it was shown.
        textLength = buffer.length();
    }

    public final void refresh() {
        storeVisiblePage();
        computePageCount();
        updateDisplayText();
    }

    public final void startSelection() {
        resetSelection();
        // A selection starts only if the length after a sync would equal textLength. Otherwise the
        // box is resynced and no selection begins.
        if (textLength == computeLength()) {
            // Stores an absolute buffer offset: the caret in the box plus the start of the current
            // page.
            selectionStart = getCaretPosition() + getPageOffset(true);
            selecting = true;
            lastTextLength = textLength;
        } else {
            refresh();
        }
    }

    public final void resetSelection() {
        selectionEnd = selectionStart = 0;
        selecting = false;
    }

    /**
     * Works on a copy, so it gives the synced length without changing the buffer.
     */
    private int computeLength() {
        StringBuffer textBuffer = new StringBuffer(buffer.toString());
        int startPos = App.min(getPageOffset(true), textBuffer.length()),
            endPos = App.min(startPos + pageSize, textBuffer.length());
        try {
            textBuffer.delete(startPos, endPos).insert(startPos, super.getString());
        } catch (Exception e) {
        }
        return textBuffer.length();
    }

    private void endSelection() {
        selectionEnd = getCaretPosition() + getPageOffset(true);
        selecting = false;
    }

    public final void copySelection(boolean system) {
        // The copy is made only if the length still matches the one at startSelection; otherwise
        // the box is resynced and nothing is copied.
        if (lastTextLength == computeLength()) {
            endSelection();
            String text;
            if ((text = getText()) != null && text.length() > 0) {
                // The smaller offset is taken as the start and both ends are clamped to the text,
                // so a backward selection works: start 120 and end 105 copy characters 105 to 119.
                clipboard = text.substring(App.max(
                    App.min(selectionStart, selectionEnd), 0),
                                       App.min(App.max(selectionStart, selectionEnd),
                    text.length()));
                addToHistory(clipboard, system);
            }
        } else {
            refresh();
        }
        resetSelection();
    }

    public static void addToHistory(String text, boolean system) {
        // Text is added only when system is true and the text is not empty; the vector is created
        // on first use.
        if (system && text != null && text.length() > 0) {
            if (history == null) {
                history = new Vector(1);
            }
            history.addElement(text);
        }
    }

    public final void paste(boolean insert) {
        insertText(clipboard, insert);
    }

    public final void insertText(String text, boolean insert) {
        // With insert true, the position is the caret plus the page start. With insert false, it
        // is the page start plus the box's current length, which is the end of the visible page:
        // page 2, pageSize 100 and 40 characters in the box give 140. The offset is taken before
        // syncing, from the box as it is now.
        int contentPos = (insert ? getCaretPosition() : 0) + getPageOffset(insert);
        storeVisiblePage();
        // A position outside the buffer, or an empty buffer, makes the text go to the end instead.
        if (contentPos >= 0 && buffer.length() > 0
                && contentPos < buffer.length()) {
            buffer.insert(contentPos, text);
        } else {
            buffer.append(text);
        }
        computePageCount();
        updateDisplayText();
        resetSelection();
    }

    public static void clearClipboard() {
        clipboard = "";
    }

    private int getPageOffset(boolean absolutePos) {
        // (pageIndex - 1) * pageSize is the buffer offset of the page start; with absolutePos
        // false the box's current length is added to it.
        return (pageIndex - 1) * pageSize + (absolutePos ? 0 : super.size());
    }

    public final void transliterate(boolean eng) {
        // rusChars and rusStrings are parallel: the letter at an index in rusChars is replaced by
        // the string at that index in rusStrings, and the other way round.
        String[] rusStrings = App.split("", 33, '\0');
        String rusChars = "абвгдезиклмнопрстуфцыьёжйхчшщъэюя";
        storeVisiblePage();
        if (buffer == null || buffer.length() == 0) {
            return;
        }
        if (eng) {
            String engChar;
            char curChar;
            boolean isUpper;
            int index;
            for (int i = 0; i < buffer.length(); ) {
                // A character that normalizeChar changes counts as upper case, and its replacement
                // is upper-cased to match.
                isUpper = App.normalizeChar((curChar = buffer.charAt(i)))
                          != curChar;
                if ((index = rusChars.indexOf(App.normalizeChar(curChar))) != -1) {
                    buffer.deleteCharAt(i);
                    engChar = rusStrings[index];
                    if (isUpper) {
                        engChar = engChar.toUpperCase();
                    }
                    buffer.insert(i, engChar);
                    // A replacement can be longer than one character, so i skips past all of it
                    // before the next check.
                    i += rusStrings[index].length();
                    continue;
                }
                ++i;
            }
        } else {
            StringBuffer engString = new StringBuffer(0);
            boolean isUpper, dualChar;
            int index;
            for (int i = 0; i < buffer.length(); ++i) {
                dualChar = isUpper = false;
                index = -1;
                engString.setLength(0);
                // Each step compares the current and the next character, as normalized, against
                // every entry. The loop does not stop at the first match, so the last matching
                // entry wins. A two-character match removes both source characters before the
                // single letter is inserted.
                engString.append(App.normalizeChar(buffer.charAt(i)));
                if (i < buffer.length() - 1) {
                    engString.append(App.normalizeChar(buffer.charAt(i + 1)));
                }
                for (int j = 0; j < rusStrings.length; ++j) {
                    if (engString.toString().startsWith(rusStrings[j])) {
                        index = j;
                        dualChar = rusStrings[j].length() == 2;
                        isUpper = App.normalizeChar(buffer.charAt(i)) != buffer.charAt(i);
                    }
                }
                if (index != -1) {
                    buffer.deleteCharAt(i);
                    if (dualChar) {
                        buffer.deleteCharAt(i);
                    }
                    buffer.insert(i, isUpper
                                    ? App.toUpperChar(rusChars.charAt(index))
                                    : rusChars.charAt(index));
                }
            }
        }
        updateDisplayText();
    }
}
