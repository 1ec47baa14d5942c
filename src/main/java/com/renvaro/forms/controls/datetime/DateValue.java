package com.renvaro.forms.controls.datetime;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * A calendar date without a time of day; the month runs from 1.
 */
public class DateValue {

    private final LocalDate date;

    public DateValue(DateTime dateTime) {
        // Keeps the day as seen in the DateTime's own zone and drops the time.
        this.date = dateTime.toLocalDate();
    }

    public DateValue(int day, int month, int year) {
        // The arguments run day, month, year, while LocalDate takes year first. An impossible date
        // such as 31 February throws.
        this.date = new LocalDate(year, month, day);
    }

    public int getYear() {
        return date.getYear();
    }

    public int getMonth() {
        return date.getMonthOfYear();
    }

    public int getDay() {
        return date.getDayOfMonth();
    }

    /** The start of the day, in the device's time zone. */
    public DateTime toDateTime() {
        return date.toDateTimeAtStartOfDay();
    }

    LocalDate toLocalDate() {
        return date;
    }
}
