package com.renvaro.forms.controls.dialogs;

import com.renvaro.business.forms.datatree.FormValue;

/**
 * Told which node of a value tree the user picked.
 */
public interface DialogListener {

    /**
     * Any node may be picked, inner nodes as well as leaves.
     */
    void onTreeItemSelected(FormValue selectedValue);
}
