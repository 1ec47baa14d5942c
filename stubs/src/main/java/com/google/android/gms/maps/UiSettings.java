package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps UI settings. The placeholder map draws neither a toolbar nor zoom
 * buttons, so there is nothing to switch.
 */
public final class UiSettings {

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
