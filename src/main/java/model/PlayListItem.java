/*
 * Holds a play list's name and the list of its items. getCount reads the size of whatever list is
 * currently held.
 */
package model;

import java.util.ArrayList;

/**
 * A named play list and its files.
 */
public class PlayListItem {
    private String name = "";
    private ArrayList<MediaItem> items = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the held list itself, so adding to it changes this play list.
     */
    public ArrayList<MediaItem> getItems() {
        return items;
    }

    /**
     * Replaces the reference; the list passed in is stored as it is.
     */
    public void setItems(ArrayList<MediaItem> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }
}
