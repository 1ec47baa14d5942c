/*
 * Drop-down form control that lists ListItem entries by display text and reports the selection by
 * item value. createView inflates the label and spinner. On every selection it hides the keyboard,
 * clears focus and calls notifyValueChanged. setItems needs the view to exist and installs a fresh
 * adapter, keeping the earlier choice only if that same object is in the new list. setValue walks
 * that list, so items must be set before a value is.
 */
package com.renvaro.forms.controls;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.renvaro.business.forms.ListItem;
import com.renvaro.common.StringUtils;
import com.renvaro.forms.controls.utils.ActivityUtils;
import com.renvaro.forms.structure.ErrorMessage;
import com.renvaro.logging.Logger;
import com.renvaro.services.logging.LogLevel;

import java.util.List;

public class ComboBoxControl extends LabelControl {
    private Spinner spinner;
    private ListItem selectedItem;
    private List<ListItem> items;

    public ComboBoxControl(Fragment parentFragment) {
        super(parentFragment);
    }

    @Override
    protected View createView(final Activity activity) {
        final LinearLayout container = (LinearLayout) LayoutInflater.from(activity).inflate(com.renvaro.resources.R.layout.element_spinner, null);

        setLabelView((TextView) container.findViewById(com.renvaro.resources.R.id.label));
        spinner = (Spinner) container.findViewById(com.renvaro.resources.R.id.spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Keyboard hiding is best effort: a failure is ignored so that the change is still
                // reported.
                try {
                    final View focusedView = activity.getCurrentFocus();

                    if (focusedView != null) {
                        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

                        imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                        focusedView.clearFocus();
                    }
                } catch (Exception e) {
                    //deliberately empty
                }

                notifyValueChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        return container;
    }

    @Override
    protected View getFocusView() {
        return spinner;
    }

    public String getValue() {
        // Reads from the spinner rather than selectedItem, so it returns the value of the shown
        // item, or null when nothing is selected.
        final ListItem item = (ListItem) spinner.getSelectedItem();
        return item == null ? null : item.getValue();
    }

    public void setValue(String value) {
        // Null or empty input is ignored and the current selection stays.
        if (StringUtils.isNullOrEmpty(value)) {
            return;
        }

        boolean found = false;

        // The first item whose value equals the input wins. An unknown value only logs a warning
        // and keeps the old selection.
        for (ListItem item : items) {
            if (item.getValue().equals(value)) {
                selectedItem = item;
                selectItem(item);
                found = true;
                break;
            }
        }

        if (!found) {
            Logger.log(LogLevel.Warning, "Value '" + value + "' not in items");
        }
    }

    public void setItems(List<ListItem> items) {
        final Activity activity = getActivity();

        if (ActivityUtils.isActivityDead(activity)) {
            Logger.log(LogLevel.Warning, "No activity for fragment, so aborting operation on " + getClass().getSimpleName());
            return;
        }

        this.items = items;

        // Both views below take their display text from this.items by position, not from the
        // adapter's default toString of each item.
        ArrayAdapter<ListItem> adapter = new ArrayAdapter<ListItem>(activity, android.R.layout.simple_spinner_dropdown_item, this.items) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                // Reuses a recycled row when one is given and inflates a new row only when
                // convertView is null.
                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    view = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
                }

                final TextView textView = (TextView) view;

                textView.setText(ComboBoxControl.this.items.get(position).getDisplayText());

                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final TextView view = (TextView) View.inflate(activity, android.R.layout.simple_spinner_item, null);

                view.setText(ComboBoxControl.this.items.get(position).getDisplayText());

                return view;
            }
        };

        spinner.setAdapter(adapter);

        boolean found = false;

        // Matches by identity, so a new list of equal but distinct items drops the earlier choice
        // and makes no selection call.
        for (ListItem item : items) {
            if (selectedItem == item) {
                selectItem(item);
                found = true;
                break;
            }
        }

        if (!found) {
            selectedItem = null;
            selectItem(null);
        }
    }

    /**
     * Sets the spinner to the first position whose value matches. For values a, b, c and an item
     * with value b, it selects index 1. A null item or no match leaves the spinner unchanged.
     */
    private void selectItem(ListItem item) {
        if (item != null) {
            int index = 0;

            for (ListItem candidate : items) {
                if (item.getValue().equals(candidate.getValue())) {
                    spinner.setSelection(index);
                    break;
                }

                index++;
            }
        }
    }

    @Override
    public void setError(ErrorMessage message) {
        // Error text can only be shown on a TextView, so a missing or other view makes this a
        // no-op. A null message clears the error.
        if (!(spinner.getSelectedView() instanceof TextView)) {
            return;
        }

        TextView selectedView = (TextView) spinner.getSelectedView();

        selectedView.setError(message != null ? message.getMessage() : null);
    }
}
