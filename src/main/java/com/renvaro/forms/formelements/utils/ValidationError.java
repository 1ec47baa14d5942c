package com.renvaro.forms.formelements.utils;

/**
 * A rule a field's value breaks: the field's caption and why.
 */
public class ValidationError {

    private final String fieldName;
    private final String message;

    /**
     * Both values are kept as given; either may be null.
     */
    public ValidationError(String fieldName, String message) {
        this.fieldName = fieldName;
        this.message = message;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getMessage() {
        return message;
    }
}
