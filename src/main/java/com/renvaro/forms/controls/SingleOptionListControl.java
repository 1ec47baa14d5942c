/*
 * A single-select list of strings built on MultiRowControlBase. setValue and getValue exchange one
 * string with the base class's list of selected values, and setItems wraps each string as a
 * ListItem whose value and text match.
 */
package com.renvaro.forms.controls;

import android.app.Fragment;

import com.renvaro.common.ItemCollection;
import com.renvaro.common.StringUtils;
import com.renvaro.forms.controls.lists.ListItem;
import com.renvaro.forms.controls.lists.MultiRowControlBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SingleOptionListControl extends MultiRowControlBase {

    public SingleOptionListControl(Fragment fragment) {

        super(fragment);
        setMultiSelect(false);
    }

    public void setValue(String value) {

        // Input that StringUtils.isEmpty rejects is ignored, so this never clears an existing
        // selection.
        if(!StringUtils.isEmpty(value)) {

            List<String> values = new ArrayList<>();
            values.add(value);
            super.setSelectedItems(values);

        }
    }

    public String getValue() {

        List<String> selections = getSelectedItemValues();
        // Returns the first selected value, or null when nothing is selected.
        return selections.size() == 0 ? null : selections.get(0);
    }

    public void setItems(ItemCollection<String> items) {

        Collection<ListItem> listItems = new ArrayList<>();

        for(String item : items) {

            ListItem listItem = new ListItem();
            listItem.setValue(item);
            listItem.setText(item);
            listItems.add(listItem);
        }

        setItems(listItems);
    }
}
