package com.renvaro.forms.controls.gmaps;

/**
 * Told when the user lifts a finger off an embedded map.
 */
public interface MapClickListener {

    /**
     * Carries no position, only that the touch ended.
     */
    void onMapClicked();
}
