/*
 * Builds one selectable row for a list item, shown as a radio button, check box or toggle button
 * depending on the style, and keeps the button's checked state and colour in step with the item. A
 * click hides the soft keyboard, clears focus and hands the row to the listener. The listener then
 * calls applyCheckedState to copy the already toggled button state into the item, while refresh
 * copies the item back onto the button.
 */
package com.renvaro.forms.controls.lists;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.renvaro.forms.controls.utils.ButtonStyler;
import com.renvaro.forms.graphics.ColorUtils;

public class ListRow {
    public enum RowStyle {
        LIST_SINGLE,
        LIST_MULTI,
        BUTTONS
    }

    private ListItem item;

    /**
     * Inflated with no parent, so the caller must add it to its own container.
     */
    private View rowView;
    private CompoundButton button;
    /**
     * Null in the BUTTONS style, whose layout has no separate label because the text sits on the
     * button.
     */
    private TextView label;

    private RowStyle style;
    private Activity activity;

    public ListRow(final Activity activity, final ListItem item, final RowStyle style, final RowClickListener listener) {
        this.item = item;
        this.activity = activity;
        this.style = style;

        final LayoutInflater inflater = LayoutInflater.from(activity);

        if (style == RowStyle.LIST_SINGLE) {
            rowView = (LinearLayout) inflater.inflate(com.renvaro.resources.R.layout.subelement_row_radiobtn, null);

            button = (RadioButton) rowView.findViewById(com.renvaro.resources.R.id.button);
            label = (TextView) rowView.findViewById(com.renvaro.resources.R.id.label);
        } else if (style == RowStyle.LIST_MULTI) {
            rowView = (LinearLayout) inflater.inflate(com.renvaro.resources.R.layout.subelement_row_checkbox, null);

            button = (CheckBox) rowView.findViewById(com.renvaro.resources.R.id.button);
            label = (TextView) rowView.findViewById(com.renvaro.resources.R.id.label);
        } else if (style == RowStyle.BUTTONS) {
            rowView = (LinearLayout) inflater.inflate(com.renvaro.resources.R.layout.subelement_row_button, null);

            button = (ToggleButton) rowView.findViewById(com.renvaro.resources.R.id.button);
        }

        if (style == RowStyle.LIST_MULTI
                || style == RowStyle.LIST_SINGLE) {
            label.setText(item.getText());
        } else {
            final ToggleButton toggleButton = (ToggleButton) button;

            button.setText(item.getText());
            // Both on and off texts are the item text, so the caption does not change as the
            // button toggles.
            toggleButton.setTextOn(item.getText());
            toggleButton.setTextOff(item.getText());
        }

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                try {
                    // Hiding the keyboard and clearing focus first means a text field being edited
                    // loses focus before the row's change is reported.
                    final View currentFocus = activity.getCurrentFocus();

                    if (currentFocus != null) {
                        final InputMethodManager imm = (InputMethodManager) activity
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                        currentFocus.clearFocus();
                    }
                } catch (final Exception ex) {
                    // Ignored; the click is still reported below.
                }

                // The click listener runs after the button has toggled itself, so isChecked
                // already reflects this click.
                listener.onRowClicked(ListRow.this);
            }
        });

        // Applies the item's initial selection and colour to the new views.
        refresh();
    }

    public ListItem getItem() {
        return item;
    }

    public View getRowView() {
        return rowView;
    }

    public CompoundButton getButton() {
        return button;
    }

    public void applyCheckedState() {
        // Copies button to item, the reverse direction of refresh.
        getItem().setSelected(button.isChecked());
    }

    public void refresh() {
        final ListItem li = getItem();
        // setChecked does not fire the click listener, so a refresh never reports a click.
        button.setChecked(li.isSelected());

        final String color = li.getColor();
        // A null colour leaves the previous colour in place, which is why clearing colours
        // requires the rows to be rebuilt.
        if (color != null) {
            if (style == RowStyle.BUTTONS) {
                // Push buttons take the colour on the button itself; the list styles colour the
                // label text.
                ButtonStyler.applyColour(activity, button, color);
            }
            else {
                label.setTextColor(ColorUtils.parseColor(activity, li.getColor()));
            }
        }
    }

    public void setButtonReadOnly(final boolean readOnly) {
        button.setEnabled(!readOnly);
    }

}
