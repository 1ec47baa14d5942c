package com.renvaro.forms.formelements;

import com.renvaro.forms.navigation.LayoutType;
import com.renvaro.forms.structure.Block;
import com.renvaro.selfservice.forms.annotations.FormElementType;

/**
 * Ends the column; with one column a page, it ends the page.
 */
@FormElementType(name = "ColumnBreak")
public class ColumnBreakElement extends LayoutFormElement {

    public ColumnBreakElement(Block block) {
        // Only the layout type sets this element apart.
        super(block, LayoutType.ColumnBreak);
    }
}
