package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps marker icon; the placeholder map draws no icons.
 */
public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
