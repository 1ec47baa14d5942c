package com.renvaro.forms.formelements;

import com.renvaro.forms.controls.BranchButtonControl;
import com.renvaro.forms.structure.Block;
import com.renvaro.selfservice.forms.annotations.FormElementType;

/**
 * A button that enters the child branch named by its BranchName; the form comes back to this
 * page at the branch's end.
 */
@FormElementType(name = "BranchButton")
public class BranchButtonElement extends FormElement {

    public BranchButtonElement(Block block) {
        super(block.getContainer(), BranchButtonControl.class);
    }

    @Override
    public void prepareControl() {
        // The base sets caption, colour and visibility first. The branch name comes after, from
        // BranchName, and is null when unset.
        super.prepareControl();
        ((BranchButtonControl) getControl()).setBranchName(getProperty("BranchName"));
    }
}
