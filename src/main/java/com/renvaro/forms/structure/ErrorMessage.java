package com.renvaro.forms.structure;

/**
 * A message telling why a value is not accepted.
 */
public class ErrorMessage {

    private final String message;

    public ErrorMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Gives the bare message, so the object can be shown directly as text.
        return message;
    }
}
