/*
 * Wraps one value of type T together with the event's source, so a listener gets both from a
 * single object.
 */
package com.renvaro.common;

import java.util.EventObject;

/**
 * An event that carries one value.
 */
public class ValueEvent<T> extends EventObject {

    private final T value;

    public ValueEvent(Object source, T value) {
        super(source);
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
