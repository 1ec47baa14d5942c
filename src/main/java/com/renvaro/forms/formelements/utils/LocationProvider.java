package com.renvaro.forms.formelements.utils;

/**
 * Supplies a location to a location control.
 */
public interface LocationProvider {

    /**
     * {latitude, longitude} of the location of the category (such as "Predefined"), or null.
     */
    double[] getLocation(String category);
}
