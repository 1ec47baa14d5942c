package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps LatLng: a point as latitude and longitude in degrees.
 */
public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // Unlike Google Maps, latitude is not clamped and longitude is not wrapped.
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return latitude + ", " + longitude;
    }
}
