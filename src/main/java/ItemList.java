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
    
    public final void populate() {
        int entries;
        if (state == null || state.itemLabels == null
                || state.itemSelected == null
                || state.itemSelected.length <= state.currentLevel) {
            return;
        }
        entries = size();
        while (--entries >= 0) {
            delete(entries);
        }
        entries = state.itemSelected[state.currentLevel].length;
        int index;
        String label;
        for (int i = 0; i < entries; ++i) {
            if ((label = state.itemLabels[state
                    .currentLevel][i]) == null) {
                continue;
            }
            index = append(label, null);
            if (state.showAll || state.itemSelected[state.currentLevel][i]) {
                setSelectedIndex(index,
                        state.itemSelected[state.
                        currentLevel][i]);
            }
        }
        if (! state.showAll && state.count > 50) {
            append(new StringBuffer().append(App.getString(
                98)).append("...").toString(), null);
        }
    }

    public ItemList(String title, int type, Vector items, PagedTextBox input,
                    String caption) {
        super(title, type);
        this.items = items;
        this.input = input;
        this.title = caption;
    }
}
