package com.renvaro.forms.formelements;

import com.renvaro.forms.controls.SignatureControl;
import com.renvaro.forms.formitems.SignatureFormItem;
import com.renvaro.forms.structure.Block;
import com.renvaro.selfservice.forms.annotations.FormElementType;

/**
 * A pad to sign on for a signature item, Rows rows high (3 by default), with the caption behind
 * the strokes. The pad draws into the item's signature, so there is no value to move.
 */
@FormElementType(name = "Signature")
public class SignatureFormElement extends ItemElementBase<SignatureControl> {

    public SignatureFormElement(Block block) {
        super(block.getContainer(), SignatureControl.class, SignatureFormItem.class);
    }

    @Override
    public void prepareControl() {
        super.prepareControl();
        SignatureControl control = getControl();
        control.setTypeface(createTypeface());
        control.setNumberOfRows(getInteger("Rows", 3));
        // The caption is drawn behind the strokes rather than above the pad.
        control.setBackgroundText(getHeaderText());
    }

    @Override
    protected void showValue() {
        SignatureFormItem item = (SignatureFormItem) getItem();
        getControl().setSignature(item.getSignature());
        // The item is the callback, so it learns of each change to the signature. The update
        // doesn't wait for saveValue.
        getControl().setUpdatedCallback(item);
    }

    @Override
    protected void storeValue() {
    }
}
