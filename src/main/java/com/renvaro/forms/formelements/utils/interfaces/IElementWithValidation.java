package com.renvaro.forms.formelements.utils.interfaces;

import com.renvaro.forms.formelements.ValidatingElement;
import com.renvaro.forms.structure.FormDataContainer;

/**
 * A validating element that can be bound to the items of another data container, such as the
 * item group a sub-form edits.
 */
public interface IElementWithValidation extends ValidatingElement {

    /**
     * False while the element's rules don't apply, such as while it is disabled.
     */
    boolean isReadyForValidation();

    /**
     * Binds the element to the item of its name in the container.
     */
    void setFormDataContainer(FormDataContainer formDataContainer);

    /**
     * Binds the element back to the item of its name in its own container.
     */
    void clearFormDataContainer();
}
