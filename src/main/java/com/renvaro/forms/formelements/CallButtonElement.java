/*
 * Opens the phone dialler when the button is clicked; FormElement.show registers this element as
 * the button's click listener because it implements ButtonClickListener, and hide unregisters it.
 */
package com.renvaro.forms.formelements;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.renvaro.forms.controls.ButtonControl;
import com.renvaro.forms.controls.ButtonHost;
import com.renvaro.forms.controls.utils.ButtonClickListener;
import com.renvaro.forms.structure.Block;
import com.renvaro.selfservice.forms.annotations.FormElementType;

/**
 * A button that opens the dialler on its PhoneNumber.
 */
@FormElementType(name = "Call Button")
public class CallButtonElement extends FormElement implements ButtonClickListener {

    public CallButtonElement(Block block) {
        super(block.getContainer(), ButtonControl.class);
    }

    @Override
    public void onFormControlButtonClicked(ButtonHost sender, Context context) {
        // Uri.encode escapes characters such as spaces or '#' that would otherwise break the tel:
        // URI. ACTION_DIAL only fills in the number, so the user still places the call.
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(getProperty("PhoneNumber")))));
    }
}
