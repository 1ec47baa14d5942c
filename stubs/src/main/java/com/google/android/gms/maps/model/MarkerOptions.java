package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps marker options: what a new marker starts with.
 */
public final class MarkerOptions {

    private LatLng position;
    private String title;
    private String snippet;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        // The icon is ignored here, unlike Google Maps, which keeps it.
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    /** The placeholder map cannot be dragged on, so the flag changes nothing. */
    public MarkerOptions draggable(boolean draggable) {
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
