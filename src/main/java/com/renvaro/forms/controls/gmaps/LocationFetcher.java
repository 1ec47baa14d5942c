package com.renvaro.forms.controls.gmaps;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;

import com.renvaro.logging.Logger;
import com.renvaro.services.logging.LogLevel;

/**
 * Gets one location fix from the device's enabled providers, or reports it unavailable when none
 * comes within the time-out. Every callback runs on the handler's thread.
 */
public final class LocationFetcher implements android.location.LocationListener, Runnable {

    private final LocationManager locationManager;
    private final Handler handler;
    private final LocationListener listener;
    /**
     * Set only by finish, which decides whether the fix or the time-out came first.
     */
    private boolean finished;

    private LocationFetcher(Activity activity, Handler handler, LocationListener listener) {
        this.locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        this.handler = handler;
        this.listener = listener;
    }

    public static void fetchLocation(Activity activity, Handler handler, LocationListener listener, long timeoutMillis) {
        new LocationFetcher(activity, handler, listener).start(timeoutMillis);
    }

    private void start(long timeoutMillis) {
        boolean requested = false;
        try {
            // Passing true asks only the enabled providers.
            for (String provider : locationManager.getProviders(true)) {
                // A time and distance of zero take the first fix available. Updates arrive on the
                // handler's looper.
                locationManager.requestLocationUpdates(provider, 0, 0, this, handler.getLooper());
                requested = true;
            }
        } catch (SecurityException e) {
            // When the first provider already fails, requested stays false and the failure is
            // reported at once. A later failure still waits out the time-out.
            Logger.log(LogLevel.Warning, e, "No permission to fetch the location");
        }

        // With no provider to ask, the failure is reported at once, though still through the handler.
        handler.postDelayed(this, requested ? timeoutMillis : 0);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only the first of fix or time-out reaches the listener, and later fixes are ignored.
        if (finish()) {
            listener.onLocationChanged(location);
        }
    }

    /** The time-out. */
    @Override
    public void run() {
        if (finish()) {
            listener.onLocationUnavailable();
        }
    }

    private synchronized boolean finish() {
        if (finished) {
            return false;
        }
        finished = true;
        // Stops further updates and the pending time-out, whichever of the two fired.
        locationManager.removeUpdates(this);
        handler.removeCallbacks(this);
        return true;
    }
}
