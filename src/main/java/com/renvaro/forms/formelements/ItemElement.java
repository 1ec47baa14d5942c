package com.renvaro.forms.formelements;

import com.renvaro.forms.structure.FormItem;

/**
 * An element bound to a form item.
 */
public interface ItemElement {

    FormItem getItem();

    /**
     * @throws IllegalArgumentException when the element can't show an item of that kind
     */
    void setItem(FormItem item);

    /**
     * Data grid columns are matched on this name.
     */
    String getFormItemName();
}
