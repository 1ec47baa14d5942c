/*
 * Builds a date picker dialog from a provider's starting date and limits, and hands the picked
 * date to the listener given at construction. Clear sends -1 for every field. DatePickerDialog
 * counts months from 0 while DateValue counts from 1, so the start month is shifted down, and the
 * listener receives the picker's 0-based month.
 */
package com.renvaro.forms.controls.datetime;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.renvaro.resources.R;

import org.joda.time.DateTime;

/**
 * The date picker dialog: it starts at the provider's date (today when there is none), keeps to
 * its limits, and its Clear button reports the year -1. Months reach the listener from 0.
 */
@SuppressLint("ValidFragment")
public class DatePickerFragment extends DialogFragment {

    private DateRangeProvider dateRangeProvider;
    private DatePickerDialog.OnDateSetListener listener;

    /**
     * onCreateDialog needs the provider and listener, which only the two-argument constructor
     * sets.
     */
    public DatePickerFragment() {
    }

    public DatePickerFragment(DateRangeProvider dateRangeProvider, DatePickerDialog.OnDateSetListener listener) {
        this.dateRangeProvider = dateRangeProvider;
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DateValue initial = dateRangeProvider.getInitialDate() != null ? dateRangeProvider.getInitialDate() : new DateValue(DateTime.now());
        // A DateValue month of 3 opens the picker at month 2.
        final DatePickerDialog dialog = new DatePickerDialog(getActivity(), listener, initial.getYear(), initial.getMonth() - 1, initial.getDay());

        if (dateRangeProvider.getMinDate() != null) {
            // Each limit is the start of its day in the device's time zone.
            dialog.getDatePicker().setMinDate(dateRangeProvider.getMinDate().toDateTime().getMillis());
        }
        if (dateRangeProvider.getMaxDate() != null) {
            dialog.getDatePicker().setMaxDate(dateRangeProvider.getMaxDate().toDateTime().getMillis());
        }

        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.button_clear), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // All three fields are -1 on Clear, so the listener can tell Clear apart by the
                // year alone.
                listener.onDateSet(dialog.getDatePicker(), -1, -1, -1);
            }
        });
        return dialog;
    }
}
