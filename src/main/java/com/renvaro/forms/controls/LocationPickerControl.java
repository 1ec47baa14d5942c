/*
 * Lets the user pick a latitude and longitude, shown as a marker on an embedded map. Coordinates
 * come from the current-location button (a LocationFetcher fetch behind a progress dialog), the
 * predefined-location button, the SelectLocationActivity opened by tapping the map, the silent
 * tryAndUpdateToCurrentLocation, and the setters. Each path stores both coordinates and calls
 * updateMarker, which draws only once the map exists. show() creates the map on demand, and
 * onMapReady replays coordinates set earlier. When location permission is missing, the wanted
 * action is remembered in pendingPermissionAction and rerun from onRequestPermissionsResult once
 * the permission is granted.
 */
package com.renvaro.forms.controls;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvaro.resources.R;
import com.renvaro.forms.controls.gmaps.LocationFetcher;
import com.renvaro.forms.controls.gmaps.LocationListener;
import com.renvaro.forms.controls.gmaps.MapClickListener;
import com.renvaro.forms.controls.gmaps.SelectLocationActivity;
import com.renvaro.forms.controls.gmaps.TouchMapFragment;
import com.renvaro.forms.controls.utils.ActivityUtils;
import com.renvaro.forms.controls.utils.AlertUtils;
import com.renvaro.forms.formelements.utils.LocationProvider;
import com.renvaro.forms.navigation.FormFragment;
import com.renvaro.logging.Logger;
import com.renvaro.services.logging.LogLevel;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class LocationPickerControl extends LabelControl implements ActivityResultListener, PermissionResultListener, MapClickListener {

    private static final String TAG = LocationPickerControl.class.getSimpleName();

    /**
     * Identifier reported through getElementId; it stays null until setElementId is called.
     */
    private String elementId;

    /**
     * Created in createView, so it is bound to that thread's Looper. tryAndUpdateToCurrentLocation
     * passes it to LocationFetcher from a plain worker thread, which has no Looper to build a
     * Handler on.
     */
    private Handler handler;

    /**
     * Boxed so that null means no location yet. The marker and the extras sent to the map screen
     * need both coordinates to be non-null.
     */
    private Double latitude = null;
    private Double longitude = null;

    /**
     * Null until onMapReady delivers the map, so marker updates before then are skipped and later
     * replayed from onMapReady.
     */
    private GoogleMap googleMap;
    private Marker marker;
    /**
     * Marker title, also sent to SelectLocationActivity as the "TitleRef" extra; a null title
     * leaves the marker untitled.
     */
    private String markerTitle = null;

    /**
     * Names the action to rerun after a permission grant; onRequestPermissionsResult matches
     * "onClickCurrentLocation" and "tryAndUpdateToCurrentLocation".
     */
    private String pendingPermissionAction;

    private LocationProvider locationProvider;
    private Button hereButton;
    private Button homeButton;

    /**
     * When true, a successful current-location fetch goes on to open the map screen; the value is
     * captured when the fetch starts.
     */
    private boolean clickingCurrentOpensMap = false;
    private boolean clickingPredefOpensMap = false;

    public void setLocationProvider(LocationProvider locationProvider) {

        this.locationProvider = locationProvider;
    }

    public Geocoder getGeocoder() {

        return new Geocoder(getActivity());
    }

    public LocationPickerControl(Fragment fragment) {

        super(fragment);
    }

    @Override
    protected View createView(Activity containingActivity) {

        handler = new Handler();

        LayoutInflater layoutInflater = LayoutInflater.from(containingActivity);
        LinearLayout view = (LinearLayout) layoutInflater.inflate(R.layout.element_gps, null);

        setLabelView((TextView) view.findViewById(R.id.element_label));

        hereButton = (Button)view.findViewById(R.id.button_here);
        homeButton = (Button)view.findViewById(R.id.button_home);


        hereButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                fetchCurrentLocation();
            }
        });

        homeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

               loadPredefinedLocation(view);
            }
        });

        return view;
    }

    /**
     * Opens SelectLocationActivity with request code 1, and its result comes back in
     * onActivityResult. It does nothing in read-only mode or without a live activity.
     */
    @Override
    public void onMapClicked() {

        if (isReadOnly()) {
            return;
        }

        Activity activity = this.getActivity();
        if(ActivityUtils.isActivityDead(activity)) {
            Logger.log(LogLevel.Warning, "No activity for fragment, so aborting operation on " + getClass().getSimpleName());
            return;
        }

        Intent i = new Intent(activity, SelectLocationActivity.class);
        // Coordinates are sent only as a pair, so with either one missing the screen gets no
        // starting point. The extra names match those read back in onActivityResult.
        if(latitude != null && longitude != null) {
            i.putExtra("Latitude", latitude);
            i.putExtra("Longitude", longitude);
        }
        i.putExtra("TitleRef", markerTitle);
        ((FormFragment) getFragment()).startActivityForResult(this, i, 1);
    }

    /**
     * Copies the provider's "Predefined" entry, read as [latitude, longitude]. With no provider or
     * a null entry nothing changes and no change is reported.
     */
    private void loadPredefinedLocation(View view) {

        if(locationProvider != null) {
            double[] location = locationProvider.getLocation("Predefined");

            if (location != null) {
                latitude = location[0];
                longitude = location[1];

                updateMarker();

                notifyValueChanged();

                // The marker and the stored values are updated before the map screen opens, so
                // that screen starts from the new coordinates.
                if(clickingPredefOpensMap)
                    onMapClicked();
            }
        }
    }

    /**
     * Without ACCESS_FINE_LOCATION this only records the action and asks for permission, and a
     * grant calls this method again. With permission it shows a progress dialog and starts the
     * fetch, whose callback dismisses the dialog.
     */
    private void fetchCurrentLocation() {

        final Activity activity = this.getActivity();
        if(ActivityUtils.isActivityDead(activity)) {
            Logger.log(LogLevel.Warning, "No activity for fragment, so aborting operation on " + getClass().getSimpleName());
            return;
        }

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            pendingPermissionAction = "onClickCurrentLocation";
            String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION};
            ((FormFragment) getFragment()).requestPermissions(this, perms);
        } else {
            ProgressDialog progressDialog = AlertUtils.showProgressDialog(activity, "Please Wait", "Getting current location...");
            Log.v(TAG, "Created progress dialog");
            // The open-map flag is copied now, so changing it while a fetch is running does not
            // affect that fetch.
            LocationFetchCallback callback = new LocationFetchCallback(progressDialog, clickingCurrentOpensMap);
            final long timeoutDelay = 10000l;
            Handler handler = new Handler();
            Log.v(TAG, "Starting location fetch thread");
            LocationFetcher.fetchLocation(activity, handler, callback, timeoutDelay);
            Log.v(TAG, "Started location fetch thread");
        }
    }

    /**
     * Receives the outcome of one fetch. UI work is posted with runOnUiThread, so the callback may
     * be invoked on any thread; both paths give up if the activity is gone.
     */
    private class LocationFetchCallback implements LocationListener {

        /**
         * Null for background updates from tryAndUpdateToCurrentLocation, which show no dialog.
         */
        private ProgressDialog progressDialog;
        private boolean opensMapOnFetch;

        LocationFetchCallback(ProgressDialog progressDialog, boolean opensMapOnFetch) {
            this.progressDialog = progressDialog;
            this.opensMapOnFetch = opensMapOnFetch;
        }

        @Override
        public void onLocationUnavailable() {

            final Activity activity = LocationPickerControl.this.getActivity();
            if(ActivityUtils.isActivityDead(activity)) {
                Logger.log(LogLevel.Warning, "No activity for fragment, so aborting operation on " + getClass().getSimpleName());
                return;
            }

            Log.v(TAG, "Fetch failed");

            // With no dialog, as for background updates, a failure shows no toast either.
            if (progressDialog != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        Toast.makeText(activity, "Couldn't find current location", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

        @Override
        public void onLocationChanged(Location location) {

            final Activity activity = LocationPickerControl.this.getActivity();
            if(ActivityUtils.isActivityDead(activity)) {
                Logger.log(LogLevel.Warning, "No activity for fragment, so aborting operation on " + getClass().getSimpleName());
                return;
            }

            Log.v(TAG, "Fetch success");

            // The fields are written on the callback's thread before the posted runnable reads
            // them in updateMarker.
            latitude = location.getLatitude();
            longitude = location.getLongitude();

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Log.v(TAG, "Updating UI thread after location found");
                    if(progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    updateMarker();
                    if(opensMapOnFetch) {
                        onMapClicked();
                    }
                }
            });

            // This runs on the callback's thread right after posting, so listeners may hear of the
            // change before the marker is redrawn.
            notifyValueChanged();
        }
    }

    @Override
    protected View getFocusView() {

        return getRootView();
    }

    /**
     * Disables both buttons as well, while onMapClicked checks isReadOnly on its own. The buttons
     * exist only after createView.
     */
    @Override
    public void setReadOnly(boolean readOnly) {

        super.setReadOnly(readOnly);
        hereButton.setEnabled(!readOnly);
        homeButton.setEnabled(!readOnly);
    }

    /**
     * Accepts only request code 1 with RESULT_OK and non-null data. Double.MAX_VALUE is the
     * default for a missing extra: if the activity returns only "Latitude", lng stays MAX_VALUE
     * and the stored location is left alone.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1 && data != null && resultCode == Activity.RESULT_OK) {
            double lat = data.getDoubleExtra("Latitude", Double.MAX_VALUE);
            double lng = data.getDoubleExtra("Longitude", Double.MAX_VALUE);

            if (lat != Double.MAX_VALUE && lng != Double.MAX_VALUE) {
                longitude = lng;
                latitude = lat;
                updateMarker();
                notifyValueChanged();
            }
        }
    }

    /**
     * GONE also frees the button's space in the layout. This setter and the other button setters
     * need createView to have run.
     */
    public void setPredefLocationButtonVisible(boolean visible) {

        homeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setCurrentLocationButtonVisible(boolean visible) {

        hereButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setPredefLocationButtonText(String text) {

        homeButton.setText(text);
    }

    public void setCurrentLocationButtonText(String text) {

        hereButton.setText(text);
    }

    public void setDescriptionCaption(String caption) {
    }

    /**
     * Redraws the marker at once when the map and both coordinates exist, so the new title shows
     * without waiting for a new location.
     */
    public void setMarkerTitle(String title) {

        markerTitle = title;
        updateMarker();
    }

    /**
     * Redraws only when the map and both coordinates exist; setting null leaves the existing
     * marker where it is.
     */
    public void setLatitude(Double lat) {

        latitude = lat;
        if(googleMap != null && latitude != null && longitude != null) {
            updateMarker();
        }
    }

    public void setLongitude(Double lng) {
        longitude = lng;
        if(googleMap != null && latitude != null && longitude != null) {
            updateMarker();
        }
    }

    public Double getLatitude() {

        return latitude;
    }

    public Double getLongitude() {

        return longitude;
    }

    /**
     * Replaces the marker with one at the stored coordinates, using the default icon, and jumps
     * the camera there at zoom 15 without animation. GoogleMap calls belong on the main thread,
     * which is why LocationFetchCallback posts its call with runOnUiThread.
     */
    private synchronized void updateMarker() {

        if (latitude == null || longitude == null || googleMap == null) {
            return;
        }

        if (marker != null) {
            marker.remove();
            marker = null;
        }

        MarkerOptions markerOptions = new MarkerOptions();

        LatLng location = new LatLng(latitude, longitude);

        markerOptions.position(location);

        markerOptions.icon(BitmapDescriptorFactory.defaultMarker());

        if(markerTitle != null) {
            markerOptions.title(markerTitle);
        }

        marker = googleMap.addMarker(markerOptions);

        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(location, 15);
        googleMap.moveCamera(cameraUpdate);
    }

    @Override
    public String getElementId() {

        return elementId;
    }

    public void setElementId(String elementId) {

        this.elementId = elementId;
    }

    public void setClickingCurrentLocationOpensMap(boolean clickingCurrentOpensMap) {

        this.clickingCurrentOpensMap = clickingCurrentOpensMap;
    }

    public void setClickingPredefLocationOpensMap(boolean clickingPredefOpensMap) {

        this.clickingPredefOpensMap = clickingPredefOpensMap;
    }

    /**
     * On first show, places a TouchMapFragment in clickable_map_fragment and asks for the map
     * asynchronously; googleMap stays null until onMapReady runs.
     */
    @Override
    public void show() {

        if(googleMap == null) {

            TouchMapFragment f = new TouchMapFragment();
            getFragment().getChildFragmentManager().beginTransaction().replace(R.id.clickable_map_fragment, f).commit();
            // Runs the commit now, so the fragment is attached before the click listener and
            // getMapAsync are set on it.
            getFragment().getChildFragmentManager().executePendingTransactions();

            f.setMapClickListener(this);

            f.getMapAsync(new OnMapReadyCallback() {

                @Override
                public void onMapReady(GoogleMap map) {
                    googleMap = map;
                    googleMap.getUiSettings().setMapToolbarEnabled(false);
                    googleMap.getUiSettings().setZoomControlsEnabled(false);

                    // Coordinates set before the map was ready are drawn now.
                    if (latitude != null && longitude != null) {
                        updateMarker();
                    }
                }
            });
        }

        super.show();
    }

    /**
     * A quiet variant of the current-location button: it shows no dialog, shows no toast on
     * failure, and never opens the map screen. The permission path matches fetchCurrentLocation
     * but records its own action name.
     */
    public synchronized void tryAndUpdateToCurrentLocation() {

        final Activity activity = this.getActivity();
        if(ActivityUtils.isActivityDead(activity)) {
            Logger.log(LogLevel.Warning, "No activity for fragment, so aborting operation on " + getClass().getSimpleName());
            return;
        }

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            pendingPermissionAction = "tryAndUpdateToCurrentLocation";
            String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION};
            ((FormFragment) getFragment()).requestPermissions(this, perms);
            return;
        }

        Log.v(TAG, "Trying to update location");

        // The fetch starts from a new thread, so it uses the handler made in createView rather
        // than one created here.
        new Thread() {
            @Override
            public void run() {
                LocationFetchCallback callback = new LocationFetchCallback(null, false);
                final long timeoutDelay = 10000l;
                LocationFetcher.fetchLocation(activity, handler, callback, timeoutDelay);
            }
        }.start();
    }

    /**
     * Only the first result is checked, since each request asks for a single permission, and
     * requestCode is ignored. On denial nothing runs and pendingPermissionAction keeps its value.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (pendingPermissionAction) {
                case "onClickCurrentLocation":
                    fetchCurrentLocation();
                    break;
                case "tryAndUpdateToCurrentLocation":
                    tryAndUpdateToCurrentLocation();
                    break;
            }
        }
    }
}
