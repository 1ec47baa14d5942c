package com.renvaro.forms.events;

import com.renvaro.forms.structure.FormItem;

/**
 * Receives the new value of a form item.
 */
public interface FormItemValueChangedListener {
    /**
     * Gets the changed item as well, so one listener can watch several items.
     */
    void onFormItemValueChanged(FormItem sender, Object value);
}
