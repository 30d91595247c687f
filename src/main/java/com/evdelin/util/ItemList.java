package com.evdelin.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A simple wrapper around an ArrayList.
 * @param <T> The type of items to include in the list
 */
public class ItemList<T> {
    private ArrayList<T> items = new ArrayList<>();

    public ItemList() {
    }

    public ItemList(Collection<? extends T> collection) {
        // Copies the element references once, so later changes to the source collection are not
        // seen here.
        items.addAll(collection);
    }

    public int size() {
        return items.size();
    }

    public T get(int index) {
        return items.get(index);
    }

    /**
     * Returns the backing list itself, so changes made through it change this ItemList.
     */
    public ArrayList<T> getItems() {
        return items;
    }
}
