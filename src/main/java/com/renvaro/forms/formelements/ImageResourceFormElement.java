/*
 * Shows a fixed picture with no form item behind it: prepareControl hands the control the
 * ImageSource and AlternateText properties and the element's alignment, and nothing is read back
 * from the control.
 */
package com.renvaro.forms.formelements;

import com.renvaro.forms.controls.ImageResourceControl;
import com.renvaro.forms.structure.Block;
import com.renvaro.selfservice.forms.annotations.FormElementType;

/**
 * A fixed picture, named by its ImageSource, with its AlternateText and Alignment.
 */
@FormElementType(name = "Image Resource")
public class ImageResourceFormElement extends FormElement {

    public ImageResourceFormElement(Block block) {
        super(block.getContainer(), ImageResourceControl.class);
    }

    @Override
    public void prepareControl() {
        super.prepareControl();
        // The control is cast to the class passed to the constructor, because FormElement's
        // getControl is not typed to it.
        ImageResourceControl control = (ImageResourceControl) getControl();
        control.setImageSource(getProperty("ImageSource"));
        control.setAlternateText(getProperty("AlternateText"));
        control.setAlignment(getAlignment());
    }
}
