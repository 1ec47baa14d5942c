/*
 * Lets the user pick a map position by dragging a single marker, and returns it to the caller as
 * Latitude and Longitude double extras with RESULT_OK, or RESULT_CANCELED when the up button is
 * used. Loading runs in two stages. onCreate sets the title and requests the map asynchronously,
 * and only when the map is ready are the marker placed, the drag listener set and the location
 * tracker started. The first location fix records the device position and shows the
 * current-location menu item. It moves the marker there only when the caller supplied no start
 * position.
 */
package com.renvaro.forms.controls.gmaps;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.renvaro.logging.Logger;
import com.renvaro.services.logging.LogLevel;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class SelectLocationActivity extends AppCompatActivity implements LocationListener, GoogleMap.OnMarkerDragListener {
    private static final String TAG = SelectLocationActivity.class.getSimpleName();

    /**
     * Created in onMapReady, so it stays null if the screen is closed before the map has loaded.
     */
    private LocationTracker locationTracker;
    /**
     * Read from the Latitude and Longitude extras with 0.0 as the default, so without extras it is
     * (0.0, 0.0).
     */
    private LatLng homeLocation;
    /**
     * Set only when both coordinate extras are present; once set, location fixes no longer move
     * the marker.
     */
    private LatLng intentLocation;
    /**
     * Null until the first fix; the current-location menu item is visible only after it is set.
     */
    private LatLng currentLocation;
    private GoogleMap map;
    /**
     * The one draggable marker; its position is the result returned by the select action.
     */
    private Marker marker;
    private boolean hasLocation;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.renvaro.resources.R.layout.activity_select_location);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The title resource id comes from the ActivityTitleRef int extra and defaults to the
        // select-location string.
        final int titleRef =
                getIntent().getIntExtra("ActivityTitleRef",
                        com.renvaro.resources.R.string.select_location_map);
        final String title = getResources().getString(titleRef);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(com.renvaro.resources.R.id.select_location_map))
                .getMapAsync(new OnMapReadyCallback() {

                    @Override
                    public void onMapReady(final GoogleMap googleMap) {
                        map = googleMap;

                        // Both extras are required; one alone leaves intentLocation null.
                        if (getIntent().hasExtra("Latitude")
                                && getIntent().hasExtra("Longitude")) {
                            intentLocation =
                                    new LatLng(getIntent().getDoubleExtra(
                                            "Latitude", 0.0), getIntent()
                                            .getDoubleExtra("Longitude", 0.0));
                        }

                        // With both extras present this equals intentLocation. With no extras the
                        // camera opens over (0.0, 0.0) at zoom 15 until a fix arrives.
                        homeLocation =
                                new LatLng(getIntent().getDoubleExtra(
                                        "Latitude", 0.0), getIntent()
                                        .getDoubleExtra("Longitude", 0.0));

                        final LatLng initialLocation =
                                intentLocation != null ? intentLocation
                                        : homeLocation;

                        final CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(initialLocation, 15);
                        map.animateCamera(cu);

                        // The marker title is the TitleRef string extra, which is null when that
                        // extra is absent.
                        marker =
                                map.addMarker(
                                        new MarkerOptions()
                                                .position(initialLocation)
                                                .title(
                                                        getIntent()
                                                                .getStringExtra(
                                                                        "TitleRef"))
                                                .snippet(
                                                        getString(com.renvaro.resources.R.string.mapmarker_hold_and_drag))
                                                .draggable(true));
                        map.setOnMarkerDragListener(SelectLocationActivity.this);

                        // Started last so that map and marker exist before any fix can reach
                        // onLocationChanged.
                        locationTracker = new LocationTracker(SelectLocationActivity.this, SelectLocationActivity.this);
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.renvaro.resources.R.menu.select_location_actions, menu);

        // Hidden at first; onPrepareOptionsMenu shows it once a fix has set currentLocation.
        menu.findItem(com.renvaro.resources.R.id.menu_current_location)
                .setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        menu.findItem(com.renvaro.resources.R.id.menu_current_location).setVisible(currentLocation != null);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;

        final int id = item.getItemId();
        // Home and select act on the marker, so until the map has loaded they go to the default
        // handling, which does nothing with them.
        if (id == com.renvaro.resources.R.id.menu_current_location) {
            // Reached only when the item is visible, which needs a fix, and fixes arrive only
            // after onMapReady has set map and marker.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 15));
            marker.setPosition(currentLocation);
        } else if (id == com.renvaro.resources.R.id.menu_home_location && map != null) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(homeLocation, 15));
            marker.setPosition(homeLocation);
        } else if (id == com.renvaro.resources.R.id.menu_select && map != null) {
            final Intent data = new Intent();

            // The result uses the same extra keys as the input, so a returned position can be
            // passed back in to reopen the screen at that point.
            data.putExtra("Latitude", marker.getPosition().latitude);
            data.putExtra("Longitude", marker.getPosition().longitude);

            setResult(Activity.RESULT_OK, data);
            finish();
        } else if (id == android.R.id.home) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Whenever the system would save state, the activity finishes instead of storing anything.
        finish();
    }

    @Override
    protected void onDestroy() {
        // The tracker runs until the first fix, so a screen left before that stops it here.
        if (locationTracker != null) {
            locationTracker.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(final Location location) {
        try {
            hasLocation = true;

            currentLocation = new LatLng(location.getLatitude(), location.getLongitude());

            // A caller-supplied position takes priority, so the fix moves camera and marker only
            // when no coordinates were passed in.
            if (intentLocation == null) {
                final CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(currentLocation, 15);
                map.animateCamera(cu);

                marker.setPosition(currentLocation);
            }

            // One fix is enough, so tracking stops here.
            locationTracker.stop();

            // Triggers onPrepareOptionsMenu, which now shows the current-location item because
            // currentLocation is set.
            ActivityCompat.invalidateOptionsMenu(this);
        } catch (final Exception ex) {
            // Any failure while handling the fix is logged as a warning rather than thrown back to
            // the tracker.
            Logger.log(LogLevel.Warning, ex, "LOCATION_SERVICE error");
        }
    }

    @Override
    public void onLocationUnavailable() {
        // Without a fix currentLocation stays null, so the current-location item stays hidden.
        locationTracker.stop();
    }

    @Override
    public void onMarkerDragStart(final Marker marker) {
    }

    @Override
    public void onMarkerDragEnd(final Marker marker) {
        Log.v(TAG, "onMarkerDragEnd");
        // The stored marker already holds its dragged position; only a different marker's position
        // is copied onto it.
        if (this.marker != marker) {
            this.marker.setPosition(marker.getPosition());
        }
    }

    @Override
    public void onMarkerDrag(final Marker marker) {
    }
}
