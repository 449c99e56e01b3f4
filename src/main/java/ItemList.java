/*
 * Shows the current page of a GameState's options as a platform List and rebuilds the rows from
 * that state on request. A second constructor fills the items, input and title fields instead of
 * state, and populate does nothing for such a list.
 */
import java.util.Vector;

import javax.microedition.lcdui.List;

public final class ItemList extends List {

    public GameState state;
    public Vector items;
    public String title;
    public PagedTextBox input;

    public ItemList(String title, int type, GameState state) {
        super(title, type);
        this.state = state;
    }
    
    /**
     * Returns without touching the rows when state lacks keys or selection flags, or when
     * pageIndex is past the last page. Otherwise it deletes every row from the end backwards and
     * appends one row per non-null key. A null key is skipped, so row indices can then differ from
     * key indices.
     */
    public final void populate() {
        int count;
        if (state == null || state.keys == null
                || state.selected == null
                || state.selected.length <= state.pageIndex) {
            return;
        }
        count = size();
        while (--count >= 0) {
            delete(count);
        }
        count = state.selected[state.pageIndex].length;
        int index;
        String label;
        for (int i = 0; i < count; ++i) {
            if ((label = state.keys[state
                    .pageIndex][i]) == null) {
                continue;
            }
            index = append(label, null);
            // Multiple-choice lists copy every flag; other lists only mark the row whose flag is
            // set, leaving the list's default choice alone otherwise.
            if (state.multi || state.selected[state.pageIndex][i]) {
                setSelectedIndex(index,
                        state.selected[state.
                        pageIndex][i]);
            }
        }
        // Single-choice lists with more than 50 items get one extra row, text 98 followed by
        // "...", after the real options.
        if (! state.multi && state.itemCount > 50) {
            append(new StringBuffer().append(App.text(
                98)).append("...").toString(), null);
        }
    }

    public ItemList(String title, int type, Vector items, PagedTextBox input,
                    String caption) {
        super(title, type);
        // Here the title field holds the caption argument, while the list's own title comes from
        // the first argument.
        this.items = items;
        this.input = input;
        this.title = caption;
    }
}
