/*
 * Holds a time of day cut to hour and minute. Every constructor goes through the hour-and-minute
 * one, so seconds and smaller are dropped before any comparison.
 */
package com.renvaro.forms.controls.datetime;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;

/**
 * A time of day to the minute.
 */
public class TimeValue {

    private final LocalTime time;

    public TimeValue(DateTime dateTime) {
        this(dateTime.getHourOfDay(), dateTime.getMinuteOfHour());
    }

    public TimeValue(LocalTime time) {
        this(time.getHourOfDay(), time.getMinuteOfHour());
    }

    public TimeValue(int hour, int minute) {
        // LocalTime rejects an hour outside 0 to 23 or a minute outside 0 to 59.
        this.time = new LocalTime(hour, minute);
    }

    public int getHour() {
        return time.getHourOfDay();
    }

    public int getMinute() {
        return time.getMinuteOfHour();
    }

    public LocalTime toTime() {
        return time;
    }

    /** This time of day today. */
    public DateTime toDateTime() {
        return time.toDateTimeToday();
    }
}
