package com.renvaro.forms.formelements.utils;

import com.renvaro.forms.formelements.FormElement;
import com.renvaro.forms.formelements.ItemElement;
import com.renvaro.forms.structure.FormDataContainer;
import com.renvaro.forms.structure.FormItem;

/**
 * Binds an element to the item of its name in a data container.
 */
public class ContainerBinder<T extends FormElement & ItemElement> {

    /**
     * A container without an item of the element's name leaves the element as it was.
     */
    public void bind(T element, FormDataContainer container) {
        // Items are matched by the element's item name only.
        FormItem item = container.getFormItem(element.getFormItemName());
        // Without a match the element keeps whatever item it had before.
        if (item != null) {
            element.setItem(item);
        }
    }

    /**
     * Binds the element back to its own container's item.
     */
    public void unbind(T element) {
        // Gives the same result as binding to the element's own container directly.
        bind(element, element.getContainer());
    }
}
