package com.renvaro.forms.formelements;

import com.renvaro.forms.navigation.LayoutType;
import com.renvaro.forms.structure.Block;
import com.renvaro.selfservice.forms.annotations.FormElementType;

/**
 * Ends the page: the elements after it show on the next page.
 */
@FormElementType(name = "PageBreak")
public class PageBreakElement extends LayoutFormElement {

    public PageBreakElement(Block block) {
        // Only its layout type sets it apart from other layout elements.
        super(block, LayoutType.PageBreak);
    }
}
