package com.google.android.gms.maps.model;

/**
 * Stand-in for a Google Maps marker: a position with a title and a hint on the placeholder map that
 * owns it.
 */
public final class Marker {

    private final MarkerOptions options;
    private final Runnable onChange;
    private LatLng position;
    private boolean removed;

    /** Made by the map; onChange redraws the map when the marker moves or goes. */
    public Marker(MarkerOptions options, Runnable onChange) {
        this.options = options;
        this.onChange = onChange;
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        onChange.run();
    }

    public void remove() {
        removed = true;
        onChange.run();
    }

    public boolean isRemoved() {
        return removed;
    }

    @Override
    public String toString() {
        String title = options.getTitle() == null ? "Marker" : options.getTitle();
        String snippet = options.getSnippet() == null ? "" : " (" + options.getSnippet() + ")";
        return title + " at " + position + snippet;
    }
}
