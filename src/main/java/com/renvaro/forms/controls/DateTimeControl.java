/*
 * Edits one date-and-time value through two text fields, keeping the date part and the time part
 * apart so that either can be set on its own. createView builds the fields and attaches touch
 * listeners from the DateControl and TimeControl helpers, which feed picker results back into
 * onDateSet and onTimeSet. Those callbacks store the chosen part, redraw its field and notify
 * listeners, while getValue merges whatever parts are held into one DateTime. setValue(null) and
 * the picker callbacks write to the fields directly, so createView must run before them.
 */
package com.renvaro.forms.controls;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.renvaro.resources.R;
import com.renvaro.forms.controls.datetime.DateRangeProvider;
import com.renvaro.forms.controls.datetime.DateTimeProvider;
import com.renvaro.forms.controls.datetime.DateTimeUtils;
import com.renvaro.forms.controls.datetime.DateValue;
import com.renvaro.forms.controls.datetime.TimeValue;
import com.renvaro.forms.structure.ErrorMessage;

import org.joda.time.DateTime;

import java.util.Calendar;

public class DateTimeControl extends LabelControl implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, DateRangeProvider, DateTimeProvider
{

    /**
     * Despite the names, these hold the current value parts, not only the starting ones; null
     * means that part is unset.
     */
    private TimeValue initialTime = null;
    private DateValue initialDate = null;


    private EditText timeField;
    private EditText dateField;

    /**
     * Null until setMinDate or setMaxDate runs; exposed to the pickers through the
     * DateRangeProvider getters.
     */
    private DateValue minDate;
    private DateValue maxDate;

    /**
     * Set together with the date bounds from the same DateTime, and used to clamp the time in
     * onDateSet.
     */
    private TimeValue maxTime;
    private TimeValue minTime;

    public DateTimeControl(Fragment fragment) {
        super(fragment);

    }

    @Override
    protected View createView(Activity activity) {
        LinearLayout rootView = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.element_datetime, null);
        timeField = (EditText) rootView.findViewById(R.id.element_timefield);
        dateField = (EditText) rootView.findViewById(R.id.element_datefield);
        setLabelView((TextView) rootView.findViewById(R.id.element_label));
        timeField.setOnTouchListener(TimeControl.createTimeFieldTouchListener(getActivity(), this, this));
        dateField.setOnTouchListener(DateControl.createDateFieldTouchListener(getActivity(), this, this));
        // Shows any parts already held; each update method does nothing when its part is null.
        updateDateField();
        updateTimeField();
        return rootView;
    }

    /**
     * A non-null value is split into a date part and a time part; null clears both parts and both
     * fields.
     */
    public void setValue(DateTime value) {
        if (value != null) {
            initialDate = new DateValue(value);
            initialTime = new TimeValue(value);
            updateDateField();
            updateTimeField();
        } else {
            initialDate = null;
            initialTime = null;
            dateField.setText("");
            timeField.setText("");
        }
    }

    /**
     * The result depends on which parts are set: neither gives null, one alone gives that part's
     * own DateTime, and both are merged through a Calendar built by DateTimeUtils.combine.
     */
    public DateTime getValue() {
        DateTime dateTime = null;
        if (initialTime == null && initialDate == null) {
            dateTime = null;
        } else if (initialTime == null) {
            dateTime = initialDate.toDateTime();
        } else if (initialDate == null) {
            dateTime = initialTime.toDateTime();
        } else {
            Calendar combinedDateTime = DateTimeUtils.combine(initialDate, initialTime);
            dateTime = new DateTime(combinedDateTime.getTime());
        }
        return dateTime;
    }

    /**
     * One DateTime sets both the minimum date and the minimum time of day.
     */
    public void setMinDate(DateTime value) {
        minTime = new TimeValue(value);
        minDate = new DateValue(value);
    }

    public void setMaxDate(DateTime value) {
        maxTime = new TimeValue(value);
        maxDate = new DateValue(value);
    }

    @Override
    public DateValue getMinDate() {
        return minDate;
    }

    @Override
    public DateValue getMaxDate() {
        return maxDate;
    }

    @Override
    public TimeValue getMinTime() {
        return minTime;
    }

    @Override
    public TimeValue getMaxTime() {
        return maxTime;
    }

    public void setDefaults() {
    }

    public void setTimeIncrement(int value) {
    }


    //region Android Events

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        // An hour of -1 means clear, and it clears the date as well as the time.
        if (hour != -1) {
            TimeControl.applyTimeToField(timeField, hour, minute);
            initialTime = new TimeValue(hour, minute);
        } else {
            // Clear value
            initialDate = null;
            initialTime = null;
            dateField.setText("");
            timeField.setText("");
        }
        // Listeners are notified both after a new time is set and after a clear.
        notifyValueChanged();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        if (year != -1) {
            DateControl.applyDateToField(dateField, year, monthOfYear, dayOfMonth);
            // The picker's month is zero-based and DateValue takes it one-based, so March arrives
            // as 2 and is stored as 3.
            initialDate = new DateValue(dayOfMonth, monthOfYear + 1, year);
            // Manage editable time
            if (initialTime != null) {
                // A new date can push the held time outside the allowed range, so the time is
                // checked again. If it is too high it is replaced by the maximum time, and if it
                // is too low by the minimum time. In any other case it is kept unchanged.
                DateTimeUtils.RangeResult result = DateTimeUtils.checkTimeRange(initialTime, this, this);
                if (result == DateTimeUtils.RangeResult.VALUE_TOO_HIGH) {
                    initialTime = this.getMaxTime();
                    updateTimeField();
                } else if (result == DateTimeUtils.RangeResult.VALUE_TOO_LOW) {
                    initialTime = this.getMinTime();
                    updateTimeField();
                }
            }
        } else {
            // Clear value
            initialDate = null;
            initialTime = null;
            dateField.setText("");
            timeField.setText("");
        }
        notifyValueChanged();
    }

    private void updateDateField() {
        if (initialDate != null) {
            // Turns the stored one-based month back into the picker's zero-based form, so a stored
            // 3 is passed as 2.
            DateControl.applyDateToField(dateField, initialDate.getYear(), initialDate.getMonth() - 1, initialDate.getDay());
        }
    }

    private void updateTimeField() {
        if (initialTime != null) {
            TimeControl.applyTimeToField(timeField, initialTime.getHour(), initialTime.getMinute());
        }
    }

    //endregion

    @Override
    public TimeValue getInitialTime() {
        return initialTime;
    }


    @Override
    public DateValue getInitialDate() {
        return initialDate;
    }

    /**
     * The date range for the time picker comes from this same control.
     */
    @Override
    public DateRangeProvider getLinkedDateProvider() {
        return this;
    }

    /**
     * The date field is the focus view, so the base class's focus, hasFocus and isReadOnly act on
     * it.
     */
    @Override
    protected View getFocusView() {
        return dateField;
    }

    @Override
    public void setReadOnly(boolean readOnly)
    {
        // Both fields are toggled here without calling the base version, which would change only
        // the date field.
        dateField.setEnabled(!readOnly);
        timeField.setEnabled(!readOnly);
    }

    @Override
    public void setError(ErrorMessage error)
    {
        String errorString = null;
        if(error != null) {
            errorString = error.getMessage();
        }
        // Errors show only on the time field; a null error passes null and so clears the message.
        timeField.setError(errorString);
    }
}
