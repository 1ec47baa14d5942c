package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps support-library fragment. The support fragment manager stand-in
 * is the framework's, so this is the same placeholder map fragment.
 */
public class SupportMapFragment extends MapFragment {
}
