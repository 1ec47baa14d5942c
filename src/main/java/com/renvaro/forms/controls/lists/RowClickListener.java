package com.renvaro.forms.controls.lists;

/**
 * Told when the user clicks the button of a list row.
 */
public interface RowClickListener {

    /**
     * Gets the row whose button was clicked, so one listener can serve many rows.
     */
    void onRowClicked(ListRow row);
}
