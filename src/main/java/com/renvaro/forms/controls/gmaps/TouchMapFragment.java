/*
 * Wraps the map view in a frame layout that reports the end of every touch gesture to an optional
 * listener. All events still pass on to the map unchanged, so panning and zooming keep working.
 * getView returns the inner map view, not the wrapper.
 */
package com.renvaro.forms.controls.gmaps;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.MapFragment;

public class TouchMapFragment extends MapFragment {
    private class TouchInterceptLayout extends FrameLayout {
        public TouchInterceptLayout(final Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(final MotionEvent ev) {
            if (mapClickListener != null) {
                // Only ACTION_UP counts, so a pan or pinch also reports a click when the finger
                // lifts.
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    mapClickListener.onMapClicked();
                }
            }

            return super.dispatchTouchEvent(ev);
        }
    }

    private View mapView;

    private TouchInterceptLayout container;

    /**
     * May be null, in which case touches pass through with no report.
     */
    private MapClickListener mapClickListener;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup parent, final Bundle savedInstanceState) {
        mapView = super.onCreateView(inflater, parent, savedInstanceState);

        container = new TouchInterceptLayout(getActivity());
        container.addView(mapView);

        return container;
    }

    @Override
    public View getView() {
        return mapView;
    }

    public void setMapClickListener(final MapClickListener mapListener) {
        mapClickListener = mapListener;
    }
}
