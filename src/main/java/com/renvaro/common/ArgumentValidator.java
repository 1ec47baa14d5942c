package com.renvaro.common;

/**
 * Checks on the arguments that a method is given.
 */
public final class ArgumentValidator {

    private ArgumentValidator() {
    }

    public static void checkNotNull(Object value, String name) {
        if (value == null) {
            // The message names the argument, as in "formId must not be null".
            throw new IllegalArgumentException(name + " must not be null");
        }
    }
}
