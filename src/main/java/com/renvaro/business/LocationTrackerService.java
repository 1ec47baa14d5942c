/*
 * Runs as a foreground service that asks the LocationManager for GPS fixes and writes them to the
 * Logger. Both onStartCommand and the UPDATE_ATTRIBUTES receiver pass their intent to
 * applySettings, which reads the two settings from string extras and registers the service again
 * as the GPS listener. onLocationChanged then gathers fixes until a batch is full. The receiver
 * lives from onCreate to onDestroy, and onDestroy also drops the GPS registration.
 */
package com.renvaro.business;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;

import com.renvaro.logging.Logger;
import com.renvaro.services.logging.LogLevel;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the device's position while the user's GPSEnabled property is on. It runs in the
 * foreground, polls GPS every GPSPollFrequency seconds and logs the fixes in batches of
 * GPSBatchSize. UserSession starts and stops it, and sends UPDATE_ATTRIBUTES when the settings
 * change.
 */
public class LocationTrackerService extends Service implements LocationListener {
    /**
     * Action of the broadcast that carries new settings in the same string extras as the start
     * intent.
     */
    public static final String UPDATE_ATTRIBUTES = "com.renvaro.business.LocationTrackerService.UPDATE_ATTRIBUTES";
    private static final String CHANNEL_ID = "location";

    private final List<Location> batch = new ArrayList<>();
    /**
     * One fix per log line and a 60 s poll, until applySettings sets other values.
     */
    private int batchSize = 1;
    private long pollMillis = 60000;

    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            applySettings(intent);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // From Android 13 a receiver registered at run time must state whether other apps may
        // reach it; this one is not exported, so other apps cannot send it broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(updateReceiver, new IntentFilter(UPDATE_ATTRIBUTES), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(updateReceiver, new IntentFilter(UPDATE_ATTRIBUTES));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(getString(R.string.location_tracking));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.location_tracking), NotificationManager.IMPORTANCE_LOW));
            builder.setChannelId(CHANNEL_ID);
        }
        // The service must reach the foreground on each start. Id 1 makes a later start replace
        // the same notification, and from Android 10 the location type is declared with it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(1, builder.build());
        }
        // A sticky service restarted by the system gets a null intent, and then keeps the
        // defaults.
        if (intent != null) {
            applySettings(intent);
        }
        return START_STICKY;
    }

    private void applySettings(Intent intent) {
        // The poll setting is in seconds: "30" gives 30000 ms.
        pollMillis = 1000L * parse(intent.getStringExtra("GPSPollFrequency"), 60);
        batchSize = parse(intent.getStringExtra("GPSBatchSize"), 1);
        // Both settings are stored before this check, so they hold even when no updates can be
        // requested.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Logger.log(LogLevel.Warning, "Location tracking needs the location permission");
            return;
        }
        LocationManager locationManager = getSystemService(LocationManager.class);
        // Dropping the old request first leaves one registration, at the newest interval.
        locationManager.removeUpdates(this);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, pollMillis, 0, this);
    }

    private static int parse(String value, int fallback) {
        try {
            // Null or non-numeric input throws and gives the fallback, and values below 1 become
            // 1: " 5 " is 5, "0" is 1, "x" is the fallback.
            return Math.max(1, Integer.parseInt(value.trim()));
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        batch.add(location);
        // With a batch size of 3, the first two fixes wait and the third logs all three, each as
        // time@latitude,longitude, then empties the batch.
        if (batch.size() >= batchSize) {
            StringBuilder fixes = new StringBuilder("Location fixes:");
            for (Location fix : batch) {
                fixes.append(' ').append(fix.getTime()).append('@').append(fix.getLatitude()).append(',').append(fix.getLongitude());
            }
            Logger.log(LogLevel.Information, fixes.toString());
            batch.clear();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, android.os.Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(updateReceiver);
        getSystemService(LocationManager.class).removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding yields no binder.
        return null;
    }
}
