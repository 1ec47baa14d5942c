package com.renvaro.forms.formitems;

import com.renvaro.business.forms.values.FormValue;
import com.renvaro.business.forms.values.TaskBase;
import com.renvaro.common.ValueEvent;
import com.renvaro.forms.events.FormItemValueChangedDispatcher;
import com.renvaro.forms.events.FormItemValueChangedListener;
import com.renvaro.forms.formitems.tasks.XmlTask;
import com.renvaro.forms.formitems.validators.FormItemValidator;
import com.renvaro.forms.structure.ErrorMessage;
import com.renvaro.forms.structure.FormItem;
import com.renvaro.forms.structure.FormItemInfo;
import com.renvaro.forms.structure.XmlUtils;

import org.w3c.dom.Element;

/**
 * A form item that holds a value. In XML the value is the text of a
 * {@code <Value type="..">} child of the Item; listeners hear of each change of the value.
 */
public abstract class ValuedFormItem extends FormItem {

    private FormItemValueChangedDispatcher valueChangedDispatcher = new FormItemValueChangedDispatcher();
    private FormItemValidator validator;

    protected ValuedFormItem(String caption, FormItemInfo info) {
        super(caption, info);
    }

    /** The name of the item's type shown to a user; the type name unless a subclass says otherwise. */
    public String getDisplayTypeName() {
        return getTypeName();
    }

    public abstract String getUnderlyingTypeName();

    public abstract void setValue(FormValue formValue);

    /**
     * The value as text for form data, or null for no value.
     */
    protected abstract String getValueString();

    public abstract Object getValueObject();

    public abstract void setValueObject(Object value);

    public abstract Class getValueType();

    protected abstract FormItemValidator createValidator();

    /**
     * The reason the value is not accepted, or null when it is.
     */
    public ErrorMessage validate() {
        // Created on first use and kept, so each item has one validator.
        if (validator == null) {
            validator = createValidator();
        }
        return validator.validate();
    }

    /**
     * A value of type "task" is read as a task link.
     */
    protected TaskBase toTaskBase(FormValue formValue) {
        TaskBase taskBase = new TaskBase();
        taskBase.setTitle(formValue.getTitle());
        taskBase.setType(formValue.getType());
        taskBase.setValue(formValue.getValue());
        // Only values typed "task" become task links; any other type stays a plain TaskBase.
        return "task".equals(taskBase.getType()) ? new XmlTask(taskBase) : taskBase;
    }

    @Override
    public void load(Element itemElement) {
        super.load(itemElement);
        // Loading always sets the value, even when the Item has no Value child.
        setValue(FormValue.fromElement(XmlUtils.child(itemElement, "Value")));
    }

    @Override
    protected Element toElement() {
        Element element = super.toElement();
        String value = getValueString();
        // No value means no Value child is written at all.
        if (value != null) {
            Element valueElement = element.getOwnerDocument().createElement("Value");
            // The underlying type, such as "decimal", is written with the value so the value can
            // be read back.
            valueElement.setAttribute("type", getUnderlyingTypeName());
            valueElement.setTextContent(value);
            element.appendChild(valueElement);
        }
        return element;
    }

    protected void notifyValueChanged() {
        // Sends the value as getValueObject returns it, which may be null.
        valueChangedDispatcher.dispatch(new ValueEvent<Object>(this, getValueObject()));
    }

    public void registerFormItemValueChangedListener(FormItemValueChangedListener listener) {
        valueChangedDispatcher.addListener(listener);
    }

    public void unregisterFormItemValueChangedListener(FormItemValueChangedListener listener) {
        valueChangedDispatcher.removeListener(listener);
    }

    @Override
    public FormItem clone() {
        ValuedFormItem clone = (ValuedFormItem) super.clone();
        // The copy gets its own dispatcher, so the original's listeners don't hear of the copy's
        // changes.
        clone.valueChangedDispatcher = new FormItemValueChangedDispatcher();
        // Reset so the copy builds its own validator on first use, rather than sharing one that
        // checks the original.
        clone.validator = null;
        return clone;
    }
}
