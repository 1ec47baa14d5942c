package com.renvaro.forms.controls.gmaps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.renvaro.logging.Logger;
import com.renvaro.services.logging.LogLevel;

/**
 * Follows the device location from the moment it is made until stop(), on the main thread. It
 * never calls back from inside its constructor, so its maker can keep it in a field first.
 */
public final class LocationTracker implements android.location.LocationListener {

    private final LocationManager locationManager;
    private final LocationListener listener;

    public LocationTracker(Context context, final LocationListener listener) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.listener = listener;

        boolean requested = false;
        try {
            for (String provider : locationManager.getProviders(true)) {
                // Every enabled provider is asked for fixes at least a second apart, however
                // little the device moved. Fixes are delivered on the main looper.
                locationManager.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
                requested = true;
            }
        } catch (SecurityException e) {
            // Providers asked before the refusal stay registered, so requested can still be true
            // here.
            Logger.log(LogLevel.Warning, e, "No permission to track the location");
        }

        // With no enabled provider or no permission, the listener is told through a posted
        // callback. It is never told from inside the constructor.
        if (!requested) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onLocationUnavailable();
                }
            });
        }
    }

    /**
     * Takes this tracker off every provider it was registered with.
     */
    public void stop() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        listener.onLocationChanged(location);
    }
}
