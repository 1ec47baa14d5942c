/*
 * Shows an options item's choices as a list from which one is picked; the value moves as text
 * through getText and setText. fillRows is shared with MultiOptionListRadioButtonElement, so its
 * column, push-button and colour properties lay out both kinds of list.
 */
package com.renvaro.forms.formelements;

import com.renvaro.business.forms.ListItem;
import com.renvaro.forms.controls.SingleOptionListControl;
import com.renvaro.forms.controls.lists.MultiRowControlBase;
import com.renvaro.forms.formitems.OptionsFormItem;
import com.renvaro.forms.structure.Block;
import com.renvaro.forms.structure.FormItem;
import com.renvaro.selfservice.forms.annotations.FormElementType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list of an options item's choices, one of which is picked; its properties Columns,
 * PushButtons and ItemColours (comma-separated, one a choice) lay the list out.
 */
@FormElementType(name = "Listbox")
public class OptionsListBoxElement extends ItemElementBase<SingleOptionListControl> {

    public OptionsListBoxElement(Block block) {
        this(block, OptionsFormItem.class);
    }

    protected OptionsListBoxElement(Block block, Class<? extends FormItem> itemType) {
        super(block.getContainer(), SingleOptionListControl.class, itemType);
    }

    @Override
    public void prepareControl() {
        super.prepareControl();
        fillRows(this, getControl());
    }

    /**
     * Lays out the element's choices in the list control.
     */
    static void fillRows(ItemElementBase<?> element, MultiRowControlBase control) {
        // Columns defaults to 1 and PushButtons to false where the form gives no property.
        control.setColumnCount(element.getInteger("Columns", 1));
        control.setUsingPushButtons(element.getBoolean("PushButtons", false));
        // Choices use the business ListItem type and control rows use the controls ListItem type,
        // hence the fully qualified name and the copy of value and display text into each row.
        List<com.renvaro.forms.controls.lists.ListItem> rows = new ArrayList<>();
        for (ListItem choice : element.getChoices()) {
            com.renvaro.forms.controls.lists.ListItem row = new com.renvaro.forms.controls.lists.ListItem();
            row.setValue(choice.getValue());
            row.setText(choice.getDisplayText());
            rows.add(row);
        }
        control.setItems(rows);
        // The colours are split on commas without trimming, so "red, blue" yields "red" and "
        // blue"; without the property this call does not touch the control's colours.
        String colours = element.getProperty("ItemColours");
        if (colours != null) {
            control.setItemColours(Arrays.asList(colours.split(",")));
        }
    }

    @Override
    protected void showValue() {
        getControl().setValue(getText());
    }

    @Override
    protected void storeValue() {
        setText(getControl().getValue());
    }
}
