package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps map. The real renderer can't be had here, so the map keeps its
 * camera and markers and shows them as text on a plain coloured panel.
 */
public final class GoogleMap {

    /** Drag events of a draggable marker; the placeholder map never sends any. */
    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    private final TextView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private LatLng target;
    private float zoom;

    GoogleMap(Context context) {
        view = new TextView(context);
        view.setBackgroundColor(Color.rgb(0xCF, 0xE8, 0xC8));
        view.setTextColor(Color.BLACK);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight((int) (200 * context.getResources().getDisplayMetrics().density));
        draw();
    }

    View getView() {
        return view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, new Runnable() {
            @Override
            public void run() {
                draw();
            }
        });
        markers.add(marker);
        draw();
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
        zoom = update.zoom;
        draw();
    }

    /** The placeholder has nothing to animate, so the camera moves at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * The listener is dropped, whereas the real map calls it while a marker is dragged.
     */
    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
    }

    private void draw() {
        StringBuilder text = new StringBuilder("Map");
        if (target != null) {
            text.append("\n").append(target).append(" (zoom ").append(zoom).append(")");
        }
        for (int i = markers.size() - 1; i >= 0; i--) {
            if (markers.get(i).isRemoved()) {
                markers.remove(i);
            }
        }
        for (Marker marker : markers) {
            text.append("\n").append(marker);
        }
        view.setText(text);
    }
}
