package com.renvaro.forms.formitems.validators;

import com.renvaro.forms.formelements.utils.ValidationError;

import java.util.List;

/**
 * Thrown when the page being left breaks rules; it holds one error a rule.
 */
public class FormValidationException extends RuntimeException {

    private final List<ValidationError> errors;

    public FormValidationException(List<ValidationError> errors) {
        // The message gives only the count, e.g. "3 validation errors"; the errors themselves come
        // from getErrors.
        super(errors.size() + " validation errors");
        this.errors = errors;
    }

    public List<ValidationError> getErrors() {
        return errors;
    }
}
