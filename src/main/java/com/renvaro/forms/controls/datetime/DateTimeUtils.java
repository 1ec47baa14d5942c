package com.renvaro.forms.controls.datetime;

import java.util.Calendar;

/**
 * Joins a date and a time, and checks a time against the limits of its date.
 */
public final class DateTimeUtils {

    public enum RangeResult {
        VALUE_IN_RANGE,
        VALUE_TOO_HIGH,
        VALUE_TOO_LOW
    }

    private DateTimeUtils() {
    }

    public static Calendar combine(DateValue date, TimeValue time) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(date.getYear(), date.getMonth() - 1, date.getDay(), time.getHour(), time.getMinute());
        return calendar;
    }

    /**
     * The maximum time holds only on the maximum date and the minimum time only on the minimum
     * date; without a date to go by, the time limits hold every day.
     */
    public static RangeResult checkTimeRange(TimeValue time, DateTimeProvider timeLimits, DateRangeProvider dateLimits) {
        DateValue date = dateLimits == null ? null : dateLimits.getInitialDate();
        TimeValue max = timeLimits.getMaxTime();
        TimeValue min = timeLimits.getMinTime();

        if (max != null && appliesOn(date, dateLimits == null ? null : dateLimits.getMaxDate())
                && time.toTime().isAfter(max.toTime())) {
            return RangeResult.VALUE_TOO_HIGH;
        }
        if (min != null && appliesOn(date, dateLimits == null ? null : dateLimits.getMinDate())
                && time.toTime().isBefore(min.toTime())) {
            return RangeResult.VALUE_TOO_LOW;
        }
        return RangeResult.VALUE_IN_RANGE;
    }

    private static boolean appliesOn(DateValue date, DateValue limitDate) {
        return date == null || limitDate == null || date.toLocalDate().equals(limitDate.toLocalDate());
    }
}
