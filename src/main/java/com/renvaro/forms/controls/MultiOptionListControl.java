/*
 * A multi-select list of strings built on MultiRowControlBase. The constructor turns on
 * multi-selection, and setItems wraps each string as an unselected ListItem whose value and text
 * are that string.
 */
package com.renvaro.forms.controls;

import android.app.Fragment;

import com.renvaro.common.ItemCollection;
import com.renvaro.forms.controls.lists.ListItem;
import com.renvaro.forms.controls.lists.MultiRowControlBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MultiOptionListControl extends MultiRowControlBase {

    public MultiOptionListControl(Fragment fragment) {

        super(fragment);
        setMultiSelect(true);
    }

    public void setSelectedItems(List<String> selectedItemValues) {

        super.setSelectedItems(selectedItemValues);
    }

    public void setItems(ItemCollection<String> items) {

        Collection<ListItem> listItems = new ArrayList<>();

        for(String item : items) {

            ListItem listItem = new ListItem();
            listItem.setValue(item);
            listItem.setText(item);
            listItem.setSelected(false);
            listItems.add(listItem);
        }

        // Hands the wrapped items to the base class's Collection<ListItem> overload.
        setItems(listItems);
    }
}
