/*
 * Tree-picker form control that shows the chosen FormValue in a one-entry spinner and opens a
 * dialog to change it. Touching the spinner or pressing a key on it opens a ControlDialogFragment
 * over the data source. The dialog reports back through onTreeItemSelected, which updates the
 * display and notifies listeners. setValue finds an entry by value in the data source, so
 * setDataSource must come first, and unlike the dialog path it does not notify.
 */
package com.renvaro.forms.controls;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.renvaro.business.forms.datatree.FormField;
import com.renvaro.business.forms.datatree.FormValue;
import com.renvaro.forms.controls.dialogs.ControlDialogFragment;
import com.renvaro.forms.controls.dialogs.DialogListener;
import com.renvaro.forms.controls.utils.ActivityUtils;
import com.renvaro.logging.Logger;
import com.renvaro.services.logging.LogLevel;

public class DataTreeControl extends LabelControl implements DialogListener {
    private FormField dataSource;
    private FormValue selectedItem = null;
    private String pickerTitle;
    private Spinner spinner;
    private Activity activity;

    public DataTreeControl(Fragment parentFragment) {
        super(parentFragment);
    }

    @Override
    protected View createView(Activity activity) {
        final LinearLayout container = (LinearLayout) LayoutInflater.from(activity).inflate(com.renvaro.resources.R.layout.element_spinner, null);

        this.spinner = (Spinner) container.findViewById(com.renvaro.resources.R.id.spinner);
        this.activity = activity;

        setLabelView((TextView) container.findViewById(com.renvaro.resources.R.id.label));

        spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    showTreeDialog();
                    return true;
                }

                return false;
            }
        });

        spinner.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The release of any key opens the dialog. Key presses themselves are not
                // consumed.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    showTreeDialog();
                    return true;
                }

                return false;
            }
        });

        // Redraws the new spinner with the value chosen so far, or with the empty placeholder.
        selectItem(selectedItem);

        return container;
    }

    private void showTreeDialog() {
        final Activity activity = getActivity();

        if (ActivityUtils.isActivityDead(activity)) {
            Logger.log(LogLevel.Warning, "No activity for fragment, so aborting operation on " + getClass().getSimpleName());
            return;
        }

        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        // The dialog receives the title, the data source, the current selection and this control
        // as its listener.
        ControlDialogFragment newFragment = new ControlDialogFragment(pickerTitle, dataSource, selectedItem, this);
        newFragment.show(ft, "tree_dialog");
    }

    public String getValue() {
        return selectedItem == null ? null : selectedItem.getValue();
    }

    public void setValue(String value) {
        FormValue found = dataSource.findByValue(value);

        // A value not found in the data source leaves the current selection in place.
        if (found != null) {
            selectItem(found);
        }
    }

    public void setDataSource(FormField dataSource) {
        this.dataSource = dataSource;
    }

    public void setPickerTitle(String title) {
        this.pickerTitle = title;
    }

    public void setCaptionOnSeparateLine(boolean captionOnSeparateLine) {
    }

    @Override
    public void onTreeItemSelected(FormValue selectedValue) {
        selectItem(selectedValue);
        notifyValueChanged();
    }

    /**
     * Builds a one-element adapter each time, so the spinner only ever shows the current choice. A
     * null value shows the empty-value string but does not clear selectedItem, so getValue still
     * returns the earlier value.
     */
    private void selectItem(FormValue value) {
        final Activity activity = getActivity();

        if (ActivityUtils.isActivityDead(activity)) {
            Logger.log(LogLevel.Warning, "No activity for fragment, so aborting operation on " + getClass().getSimpleName());
            return;
        }
        String[] displayValue = new String[1];

        if (value != null) {
            selectedItem = value;
            displayValue[0] = value.getDisplayText();
        } else {
            displayValue[0] = activity.getResources().getString(com.renvaro.resources.R.string.treeview_spinner_empty_value);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, displayValue);

        spinner.setAdapter(adapter);
    }

    /**
     * Replaces the data source with a FormField built from the given resource id.
     */
    public void testUsingResourceData(int resourceId) {
        setDataSource(new FormField(resourceId));
    }
}
