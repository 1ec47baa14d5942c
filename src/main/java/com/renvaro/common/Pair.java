/*
 * Holds two values of independent types, set once at construction and read back through first()
 * and second().
 */
package com.renvaro.common;

/**
 * An immutable pair of values.
 */
public class Pair<F, S> {

    private final F first;
    private final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public F first() {
        return first;
    }

    public S second() {
        return second;
    }
}
