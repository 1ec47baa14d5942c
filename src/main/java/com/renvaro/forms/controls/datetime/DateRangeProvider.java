package com.renvaro.forms.controls.datetime;

/**
 * Gives the date picker its limits and its starting date; any of them may be null.
 */
public interface DateRangeProvider {

    DateValue getMinDate();

    DateValue getMaxDate();

    /**
     * Null makes the picker start at today.
     */
    DateValue getInitialDate();
}
