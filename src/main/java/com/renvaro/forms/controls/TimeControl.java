/*
 * A labelled time field whose value is picked in a dialog. Releasing a touch on the field opens a
 * TimePickerFragment built from this control, which supplies the minimum, maximum and initial
 * times and any linked date provider. The choice comes back through onTimeSet, which writes the
 * field as HH:mm, stores selectedTime and reports the change. setValue goes through the same path,
 * and an hour of -1 clears the value. The public static helpers let other code reuse the formatter
 * and the touch listener.
 */
package com.renvaro.forms.controls;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.TimePickerDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.renvaro.resources.R;
import com.renvaro.forms.controls.datetime.DateRangeProvider;
import com.renvaro.forms.controls.datetime.DateTimeProvider;
import com.renvaro.forms.controls.datetime.TimePickerFragment;
import com.renvaro.forms.controls.datetime.TimeValue;
import com.renvaro.forms.structure.ErrorMessage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.joda.time.LocalTime;

public class TimeControl extends LabelControl implements TimePickerDialog.OnTimeSetListener, DateTimeProvider {

    /**
     * A 24-hour format with an English locale, so the text does not vary with the device locale;
     * the one instance is shared by every caller.
     */
    public static final SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat("HH:mm", Locale.ENGLISH);

    private DateRangeProvider linkedDateProvider = null;

    private EditText timeField;

    private TimeValue minTime;
    private TimeValue maxTime;
    /**
     * Null means no time has been chosen; getValue and getInitialTime both read it.
     */
    private TimeValue selectedTime;

    public TimeControl(Fragment fragment) {

        super(fragment);
    }

    @Override
    protected View createView(Activity containingActivity) {

        LayoutInflater layoutInflater = LayoutInflater.from(containingActivity);
        LinearLayout view = (LinearLayout) layoutInflater.inflate(R.layout.element_time, null);
        setLabelView((TextView) view.findViewById(R.id.element_label));

        timeField = (EditText) view.findViewById(R.id.element_timefield);
        timeField.setOnTouchListener(createTimeFieldTouchListener(TimeControl.this.getActivity(), this, this));

        return view;
    }

    @Override
    protected View getFocusView() {
        return timeField;
    }

    public void setMinTime(LocalTime minTime) {
        this.minTime = new TimeValue(minTime);
    }

    @Override
    public TimeValue getMinTime() {
        return minTime;
    }

    public void setMaxTime(LocalTime maxTime) {
        this.maxTime = new TimeValue(maxTime);
    }

    @Override
    public TimeValue getMaxTime() {

        return maxTime;
    }

    public void populateTimeValues() {

    }

    /**
     * A time goes through onTimeSet with no picker: 09:05 becomes onTimeSet(null, 9, 5) and the
     * text "09:05". Null clears the text and the value. Both paths report a change.
     */
    public void setValue(LocalTime value) {

        if(value != null) {
            onTimeSet(null, value.getHourOfDay(), value.getMinuteOfHour());
        }
        else {
            selectedTime = null;
            timeField.setText("");
            notifyValueChanged();
        }
    }

    public LocalTime getValue() {

        return selectedTime == null ? null : selectedTime.toTime();
    }


    public void setTimeIncrement(int increment) {

    }

    public void setDefaults() {

    }

    /**
     * An hour of -1 clears the value. A change is reported either way, even when the time is
     * unchanged.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

        if(hourOfDay != -1) {
            applyTimeToField(timeField, hourOfDay, minute);
            selectedTime = new TimeValue(hourOfDay, minute);
        }
        else {
            selectedTime =  null;
            timeField.setText("");
        }

        notifyValueChanged();
    }

    /**
     * Only hour and minute reach the output, since the format is HH:mm; 14 and 7 give "14:07".
     * Calendar is lenient by default, so 25 hours rolls over and prints as 01.
     */
    public static void applyTimeToField(EditText timeField, int hours, int mins) {

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, mins);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        timeField.setText(TIME_FORMATTER.format(calendar.getTime()));
    }

    public static View.OnTouchListener createTimeFieldTouchListener(final Activity activity, final DateTimeProvider dateTimeProvider, final TimePickerDialog.OnTimeSetListener timeSetListener) {

        return new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    showTimeDialog(activity, dateTimeProvider, timeSetListener);
                }

                // Returning false leaves the event unconsumed, so the field still handles the
                // touch itself.
                return false;
            }
        };
    }

    /**
     * Shows the dialog under the tag "time_dialog" through the given activity's fragment manager,
     * passing along the provider's linked date provider.
     */
    private static void showTimeDialog(Activity activity, DateTimeProvider timeTarget, TimePickerDialog.OnTimeSetListener listener) {

        FragmentManager fragmentManager = activity.getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        DialogFragment newFragment = new TimePickerFragment(timeTarget, timeTarget.getLinkedDateProvider(), listener);
        newFragment.show(transaction, "time_dialog");
    }

    public void linkDateProvider(DateRangeProvider dateProvider) {

        linkedDateProvider = dateProvider;
    }

    @Override
    public DateRangeProvider getLinkedDateProvider() {

        return linkedDateProvider;
    }

    /**
     * Hands the current selection, or null, to the dialog as its starting time.
     */
    @Override
    public TimeValue getInitialTime() {

        return selectedTime;
    }

    @Override
    public void setError(ErrorMessage errorMessage) {

        // A null message clears the field's error.
        timeField.setError(errorMessage != null ? errorMessage.getMessage() : null);
    }
}
