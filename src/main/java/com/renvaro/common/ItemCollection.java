package com.renvaro.common;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An ordered list of items, such as the options an option item offers.
 */
public class ItemCollection<T> extends ArrayList<T> {

    public ItemCollection() {
    }

    public ItemCollection(Collection<? extends T> items) {
        // Copies the items in their iteration order, so later changes to either list don't reach
        // the other.
        super(items);
    }
}
