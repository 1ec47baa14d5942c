package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps icon factory: only the default marker icon.
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker() {
        // Works before any map is ready, unlike Google Maps, which throws.
        return new BitmapDescriptor();
    }
}
