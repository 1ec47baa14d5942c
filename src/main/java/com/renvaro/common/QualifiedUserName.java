package com.renvaro.common;

/**
 * A user's name as the Identity service qualifies it; it is kept on the account as text and read
 * back with the constructor.
 */
public final class QualifiedUserName {

    private final String name;

    public QualifiedUserName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Returns the name exactly as given, so it round-trips through the constructor.
        return name;
    }
}
