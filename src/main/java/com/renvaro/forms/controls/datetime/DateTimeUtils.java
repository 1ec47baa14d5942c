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
        // clear() drops the current seconds and milliseconds, so the result falls exactly on the
        // minute.
        calendar.clear();
        // Calendar months run from 0, so a DateValue month of 12 becomes 11.
        calendar.set(date.getYear(), date.getMonth() - 1, date.getDay(), time.getHour(), time.getMinute());
        return calendar;
    }

    /**
     * A time limit holds on the date of its date limit; without a date limit, or with no date
     * provider, it holds every day. While the linked date is not chosen yet, no limit holds.
     */
    public static RangeResult checkTimeRange(TimeValue time, DateTimeProvider timeLimits, DateRangeProvider dateLimits) {
        TimeValue max = timeLimits.getMaxTime();
        TimeValue min = timeLimits.getMinTime();

        // The maximum time applies only when the chosen date is the day of the maximum date. For
        // example, a maximum of 18:00 on 5 May still allows 20:00 on 6 May.
        if (max != null && holdsOn(dateLimits, dateLimits == null ? null : dateLimits.getMaxDate())
                && time.toTime().isAfter(max.toTime())) {
            return RangeResult.VALUE_TOO_HIGH;
        }
        if (min != null && holdsOn(dateLimits, dateLimits == null ? null : dateLimits.getMinDate())
                && time.toTime().isBefore(min.toTime())) {
            return RangeResult.VALUE_TOO_LOW;
        }
        return RangeResult.VALUE_IN_RANGE;
    }

    private static boolean holdsOn(DateRangeProvider dateLimits, DateValue limitDate) {
        // Without a date limit, the time limit holds every day.
        if (dateLimits == null || limitDate == null) {
            return true;
        }
        DateValue date = dateLimits.getInitialDate();
        // Compared as calendar days, with no time of day involved.
        return date != null && date.toLocalDate().equals(limitDate.toLocalDate());
    }
}
