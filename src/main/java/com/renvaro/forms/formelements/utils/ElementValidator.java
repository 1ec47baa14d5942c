package com.renvaro.forms.formelements.utils;

import com.renvaro.forms.controls.FormControl;
import com.renvaro.forms.formelements.FormElement;
import com.renvaro.forms.formelements.ItemElement;
import com.renvaro.forms.formelements.utils.interfaces.IElementWithValidation;
import com.renvaro.forms.formitems.ValuedFormItem;
import com.renvaro.forms.structure.ErrorMessage;
import com.renvaro.forms.structure.FormItem;

import java.util.Collection;

/**
 * Checks the value of an element's item against the item's rules, shows the outcome on the
 * control and adds an error under the element's caption.
 */
public class ElementValidator<T extends FormElement & ItemElement & IElementWithValidation> {

    public void validate(T element, Collection<ValidationError> errors) {
        // Returns without touching the control or the list, so any error shown earlier stays on
        // the control.
        if (!element.isReadyForValidation()) {
            return;
        }
        FormItem item = element.getItem();
        // Only valued items have rules. Other items give null, which clears the control's error.
        report(element, item instanceof ValuedFormItem ? ((ValuedFormItem) item).validate() : null, errors);
    }

    /**
     * Shows the error (or clears it, for null) on the element's control and adds it to the list.
     */
    public void report(T element, ErrorMessage error, Collection<ValidationError> errors) {
        // Controls that aren't FormControls show nothing, but the error is still added to the
        // list.
        if (element.getControl() instanceof FormControl) {
            ((FormControl) element.getControl()).setError(error);
        }
        if (error != null) {
            // Each error is listed under the element's header text, so two elements with the same
            // header can't be told apart in the list.
            errors.add(new ValidationError(element.getHeaderText(), error.getMessage()));
        }
    }
}
