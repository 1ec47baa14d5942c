package com.renvaro.forms.events;

import com.renvaro.common.CollectionChangedEvent;

/**
 * Receives additions to and removals from a collection.
 */
public interface CollectionChangedListener {
    /**
     * The event carries the change; the collection itself is not passed.
     */
    void onCollectionChanged(CollectionChangedEvent e);
}
