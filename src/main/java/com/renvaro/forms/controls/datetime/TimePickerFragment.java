/*
 * Builds a 24-hour time picker that starts at the provider's time, or at the current time when
 * there is none. It passes the chosen hour and minute to the listener only after checking them
 * against the provider's limits. A time past a limit is replaced by that limit, wherever
 * checkTimeRange finds the limit applies on the linked date. Clear reports -1 for both hour and
 * minute, with a null picker view.
 */
package com.renvaro.forms.controls.datetime;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TimePicker;

import com.renvaro.resources.R;

import org.joda.time.DateTime;

/**
 * The 24-hour time picker dialog: it starts at the provider's time (now when there is none), a
 * time past a limit on the linked date is moved to that limit, and its Clear button reports the
 * hour -1.
 */
@SuppressLint("ValidFragment")
public class TimePickerFragment extends DialogFragment {

    private DateTimeProvider dateTimeProvider;
    /**
     * Passed to the range check, in place of the time provider's own linked date provider.
     */
    private DateRangeProvider linkedDateProvider;
    private TimePickerDialog.OnTimeSetListener listener;

    /**
     * onCreateDialog needs the providers and listener, which only the three-argument constructor
     * sets.
     */
    public TimePickerFragment() {
    }

    public TimePickerFragment(DateTimeProvider dateTimeProvider, DateRangeProvider linkedDateProvider, TimePickerDialog.OnTimeSetListener listener) {
        this.dateTimeProvider = dateTimeProvider;
        this.linkedDateProvider = linkedDateProvider;
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        TimeValue initial = dateTimeProvider.getInitialTime() != null ? dateTimeProvider.getInitialTime() : new TimeValue(DateTime.now());
        TimePickerDialog dialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                TimeValue chosen = new TimeValue(hour, minute);
                // With a minimum of 08:00 and a maximum of 17:00 both in force, 18:30 comes back
                // too high and is sent on as 17:00.
                DateTimeUtils.RangeResult range = DateTimeUtils.checkTimeRange(chosen, dateTimeProvider, linkedDateProvider);
                if (range == DateTimeUtils.RangeResult.VALUE_TOO_HIGH) {
                    // checkTimeRange reports too high only when a maximum exists, so the
                    // replacement is never null; the same holds for the minimum below.
                    chosen = dateTimeProvider.getMaxTime();
                } else if (range == DateTimeUtils.RangeResult.VALUE_TOO_LOW) {
                    chosen = dateTimeProvider.getMinTime();
                }
                listener.onTimeSet(view, chosen.getHour(), chosen.getMinute());
            }
        }, initial.getHour(), initial.getMinute(), true);

        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.button_clear), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // The picker view is null here, unlike on a normal set.
                listener.onTimeSet(null, -1, -1);
            }
        });
        return dialog;
    }
}
