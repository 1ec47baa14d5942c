/*
 * Ties a text item to a tree picker. Once the navigator hands over the control, prepareControl
 * sets the picker's title and loads the tree from the DataSource file. showValue then copies the
 * item's text into the control, and storeValue copies the picked text back.
 */
package com.renvaro.forms.formelements;

import com.renvaro.business.forms.datatree.FormField;
import com.renvaro.core.FileLocator;
import com.renvaro.forms.controls.DataTreeControl;
import com.renvaro.forms.formitems.StringFormItem;
import com.renvaro.forms.structure.Block;
import com.renvaro.logging.Logger;
import com.renvaro.selfservice.forms.annotations.FormElementType;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * A value picked for a text item from the tree in the reference-data file named by its
 * DataSource.
 */
@FormElementType(name = "DataTreePicker")
public class DataTreeValuePickerElement extends ItemElementBase<DataTreeControl> {

    public DataTreeValuePickerElement(Block block) {
        super(block.getContainer(), DataTreeControl.class, StringFormItem.class);
    }

    @Override
    public void prepareControl() {
        super.prepareControl();
        // The title is the caption translated into the device's language where the form has a
        // translation.
        getControl().setPickerTitle(getHeaderText());
        try {
            // FormField reads the tree from the opened stream. A missing or unreadable file,
            // including FileNotFoundException, lands in the catch below. There it is only logged,
            // so setDataSource is never called and the page still opens.
            getControl().setDataSource(new FormField(new FileInputStream(FileLocator.getFile(getProperty("DataSource")))));
        } catch (IOException e) {
            Logger.log("The value tree of " + getId() + " can't be read", e);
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
