package com.renvaro.forms.formelements;

import com.renvaro.forms.controls.ImageControl;
import com.renvaro.forms.formitems.ImageFormItem;
import com.renvaro.forms.structure.Block;
import com.renvaro.selfservice.forms.annotations.FormElementType;

import android.graphics.Bitmap;

/**
 * A photo for a photo item, taken with the camera or picked from the gallery (SelectPhoto),
 * scaled to fit its Resolution ("W x H").
 */
@FormElementType(name = "Image")
public class ImageFormElement extends ItemElementBase<ImageControl> {

    public ImageFormElement(Block block) {
        super(block.getContainer(), ImageControl.class, ImageFormItem.class);
    }

    @Override
    public void prepareControl() {
        super.prepareControl();
        ImageControl control = getControl();
        control.setElementId(getId());
        control.setSelectPhoto(getBoolean("SelectPhoto", true));
        if (getProperty("Resolution") != null) {
            control.setResolution(getProperty("Resolution"));
        }
    }

    @Override
    protected void showValue() {
        getControl().setImage((Bitmap) getValue());
    }

    @Override
    protected void storeValue() {
        setValue(getControl().getImage());
    }
}
