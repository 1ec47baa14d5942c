package com.renvaro.forms.formelements;

import com.renvaro.forms.controls.TextBoxControl;
import com.renvaro.forms.formitems.StringFormItem;
import com.renvaro.forms.structure.Block;
import com.renvaro.forms.structure.FormItem;
import com.renvaro.selfservice.forms.annotations.FormElementType;

/**
 * A text box for a text item; its properties Lines and MaxLength shape the box. The password,
 * whole-number and decimal boxes are text boxes of another input type.
 */
@FormElementType(name = "Textbox")
public class TextBoxElement extends ItemElementBase<TextBoxControl> {

    private final TextBoxControl.InputType inputType;

    public TextBoxElement(Block block) {
        this(block, StringFormItem.class, TextBoxControl.InputType.TEXT);
    }

    protected TextBoxElement(Block block, Class<? extends FormItem> itemType, TextBoxControl.InputType inputType) {
        super(block.getContainer(), TextBoxControl.class, itemType);
        // Fixed per subclass: text, password, whole number or decimal.
        this.inputType = inputType;
    }

    @Override
    public void prepareControl() {
        super.prepareControl();
        TextBoxControl control = getControl();
        control.setInputType(inputType);
        // One line by default.
        control.setLineCount(getInteger("Lines", 1));
        String maxLength = getProperty("MaxLength");
        // MaxLength is null where the form gives none. A value that isn't a number makes
        // Integer.valueOf throw.
        control.setMaxLength(maxLength == null ? null : Integer.valueOf(maxLength));
    }

    @Override
    protected void showValue() {
        getControl().setText(getText());
    }

    @Override
    protected void storeValue() {
        // Empty text is stored as no value.
        setText(getControl().getText());
    }
}
