package com.renvaro.forms.controls.gmaps;

import android.location.Location;

/**
 * Receives device location fixes from LocationFetcher and LocationTracker.
 */
public interface LocationListener {

    /**
     * From LocationTracker each fix arrives on the main thread.
     */
    void onLocationChanged(Location location);

    /** No fix can be had: no provider is on, the permission is missing or the time ran out. */
    void onLocationUnavailable();
}
