package com.renvaro.forms.formelements;

import com.renvaro.forms.controls.SpacerControl;
import com.renvaro.forms.structure.Block;
import com.renvaro.selfservice.forms.annotations.FormElementType;

/**
 * Blank space of the height of its Rows (a number of rows, fractions allowed; 1 by default).
 */
@FormElementType(name = "Spacer")
public class SpacerFormElement extends FormElement {

    public SpacerFormElement(Block block) {
        super(block.getContainer(), SpacerControl.class);
    }

    @Override
    public void prepareControl() {
        super.prepareControl();
        // Rows may be fractional; "1.5" gives one and a half rows. A value that isn't a number
        // makes Double.valueOf throw.
        String rows = getProperty("Rows");
        ((SpacerControl) getControl()).setNumberOfRows(rows == null ? 1d : Double.valueOf(rows));
    }
}
