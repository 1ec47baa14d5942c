/*
 * Date form control whose text field opens a date picker dialog and shows the picked date as
 * formatted text. Touching the field shows a DatePickerFragment. The fragment reads the min, max
 * and initial dates from this control as a DateRangeProvider and reports back to onDateSet.
 * setValue sends a DateTime through the same onDateSet path, so the field, the stored DateValue
 * and the value-changed notice stay in step. The value starts as the current moment.
 */
package com.renvaro.forms.controls;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaro.forms.controls.datetime.DatePickerFragment;
import com.renvaro.forms.controls.datetime.DateRangeProvider;
import com.renvaro.forms.controls.datetime.DateValue;
import com.renvaro.forms.structure.ErrorMessage;

import org.joda.time.DateTime;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateControl extends LabelControl implements DatePickerDialog.OnDateSetListener, DateRangeProvider {
    /**
     * Shared by every instance and by applyDateToField. The English locale keeps day and month
     * names fixed whatever the device language.
     */
    public static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.ENGLISH);
    private EditText dateField;
    private DateValue minDate;
    private DateValue maxDate;
    private DateValue value = new DateValue(DateTime.now());

    public DateControl(Fragment parentFragment) {
        super(parentFragment);
    }

    @Override
    protected View createView(Activity activity) {
        final LinearLayout container = (LinearLayout) LayoutInflater.from(activity).inflate(com.renvaro.resources.R.layout.element_date, null);

        dateField = (EditText) container.findViewById(com.renvaro.resources.R.id.element_datefield);
        dateField.setOnTouchListener(createDateFieldTouchListener(getActivity(), this, this));

        setLabelView((TextView) container.findViewById(com.renvaro.resources.R.id.element_label));

        return container;
    }

    @Override
    protected View getFocusView() {
        return dateField;
    }

    public void setMaxDate(DateTime maxDate) {
        this.maxDate = new DateValue(maxDate);
    }

    public void setMinDate(DateTime minDate) {
        this.minDate = new DateValue(minDate);
    }

    @Override
    public DateValue getMinDate() {
        return minDate;
    }

    @Override
    public DateValue getMaxDate() {
        return maxDate;
    }

    public void populateTimeValues() {
    }

    public void setValue(DateTime date) {
        if (date != null) {
            // Calendar months are 0-based here, so the 1-based month from getMonthOfYear() is lowered by
            // one. For example, month 3 is passed as 2.
            onDateSet(null, date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth());
        } else {
            // A null date clears both the stored value and the field, and still reports a change.
            value = null;
            dateField.setText("");
            notifyValueChanged();
        }
    }

    public DateTime getValue() {
        return value == null ? null : value.toDateTime();
    }

    public void setTimeIncrement(int timeIncrement) {
    }

    public void setDefaults() {
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // A year of -1 is taken as no date and clears the control. Otherwise the month arrives
        // 0-based and DateValue gets it 1-based, so month 2 is stored as 3.
        if (year != -1) {
            applyDateToField(dateField, year, month, day);
            value = new DateValue(day, month + 1, year);
        } else {
            value = null;
            dateField.setText("");
        }

        notifyValueChanged();
    }

    public static void applyDateToField(EditText dateField, int year, int month, int day) {
        // GregorianCalendar also takes a 0-based month, so the month is passed through unchanged.
        final Calendar cal = new GregorianCalendar(year, month, day);

        dateField.setText(DATE_FORMATTER.format(cal.getTime()));
    }

    public static View.OnTouchListener createDateFieldTouchListener(final Activity activity, final DateRangeProvider dateRangeProvider, final DatePickerDialog.OnDateSetListener listener) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Opens the picker on release but returns false, so the field still receives the
                // touch.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    showDatePicker(activity, dateRangeProvider, listener);
                }

                return false;
            }
        };
    }

    /**
     * Each call opens a new picker fragment tagged date_dialog.
     */
    private static void showDatePicker(Activity activity, DateRangeProvider dateRangeProvider, DatePickerDialog.OnDateSetListener listener) {
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        DatePickerFragment newFragment = new DatePickerFragment(dateRangeProvider, listener);

        newFragment.show(ft, "date_dialog");
    }

    @Override
    public DateValue getInitialDate() {
        return this.value;
    }

    @Override
    public void setError(ErrorMessage message) {
        // A null message clears the field's error.
        dateField.setError(message != null ? message.getMessage() : null);
    }
}
