/*
 * Holds one interactive page element, such as a form field, checkbox, radio button or select list,
 * together with the value it submits and the state needed to size and draw it. The type character
 * chooses the behaviour in getHeight, getWidth and paint, and buildQuery turns the current value
 * or selection into encoded name=value text. Select lists keep their options in pages of 50 across
 * parallel keys, values and selected arrays. The list constructor sizes these arrays and addItem
 * fills them in order. open lazily builds an ItemList menu for picking options and hands it to the
 * screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// For each form item and other interactive element the original object is stored with data that
// it represents. For example, value for a text box and his appearance (caption) on the screen.
public final class GameState {

  public Image icon;
  public String caption;
  public boolean pending;

  public char type;
  public String name;
  public String value;
  public String url;
  public boolean checked;
  public boolean multi;

  /**
   * Fitted text is computed on the first paint that has text and is reused while it stays
   * non-null.
   */
  public String cachedText = null;

  /**
   * Set by paint for checkboxes, and equal to half the gap between the row height and this item's
   * height.
   */
  public int offsetY;
  public boolean enabled;
  public int formId;
  private int maxWidth;
  /**
   * Placeholder drawn in grey whenever value is null or empty.
   */
  private String prefix;
  public boolean editable;
  public int constraints;

  public ItemList menu;
  public int lastIndex = -1;
  public int fixedWidth;
  public int fixedHeight;

  // select
  public String[][] keys = null;
  /**
   * The option at index m lives at [m / 50][m % 50] in keys, values and selected.
   */
  public String[][] values = null;
  public boolean[][] selected = null;
  public int pageIndex = 0;
  public int itemCount = 0;
  /**
   * Adds two per key character in addItem.
   */
  public int byteCount = 0;
  public int filledCount = 0;

  /**
   * Number of 'x' glyph widths that a select box is measured as.
   */
  public int widthInChars = 13;

  public String extra;

  public GameState(char itemType, String itemName, String itemValue, String formUrl, int formNumber, int width, int inputStyle) {
    type = itemType;
    name = itemName;
    value = itemValue;
    url = formUrl;
    checked = false;
    multi = false;
    formId = formNumber;
    maxWidth = width;
    constraints = inputStyle;

    // set image
    icon = null;
    // The icon and placeholder depend on the url: the goto url, search urls on 'x' items, or one
    // page url whose field is named t.
    if (formUrl != null) {
      if (formUrl.equals("goto:///")) {
        icon = App.icons[16];
        prefix = "www.";
      } else if (formUrl.startsWith("search:///")
          && itemType == 'x') {
        int index = App.findSearch(formUrl);
        // When findSearch gives -1, a fixed caption and icon are used, and the early return skips
        // narrowing maxWidth. When it gives -2, the item is pending, which paint shows with the
        // highlight fill.
        if (index == -1) {
          prefix = App.text(97);
          caption = App.text(51);
          icon = App.icons[0];
          return;
        } else if (index == -2) pending = true;
        else {
          pending = false;
          caption = prefix = (String) App.searchEngineField(index, 1);
          byte[] image;
          if ((image = (byte[]) App.searchEngineField(index, 2)) != null)
            icon = App.loadImage("setsrh:///" + index, image);
        }
        // Reserves a square for the icon: a field 22 high narrows a 100 wide field to 77.
        maxWidth -= getHeight() + 1;
      } else if (formUrl.equals(App.pageUrl(101)) && itemName.equals("t")
          && App.pendingIcon != null && App.pendingIcon.length > 0)
        icon = Image.createImage(App.pendingIcon, 0, App.pendingIcon.length);

      extra = null;
    }
  }

  public GameState(char itemType, String itemName, String itemValue, String formUrl, boolean isChecked, int formNumber, int width) {
    this(itemType, itemName, itemValue, formUrl, formNumber, width, 0);
    checked = isChecked;
    extra = null;
  }

  /**
   * For 120 items there are 2 full pages with 20 left over, so the pages are sized 50, 50 and 20.
   * For 100 items there are exactly two pages, since a remainder of 0 adds none.
   */
  public GameState(char itemType, String itemName, String itemValue, String formUrl, int formNumber, int width, boolean many, int items) {
    this(itemType, itemName, itemValue, formUrl, formNumber, width, 0);

    multi = many;
    itemCount = items;
    int pages = items / 50;
    int rest = items % 50;
    keys = new String[pages + (rest > 0 ? 1 : 0)][];
    values = new String[pages + (rest > 0 ? 1 : 0)][];
    selected = new boolean[pages + (rest > 0 ? 1 : 0)][];

    for (int i = 0; i < pages + (rest > 0 ? 1 : 0); i++) {
      keys[i] = new String[i == pages ? rest : 50];
      values[i] = new String[i == pages ? rest : 50];
      selected[i] = new boolean[i == pages ? rest : 50];
    }

    extra = null;
  }

  public final String getCaption() {
    if (caption != null) return caption;
    else return App.text(44);
  }

  /**
   * Returns null in compact mode, so callers fall back to drawn primitives or font height.
   */
  private Image getStateIcon() {
    Image image = null;
    if (type == 'c' && !App.compact) image = !checked ? App.icons[25] : App.icons[26];
    else if (type == 'r' && !App.compact) image = !checked ? App.icons[27] : App.icons[28];
    return image;
  }

  /**
   * Other types get the font height plus 8 of padding, raised to at least the icon height for 'x'
   * and at least 12 for '%'. With a 14 pixel font, a text field is 22 high.
   */
  public final int getHeight() {
    if (this.type == 'h') return 0;
    if (this.type == 'i') return fixedHeight;

    Image image = null;
    if (this.type == 'c' || this.type == 'r') {
      if ((image = getStateIcon()) != null)
        return (short) (image.getHeight() + 2);
      else return App.fontHeight(BrowserScreen.font, false);
    }

    short height = App.fontHeight(BrowserScreen.font, false);
    if (this.type == 'x' && icon != null)
      height = (short) App.max(icon.getHeight(), height);
    if (this.type == '%')
      height = (short) App.max(12, height);
    return (short) (height + 8);
  }

  /**
   * The size flag changes only the checkbox and radio padding, 1 instead of 5 pixels.
   */
  public final int getWidth(boolean size) {
    if (this.type == 'h') return 0;
    if (this.type == 'i') return fixedWidth;

    Image image = null;
    if (this.type == '%')
      return getHeight();
    else if (this.type == 'x' || this.type == 'p'
        || this.type == 'a')
      return maxWidth;
    else if (this.type == 'c' || this.type == 'r') {
      if ((image = getStateIcon()) != null)
        return image.getWidth() + (size ? 1 : 5);
      else return App.fontHeight(BrowserScreen.font, false);
    }

    // A select box measures one 'x', multiplies by widthInChars and adds its height for the arrow
    // square. With 'x' 7 wide and height 22, that gives 7*13+22+9 = 122 before the maxWidth cap.
    int width = App.measureText(BrowserScreen.font,
        this.type != 's' ?
            value :
            "x", false);

    width = this.type != 's' ?
        width :
        width * widthInChars + getHeight();

    width += 9;

    return App.min(width, maxWidth);
  }

  public final void paint(Graphics g, int x, int y, int height) {
    if (type == 'h' || type == 'i') return;

    // The drawn box starts one pixel in and is getWidth minus 3 by getHeight minus 3.
    int w = getWidth(false) - 1;
    int h = getHeight() - 1;
    x++;
    y++;
    w -= 2;
    h -= 2;
    int fill = 0xF8F8F8;
    int highlight = 0xCCCCCC;
    int ink = 0x222222;
    int outline = 0x000000;

    if (type == 'b' || type == 'u' || type == 'e') fill = 0xffffff;
    if (type == 's' || type == '%') outline = 0x555555;

    if (type == 'c') {
      // Shift binds looser than minus, so a 30 high row and a 20 high box give an offset of 5.
      offsetY = height - getHeight() >> 1;
      y += offsetY;
      Image stateIcon;
      // A state icon is the whole drawing; without one, a frame is drawn and a checked box gets a
      // cross.
      if ((stateIcon = getStateIcon()) != null) {
        g.drawImage(stateIcon, x, y, Graphics.TOP | Graphics.LEFT);
        return;
      }
      App.drawFrame(g, fill, x, y, w, h, stateIcon);
      if (checked) {
        x += 2;
        y += 2;
        w -= 4;
        h -= 4;
        g.setColor(ink);
        g.drawLine(x, y, x + w, y + h);
        g.drawLine(x + w, y, x, y + h);
      }
    } else if (type == 'r') {
      int sw = 8;
      Image stateIcon;
      if ((stateIcon = getStateIcon()) != null) {
        g.drawImage(stateIcon, x, y, Graphics.TOP | Graphics.LEFT);
        return;
      }
      // Both offsets use w, which centres the 8 pixel circle in a square of side w.
      int sx = x + (w - sw >> 1);
      int sy = y + (w - sw >> 1);
      g.setColor(fill);
      g.fillArc(sx, sy, sw, sw, 0, 360);
      g.setColor(outline);
      g.drawArc(sx, sy, sw, sw, 0, 360);
      if (checked) {
        int iw = sw - 2;
        int ix = sx + (sw - iw >> 1);
        int iy = sy + (sw - iw >> 1);
        g.setColor(ink);
        g.fillArc(ix, iy, iw, iw, 0, 360);
      }
    } else {
      String text = value;
      if (prefix != null)
        if (text == null || text.length() == 0) {
          text = prefix;
          ink = 0x888888;
        } else ink = 0x000000;

      // The field shows one asterisk per character of the value.
      if (type == 'p') {
        text = "";
        for (int i = 0; i < value.length(); i++)
          text += "*";
      }

      if (type == 'x' || type == 'p' || type == 'a' ||
          type == 's' || type == '%') {
        if (type != '%') App.drawFrame(g, pending ? highlight : fill,
            x, y, w, h, icon);

        if (type == 's' || type == '%') {
          if (type == '%') App.fillRect(g, x + w - h, y, h + 1, h);
          else App.fillRect(g, x + w - h + 1, y, h, h);
          // drop-down arrow
          g.setColor(0x000000);
          // Four lines of length 6, 4, 2 and 0, each one pixel further right and down, form the
          // downward arrow.
          int left = x + w - (h >> 1) - 3;
          int top = y + (h >> 1) - 1;
          for (int dx = 6; dx >= 0; dx -= 2) {
            g.drawLine(left, top, left + dx, top);
            left++;
            top++;
          }
          // Leaves the arrow square out of the text area.
          w -= h;
        }

        // Pads the text 3 pixels inside the frame.
        x += 3;
        y += 3;
        w -= 6;
        h -= 6;
      }

      if (type == 'b' || type == 'u' || type == 'e') {
        App.fillRect(g, x, y, w + 1, h);
        x += 3;
        y += 3;
        w -= 6;
        h -= 6;
      }
      g.setColor(ink);
      // The clip is saved so text is confined to the box, and it is restored after drawing.
      int cx = g.getClipX();
      int cy = g.getClipY();
      int cw = g.getClipWidth();
      int ch = g.getClipHeight();
      g.clipRect(x, y, w + 1, h + 1);
      String selection = "";
      // Shows the one selected key, or "..." as soon as a second selected option is found.
      if (type == 's' && selected != null && keys != null) {
        int count = 0;
        for (int m = 0; m < itemCount; m++) {
          if (selected[m / 50][m % 50] && keys[m / 50][m % 50] != null) {
            if (count != 0) {
              count++;
              selection = "...";
              break;
            }
            count++;
            selection = keys[m / 50][m % 50];
          }
        }

        if (count > 0) text = selection;
      }

      if (text != null && text.length() > 0) {
        if (cachedText == null)
          cachedText = App.fitText(BrowserScreen.font, text, w, false, true);

        // Text starts after the icon plus a 3 pixel gap.
        App.drawText(g, BrowserScreen.font, cachedText,
            icon == null ? x : x + icon.getWidth() + 3, y,
            Graphics.TOP | Graphics.LEFT, fill, false);
      }

      g.setClip(cx, cy, cw, ch);
    }
  }

  /**
   * Clears every page and then marks the index on the current page only, and only if that slot
   * holds a value. Out of range indexes are ignored.
   */
  public final void select(int index) {
    if (type != 's' || selected == null) return;
    if (index < 0 || index >= selected[pageIndex].length) return;
    for (int i = 0; i < selected.length; i++)
      selected[i] = new boolean[selected[i].length];
    if (values[pageIndex][index] != null) selected[pageIndex][index] = true;
  }

  /**
   * The caller's array is changed in place, with options that have no value unset, and then stored
   * as the current page. It is rejected if it is longer than filledCount or than that page.
   */
  public final void setSelection(boolean[] items) {
    if (type != 's' || selected == null) return;
    if (items.length > filledCount || values.length <= pageIndex
        || items.length > selected[pageIndex].length) return;
    for (int i = 0; i < items.length; i++)
      if (items[i] && values[pageIndex][i] == null)
        items[i] = false;
    selected[pageIndex] = items;
  }

  /**
   * For a select list, each selected option adds name=value, joined by &. Two picks a and b under
   * name n give n=a&n=b, encoded.
   */
  public final String buildQuery() {
    if (type == 's') {
      StringBuffer sb = new StringBuffer(0);
      boolean first = true;
      for (int i = 0; i < this.itemCount; i++) {
        String optionValue = values[i / 50][i % 50];
        if (selected[i / 50][i % 50]) {
          if (!first) sb.append("&");
          first = false;
          sb.append(App.encode(name, true, true)).
              append("=").append(App.encode(optionValue, true, true));
        }
      }
      return sb.toString();
    } else if (name != null && value != null && type != 'o') {
      // value itself is overwritten with base64 of App.getEncodedText(true), so the stored value
      // changes too.
      if (App.needsEncoding(name) && App.useUtf8) {
        value = new String(App.base64(App.getEncodedText(true).getBytes(),
            0, App.getEncodedText(true).length()));
      }
      return
          App.encode(name, true, true)
          + "=" + App.encode(value, true, true) + App.formatExtra(extra);
    } else return "";
  }

  /**
   * Appends at position filledCount. Null input or a full list is ignored. A selected option in a
   * single-choice list moves pageIndex to its page.
   */
  public final void addItem(String key, String optionValue, boolean sel) {
    if (key == null || optionValue == null) return;
    if (type != 's' || keys == null || values == null || selected == null
        || filledCount >= itemCount) return;
    int page = filledCount / 50;
    int pos = filledCount % 50;
    keys[page][pos] = key;
    values[page][pos] = optionValue;
    selected[page][pos] = sel;
    if (!multi && sel) pageIndex = page;
    byteCount += key.length() << 1;
    filledCount++;
    widthInChars = 13;
  }

  /**
   * The menu is built once: MULTIPLE for multi-select lists, EXCLUSIVE on device types 1 and 3,
   * IMPLICIT otherwise. The more command appears only when there are over 50 options, which means
   * more than one page.
   */
  public final void open(BrowserScreen screen, int key) {
    try {
      if (App.fullScreen) screen.setFullScreenMode(false);

      if (menu == null) {
        if (type == 's' && multi) menu =
            new ItemList(App.text(45), Choice.MULTIPLE, this);
        else if (App.deviceType != 1
            && App.deviceType != 3) menu =
            new ItemList(App.text(45), Choice.IMPLICIT, this);
        else menu = new ItemList(App.text(45), Choice.EXCLUSIVE, this);

        menu.addCommand(BrowserScreen.selectCommand);
        menu.addCommand(BrowserScreen.infoCommand);
        if (itemCount > 50) menu.addCommand(BrowserScreen.moreCommand);
        App.populateMenu(menu);
        menu.setCommandListener(screen);
      }

      boolean small = App.smallScreen;
      // The hint is set only on small screens when the item was opened with FIRE.
      if (small && key == Canvas.FIRE)  screen.fullScreenHint = true;
      else screen.fullScreenHint = false;

      screen.menuRef = menu;
      screen.menuActive = false;
      App.show(screen);
      screen.timer.schedule(new TimedAction(14), 10);
    } catch (Exception e) {
      // Any failure while opening is shown on the screen instead of being thrown.
      screen.showError(e.toString());
    }
  }
}
