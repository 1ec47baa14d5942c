/*
 * Carries one user property change as an event: the source, the property's name and its value
 * before and after, set once in the constructor and only read afterwards.
 */
package com.renvaro.business;

import java.util.EventObject;

/**
 * A user property changed value.
 */
public class PropertyChangeEvent extends EventObject {
    private final String name;
    private final String oldValue;
    private final String newValue;

    /**
     * Source goes to EventObject; the three strings may be null because nothing checks them.
     */
    public PropertyChangeEvent(Object source, String name, String oldValue, String newValue) {
        super(source);
        this.name = name;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getName() {
        return name;
    }

    public String getOldValue() {
        return oldValue;
    }

    public String getNewValue() {
        return newValue;
    }
}
