package com.renvaro.forms.formelements;

import com.renvaro.forms.controls.ImageControl;
import com.renvaro.forms.formitems.ImageFormItem;
import com.renvaro.forms.structure.Block;
import com.renvaro.selfservice.forms.annotations.FormElementType;

import android.graphics.Bitmap;

/**
 * A photo for a photo item, taken with the camera or picked from the gallery (SelectPhoto),
 * scaled to fit its Resolution ("W x H", 640 x 480 where the form gives none).
 */
@FormElementType(name = "Image")
public class ImageFormElement extends ItemElementBase<ImageControl> {

    /**
     * Written as "W x H", the same form as the Resolution property.
     */
    private static final String DEFAULT_RESOLUTION = "640 x 480";

    public ImageFormElement(Block block) {
        super(block.getContainer(), ImageControl.class, ImageFormItem.class);
    }

    @Override
    public void prepareControl() {
        super.prepareControl();
        ImageControl control = getControl();
        control.setElementId(getId());
        control.setSelectPhoto(getBoolean("SelectPhoto", true));
        // The control scales every photo to a resolution, so one is always given.
        control.setResolution(getProperty("Resolution") != null ? getProperty("Resolution") : DEFAULT_RESOLUTION);
    }

    @Override
    protected void showValue() {
        // The item's value must be a Bitmap or null, or the cast fails.
        getControl().setImage((Bitmap) getValue());
    }

    @Override
    protected void storeValue() {
        // Whatever the control holds is stored, null included.
        setValue(getControl().getImage());
    }
}
