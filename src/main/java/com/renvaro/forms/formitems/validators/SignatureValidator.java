/*
 * Fails a signature item only when it is both mandatory and empty, using the base class's required
 * message; the item itself answers both checks.
 */
package com.renvaro.forms.formitems.validators;

import com.renvaro.forms.formitems.SignatureFormItem;
import com.renvaro.forms.structure.ErrorMessage;

/**
 * A mandatory signature must not be left empty.
 */
public class SignatureValidator extends FormItemValidator {

    private final SignatureFormItem item;

    public SignatureValidator(SignatureFormItem item) {
        this.item = item;
    }

    @Override
    public ErrorMessage validate() {
        return item.isMandatory() && item.isEmpty() ? required(item) : null;
    }
}
