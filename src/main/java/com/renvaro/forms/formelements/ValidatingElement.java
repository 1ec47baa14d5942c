package com.renvaro.forms.formelements;

import com.renvaro.forms.formelements.utils.ValidationError;

import java.util.Collection;

/**
 * An element whose value the navigator saves and checks before it leaves the page.
 */
public interface ValidatingElement {

    /**
     * Moves the value shown into the item.
     *
     * @throws com.renvaro.business.forms.exceptions.InvalidValueException when the value shown
     *                                                                     can't be read
     */
    void saveValue();

    /**
     * Adds an error for each rule the value breaks.
     */
    void validate(Collection<ValidationError> errors);
}
