/*
 * Gives each typed item one value of type T and a mandatory flag, and converts between that value
 * and its form-data text through the subclass's parse and format. Values arrive as a FormValue, as
 * an object or as text, and each path ends in setValue, which notifies listeners only when the
 * value really changes. The validator built here fails a mandatory item whose text is null or
 * empty, and the flag round-trips through the isMandatory property.
 */
package com.renvaro.forms.formitems;

import com.renvaro.business.forms.values.FormValue;
import com.renvaro.forms.formitems.validators.FormItemValidator;
import com.renvaro.forms.structure.ErrorMessage;
import com.renvaro.forms.structure.FormItemInfo;

import org.w3c.dom.Element;

/**
 * A form item holding one value of type T, which may be mandatory (the XML property
 * "isMandatory"). Subclasses give the type and how its text is read and written.
 */
public abstract class TypedFormItem<T> extends ValuedFormItem {

    public static final String IsMandatoryPropertyName = "IsMandatory";

    private T value;
    private boolean mandatory;

    protected TypedFormItem(String caption, FormItemInfo info) {
        super(caption, info);
    }

    /**
     * Reads the value from its text.
     */
    protected abstract T parse(String text);

    /**
     * Only called with a non-null value, as getValueString checks for null first.
     */
    protected String format(T value) {
        return value.toString();
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        // A null-safe comparison: setting null over null, or an equal value again, fires nothing.
        if (value == null ? this.value != null : !value.equals(this.value)) {
            this.value = value;
            notifyValueChanged();
        }
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean value) {
        if (value != mandatory) {
            mandatory = value;
            onPropertyChanged(IsMandatoryPropertyName);
        }
    }

    @Override
    public void setValue(FormValue formValue) {
        // A null FormValue sets null without calling parse; otherwise the text taken through
        // toTaskBase is parsed.
        setValue(formValue.isNull() ? null : parse(toTaskBase(formValue).getValue()));
    }

    @Override
    protected String getValueString() {
        return value == null ? null : format(value);
    }

    @Override
    public Object getValueObject() {
        return value;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setValueObject(Object value) {
        // Strings are parsed unless T is String, and other objects are cast through getValueType;
        // so "42" given to an Integer item becomes 42, while a Double given to it throws a
        // ClassCastException.
        setValue(value instanceof String && getValueType() != String.class ? parse((String) value) : (T) getValueType().cast(value));
    }

    @Override
    protected FormItemValidator createValidator() {
        return new FormItemValidator() {
            @Override
            public ErrorMessage validate() {
                String text = getValueString();
                // The check uses the formatted text rather than the value, so an empty String
                // value counts as missing.
                return mandatory && (text == null || text.isEmpty()) ? required(TypedFormItem.this) : null;
            }
        };
    }

    @Override
    protected void loadProperty(String name, String value) {
        super.loadProperty(name, value);
        if (name.equals("isMandatory")) {
            // Goes through setMandatory so that a change fires the IsMandatory property
            // notification.
            setMandatory(Boolean.parseBoolean(value));
        }
    }

    @Override
    protected Element toElement() {
        Element element = super.toElement();
        element.appendChild(createPropertyElement(element.getOwnerDocument(), "isMandatory", Boolean.toString(mandatory)));
        return element;
    }
}
