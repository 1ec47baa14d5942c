package com.renvaro.forms.controls.gmaps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.renvaro.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class SelectLocationActivityTest {

    private ShadowActivity pick(Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        Activity activity = Robolectric.buildActivity(SelectLocationActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        locations.simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity shadow = shadowOf(activity);
        shadow.clickMenuItem(R.id.menu_select);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return shadow;
    }

    @Test
    public void aLocationFixMovesTheMarkerThatSelectReturns() {
        Intent data = pick(new Intent()).getResultIntent();

        assertEquals(51.5, data.getDoubleExtra("Latitude", 0), 1e-9);
        assertEquals(-0.12, data.getDoubleExtra("Longitude", 0), 1e-9);
    }
}
