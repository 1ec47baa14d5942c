package com.renvaro.common;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A thread-safe list of listeners: dispatch(event) hands the event to each listener through
 * the subclass's dispatch(listener, event).
 */
public abstract class ListenerDispatcher<L, E> {

    private final CopyOnWriteArrayList<L> listeners = new CopyOnWriteArrayList<>();

    public void addListener(L listener) {
        // A listener added twice is held once, so it receives each event once.
        listeners.addIfAbsent(listener);
    }

    public void removeListener(L listener) {
        listeners.remove(listener);
    }

    public boolean hasListeners() {
        return !listeners.isEmpty();
    }

    public void dispatch(E event) {
        // Iterates a snapshot, so listeners added or removed during a dispatch take effect from
        // the next event.
        for (L listener : listeners) {
            dispatch(listener, event);
        }
    }

    protected abstract void dispatch(L listener, E event);
}
