package com.renvaro.common;

import java.util.EventObject;

/**
 * A change to a collection: the items concerned, the index they now hold (Add, Replace) and the
 * index they held before (Remove, Replace).
 */
public class CollectionChangedEvent extends EventObject {

    private final CollectionChangeType type;
    private final Object[] items;
    private final int index;
    private final int oldIndex;

    /**
     * Nothing is checked: a null items array or a negative index is kept as passed.
     */
    public CollectionChangedEvent(Object source, CollectionChangeType type, Object[] items, int index, int oldIndex) {
        super(source);
        this.type = type;
        // Kept as given and handed out by getItems, not copied.
        this.items = items;
        this.index = index;
        this.oldIndex = oldIndex;
    }

    public CollectionChangeType getType() {
        return type;
    }

    public Object[] getItems() {
        return items;
    }

    public int getIndex() {
        return index;
    }

    public int getOldIndex() {
        return oldIndex;
    }
}
