package com.renvaro.forms.formitems.validators;

import com.renvaro.android.app.AndroidContext;
import com.renvaro.forms.structure.ErrorMessage;
import com.renvaro.forms.structure.FormItem;
import com.renvaro.selfservice.ongo.R;

/**
 * Checks a form item's value against the item's rules.
 */
public abstract class FormItemValidator {

    /**
     * The reason the value is not accepted, or null when it is.
     */
    public abstract ErrorMessage validate();

    /**
     * The message for a mandatory item left empty.
     */
    protected ErrorMessage required(FormItem item) {
        // The item's caption fills the resource string's placeholder, so the message names the
        // field left empty.
        return new ErrorMessage(AndroidContext.getContext().getString(R.string.form_item_required, item.getCaption()));
    }
}
