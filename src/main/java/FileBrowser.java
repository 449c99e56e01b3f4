import java.util.Vector;

public final class FileBrowser {
    public Vector entries;
    public Vector indexMap;
    public String currentPath = "/";
    public boolean rootMode;
    public String editName = "";
    public boolean sorted;
    public boolean loading;
    public byte lastIndex = (byte)-1;
    public boolean hasSelection;
    public int selectedIndex = -1;
    public String selectedPath;
    public Vector selectedItems = new Vector(0);
    public boolean hasSelectedItems;
    public String selectionPath;
    public boolean modified;
    public boolean parentRowPending;
    public boolean editing;
    public boolean restoreItems;
    public int typeId;
    public PagedTextBox parent;
    private String defaultName;

    public FileBrowser(int typeId, int nameKey) {
        this.entries = new Vector(0);
        this.typeId = typeId;
        this.defaultName = App.text(nameKey);
    }

    public final String getDisplayName() {
        String name = App.startsWith(this.currentPath, '/')?this.currentPath.substring(1):this.currentPath;
        if(App.endsWith(name, '/')) {
            name = name.substring(0, name.length() - 1);
        }

        return name.length() == 0?this.defaultName:name;
    }

    public final void moveSelection(int targetIndex) {
        int destination = this.mapIndex(targetIndex);
        if(!this.hasSelectedItems && this.selectedIndex != -1) {
            Object[] current = (Object[])this.entries.elementAt(this.selectedIndex);
            if(current != null) {
                this.selectedItems.addElement(current);
                this.hasSelectedItems = true;
            }
        }

        for(int i = 0; i < this.selectedItems.size(); ++i) {
            Object[] item = (Object[])this.selectedItems.elementAt(i);
            if(item != null) {
                String oldPath = (String)item[4];
                item[4] = this.currentPath;
                int newDest = this.relocate(item, -1, destination++);
                if(newDest < destination) {
                    --destination;
                }

                if(App.entryType(item) == 4) {
                    this.replacePathPrefix((new StringBuffer()).append(oldPath).append(item[1]).toString(), (new StringBuffer()).append(this.currentPath).append(item[1]).toString());
                }
            }
        }

        this.clearSelection();
        this.hasSelection = false;
        this.selectedIndex = -1;
        this.selectedPath = null;
        this.modified = true;
    }

    public final boolean enterDirectory(int index) {
        Object[] item = this.getItem(index);
        if(App.entryType(item) == 4) {
            this.currentPath = (new StringBuffer()).append(this.currentPath).append((String)item[1]).toString();
            return true;
        } else {
            return false;
        }
    }

    public final String goToParent() {
        int lastSlash = this.currentPath.lastIndexOf('/', this.currentPath.length() - 2);
        String dirName = this.currentPath.substring(lastSlash + 1);
        if(lastSlash > 0) {
            this.currentPath = this.currentPath.substring(0, lastSlash + 1);
        } else {
            this.currentPath = "/";
        }

        return dirName;
    }

    public final void selectItem(int index) {
        if(index != -1) {
            this.selectedIndex = this.mapIndex(index);
            this.selectedPath = this.currentPath;
            this.hasSelection = true;
        }
    }

    public final String describeItem(int index) {
        this.hasSelection = false;
        this.selectedPath = null;
        if(index == -1 || this.getItem(index) == null) {
            return null;
        } else {
            Object[] item = this.getItem(index);
            item[0] = App.formatUrl((String)item[0], false);
            return this.hasSelectedItems?(new StringBuffer()).append(String.valueOf(this.selectedItems.size())).append(App.text(450)).append('\u0000').toString():(new StringBuffer()).append((String)item[1]).append('\u0000').append(App.isEmpty((String)item[0])?"":item[0]).toString();
        }
    }

    public final void deleteItems(int index) {
        if(!this.hasSelectedItems) {
            Object[] current = this.getItem(index);
            if(current != null) {
                this.selectedItems.addElement(current);
                this.hasSelectedItems = true;
            }
        }

        for(int i = 0; i < this.selectedItems.size(); ++i) {
            this.removeItem((Object[])this.selectedItems.elementAt(i));
        }

        this.clearSelection();
    }

    public final int goToRoot() {
        this.hasSelection = false;
        this.selectedPath = null;
        if(this.entries != null && this.entries.size() > 1) {
            App.sortEntries(this.entries, 0, this.entries.size());
            this.currentPath = "/";
            this.modified = true;
            return this.typeId;
        } else {
            return -1;
        }
    }

    private int relocate(Object[] item, int sourceIndex, int targetIndex) {
        if(this.entries == null) {
            return -1;
        } else if(item == null) {
            return -1;
        } else {
            if(sourceIndex != -1) {
                this.entries.removeElementAt(sourceIndex);
            } else {
                sourceIndex = this.entries.indexOf(item);
                if(sourceIndex != -1) {
                    this.entries.removeElementAt(sourceIndex);
                }
            }

            if(targetIndex != -1 && targetIndex < this.entries.size()) {
                this.entries.insertElementAt(item, targetIndex);
            } else {
                this.entries.addElement(item);
            }

            this.modified = true;
            return sourceIndex;
        }
    }

    public final void setItem(Vector list, Object[] item, int index, boolean remap) {
        if(remap) {
            index = this.mapIndex(index);
        }

        if(list != null && index != -1) {
            if(index + 1 > list.size()) {
                list.setSize(index + 1);
            }

            list.setElementAt(item, index);
            if(remap) {
                this.modified = true;
            }
        }
    }

    private int mapIndex(int index) {
        if(this.indexMap == null) {
            return -1;
        } else if(index == -1) {
            return -1;
        } else {
            // outside the root, row 0 is the parent entry
            if(!this.currentPath.equals("/")) {
                --index;
            }

            return index >= 0 && index < this.indexMap.size()?((Integer)this.indexMap.elementAt(index)).intValue():-1;
        }
    }

    public final Object[] getItem(int index) {
        if(this.indexMap != null && this.entries != null) {
            if(index < 0) {
                return null;
            } else {
                if(!this.currentPath.equals("/")) {
                    --index;
                }

                return index == -1?null:(Object[])this.entries.elementAt(((Integer)this.indexMap.elementAt(index)).intValue());
            }
        } else {
            return null;
        }
    }

    public final void replacePathPrefix(String oldPrefix, String newPrefix) {
        if(this.entries != null) {
            int count = this.entries.size();
            Vector newEntries = new Vector(count);

            for(int i = 0; i < count; ++i) {
                String itemPath = (String)((Object[])this.entries.elementAt(i))[4];
                if(itemPath.startsWith(oldPrefix)) {
                    itemPath = (new StringBuffer()).append(newPrefix).append(itemPath.substring(oldPrefix.length())).toString();
                }

                ((Object[])this.entries.elementAt(i))[4] = itemPath;
                newEntries.addElement(this.entries.elementAt(i));
            }

            this.entries = newEntries;
            this.modified = true;
        }
    }

    private void removeItem(Object[] item) {
        if(this.entries != null) {
            if(item != null) {
                this.entries.removeElement(item);
                this.modified = true;
                if(App.entryType(item) == 4) {
                    String pathPrefix = (new StringBuffer()).append(this.currentPath).append(item[1]).toString();

                    for(int i = 0; i < this.entries.size(); ++i) {
                        if(((String)((Object[])this.entries.elementAt(i))[4]).startsWith(pathPrefix)) {
                            this.entries.removeElementAt(i);
                            --i;
                        }
                    }
                }

            }
        }
    }

    public final void toggleSelection(Object item) {
        if(this.selectedItems.contains(item)) {
            this.selectedItems.removeElement(item);
        } else {
            this.selectedItems.addElement(item);
        }

        this.hasSelectedItems = !this.selectedItems.isEmpty();
        this.selectionPath = this.currentPath;
    }

    public final void clearSelection() {
        if(this.selectedItems != null) {
            this.selectedItems.removeAllElements();
            this.selectionPath = null;
            this.hasSelectedItems = false;
        }
    }
}
