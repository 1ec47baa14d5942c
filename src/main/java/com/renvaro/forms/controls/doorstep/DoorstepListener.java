package com.renvaro.forms.controls.doorstep;

import com.renvaro.business.forms.doorstep.DoorstepLevel;

/**
 * Told which doorstep schedule the user chose, with the location given for it (null when the
 * schedule asks for none).
 */
public interface DoorstepListener {

    /**
     * Called once per dialog, after which the doorstep dialog closes.
     */
    void onDoorstepItemSelected(DoorstepLevel itemSelected, String location);
}
