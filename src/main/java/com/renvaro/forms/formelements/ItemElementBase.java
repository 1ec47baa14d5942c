package com.renvaro.forms.formelements;

import com.renvaro.business.forms.ListItem;
import com.renvaro.business.forms.exceptions.InvalidValueException;
import com.renvaro.common.StringUtils;
import com.renvaro.forms.controls.FormControl;
import com.renvaro.forms.controls.utils.ValueChangedListener;
import com.renvaro.forms.events.FormItemValueChangedListener;
import com.renvaro.forms.formelements.utils.ContainerBinder;
import com.renvaro.forms.formelements.utils.ElementValidator;
import com.renvaro.forms.formelements.utils.ValidationError;
import com.renvaro.forms.formelements.utils.interfaces.IElementWithValidation;
import com.renvaro.forms.formitems.DataBoundFormItem;
import com.renvaro.forms.formitems.OptionsFormItem;
import com.renvaro.forms.formitems.ValuedFormItem;
import com.renvaro.forms.structure.ErrorMessage;
import com.renvaro.forms.structure.FormDataContainer;
import com.renvaro.forms.structure.FormItem;
import com.renvaro.logging.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The base of an element that shows an item in a control of type C: the item's value goes into
 * the control when it is shown and whenever the item changes, and the control's value goes into
 * the item whenever the user changes it.
 */
public abstract class ItemElementBase<C extends FormControl> extends FormElement
        implements ItemElement, IElementWithValidation, ValueChangedListener, FormItemValueChangedListener {

    private static final ElementValidator<ItemElementBase<?>> validator = new ElementValidator<>();
    private static final ContainerBinder<ItemElementBase<?>> binder = new ContainerBinder<>();

    private final Class<? extends FormItem> itemType;
    private FormItem item;
    /**
     * Set while storeValue runs, so the item change it causes isn't shown back into the control
     * the user is typing in. Both fields are volatile because item changes are taken up on the
     * main thread.
     */
    private volatile boolean saving;
    private volatile ErrorMessage unreadable;

    protected ItemElementBase(FormDataContainer container, Class<C> controlType, Class<? extends FormItem> itemType) {
        super(container, controlType);
        this.itemType = itemType;
    }

    @SuppressWarnings("unchecked")
    @Override
    public C getControl() {
        return (C) super.getControl();
    }

    /**
     * Subclasses narrow this, for example to single- or multi-select options items.
     */
    protected boolean accepts(FormItem item) {
        return itemType.isInstance(item);
    }

    @Override
    public FormItem getItem() {
        return item;
    }

    @Override
    public void setItem(FormItem item) {
        // A null item is rejected too, because isInstance(null) is false.
        if (!accepts(item)) {
            throw new IllegalArgumentException(getClass().getSimpleName() + " can't show the item " + (item == null ? null : item.getName()));
        }
        this.item = item;
    }

    /**
     * The item must be a ValuedFormItem, or the cast fails.
     */
    protected Object getValue() {
        return ((ValuedFormItem) item).getValueObject();
    }

    protected void setValue(Object value) {
        ((ValuedFormItem) item).setValueObject(value);
    }

    protected String getText() {
        Object value = getValue();
        return value == null ? null : value.toString();
    }

    /**
     * Sets the value from text; empty text is no value.
     */
    protected void setText(String text) {
        setValue(StringUtils.isNullOrEmpty(text) ? null : text);
    }

    /**
     * The choices of an options item or of a list item's data source.
     */
    protected List<ListItem> getChoices() {
        List<ListItem> choices = new ArrayList<>();
        // Data-bound items are checked first, so an item that is both takes its data source. When
        // the source can't be read, the list stays empty. Other item kinds give no choices.
        if (item instanceof DataBoundFormItem) {
            try {
                choices.addAll(((DataBoundFormItem) item).getListItems());
            } catch (IOException e) {
                Logger.log("The choices of " + item.getName() + " can't be read", e);
            }
        } else if (item instanceof OptionsFormItem) {
            for (String option : ((OptionsFormItem) item).getOptions()) {
                choices.add(new ListItem(option, option));
            }
        }
        return choices;
    }

    /**
     * Shows the item's value in the control.
     */
    protected abstract void showValue();

    /**
     * Moves the control's value into the item.
     */
    protected abstract void storeValue();

    @Override
    public void saveValue() {
        // Without a control there is nothing to read, so the item keeps its value.
        if (getControl() != null) {
            saving = true;
            try {
                storeValue();
            } finally {
                // Reset in finally, so a value that can't be read doesn't leave item changes
                // unshown for good.
                saving = false;
            }
        }
    }

    @Override
    public void show() {
        checkControl();
        // The value is shown before the control listener is added, so a control that reports set
        // values doesn't store that value back.
        showValue();
        getControl().addValueChangedListener(this);
        if (item instanceof ValuedFormItem) {
            ((ValuedFormItem) item).registerFormItemValueChangedListener(this);
        }
        super.show();
    }

    @Override
    public void hide() {
        checkControl();
        // Both listeners go, so a hidden element neither stores into the item nor shows its
        // changes.
        getControl().removeValueChangedListener(this);
        if (item instanceof ValuedFormItem) {
            ((ValuedFormItem) item).unregisterFormItemValueChangedListener(this);
        }
        super.hide();
    }

    @Override
    public boolean canReceiveFocus() {
        return getControl() != null && isVisible() && isEnabled();
    }

    /**
     * A value the user gave that can't be read is kept as an error for validate.
     */
    @Override
    public void onFormControlValueChanged(FormControl control) {
        try {
            // An InvalidValueException from storeValue passes through saveValue and is caught
            // here. A later readable value clears the error.
            saveValue();
            unreadable = null;
        } catch (InvalidValueException e) {
            unreadable = new ErrorMessage(e.getMessage());
        }
    }

    @Override
    public void onFormItemValueChanged(FormItem sender, Object value) {
        if (!saving) {
            // The item may change off the main thread. The control may also be cleared before the
            // runnable runs, hence the null check.
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (getControl() != null) {
                        showValue();
                    }
                }
            });
        }
    }

    /**
     * A hidden or disabled element is not checked.
     */
    @Override
    public boolean isReadyForValidation() {
        return isVisible() && isEnabled();
    }

    @Override
    public void validate(Collection<ValidationError> errors) {
        ErrorMessage error = unreadable;
        // A value that can't be read takes the place of the usual checks, and it is reported only
        // while the element is visible and enabled.
        if (error == null) {
            validator.validate(this, errors);
        } else if (isReadyForValidation()) {
            validator.report(this, error, errors);
        }
    }

    @Override
    public void setFormDataContainer(FormDataContainer formDataContainer) {
        binder.bind(this, formDataContainer);
    }

    @Override
    public void clearFormDataContainer() {
        binder.unbind(this);
    }
}
