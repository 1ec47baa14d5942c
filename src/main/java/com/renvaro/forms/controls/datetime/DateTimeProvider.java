package com.renvaro.forms.controls.datetime;

/**
 * Gives the time picker its limits, its starting time and the date the time belongs to; any of
 * them may be null.
 */
public interface DateTimeProvider {

    TimeValue getMinTime();

    TimeValue getMaxTime();

    TimeValue getInitialTime();

    /**
     * The date limits that decide on which day the time limits hold. May be null.
     */
    DateRangeProvider getLinkedDateProvider();
}
