package com.renvaro.common;

/**
 * What happened to a collection: items added, removed or replaced.
 */
public enum CollectionChangeType {
    Add,
    Remove,
    /**
     * Replace uses both index and oldIndex of the event.
     */
    Replace
}
