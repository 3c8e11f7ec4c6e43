// Stand-in for the EasyLocationUtility library: location permission check, a prompt to turn
// location on, and location updates, over android.location.LocationManager (GPS and network
// providers, delivered on the main looper).
package com.dmgdesignuk.locationutils.easylocationutility;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class EasyLocationUtility {
    /** The priority value that asks for the most accurate fixes (GPS as well as network). */
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private final Activity activity;
    private final LocationManager locationManager;
    private long interval = 10000;
    private long fastestInterval = 5000;
    private int priority = PRIORITY_HIGH_ACCURACY;
    private LocationListener listener;

    public EasyLocationUtility(Activity activity) {
        this.activity = activity;
        this.locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    /** True when fine or coarse location is granted. */
    public boolean permissionIsGranted() {
        return granted(Manifest.permission.ACCESS_FINE_LOCATION)
                || granted(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * interval: the time between updates asked of the providers; fastestInterval: fixes closer
     * together than this are dropped; priority 100 (high accuracy) uses GPS and network, any other
     * value the network provider (GPS only when network is off).
     */
    public void setLocationRequestParams(long interval, long fastestInterval, int priority) {
        this.interval = interval;
        this.fastestInterval = fastestInterval;
        this.priority = priority;
    }

    /** When no location provider is on, asks the user to open the location settings. */
    public void checkDeviceSettings(int requestCode) {
        if (!enabledProviders().isEmpty()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Location is off")
                .setMessage("Turn on location to continue. Open location settings?")
                .setPositiveButton("Settings", (dialog, which) -> {
                    dialog.dismiss();
                    activity.startActivityForResult(
                            new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
                })
                .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                .show();
    }

    /** Starts updates on the enabled providers; each fix goes to callback.onLocationResult. */
    public void getCurrentLocationUpdates(LocationRequestCallback callback) {
        stopLocationUpdates();
        if (!permissionIsGranted()) {
            callback.onFailedRequest("Location permission is not granted");
            return;
        }
        List<String> providers = enabledProviders();
        if (priority != PRIORITY_HIGH_ACCURACY && providers.contains(LocationManager.NETWORK_PROVIDER)) {
            providers.remove(LocationManager.GPS_PROVIDER);
        }
        if (providers.isEmpty()) {
            callback.onFailedRequest("No location provider is enabled");
            return;
        }
        LocationListener updates = new LocationListener() {
            private long lastDelivered = -1;

            @Override
            public void onLocationChanged(Location location) {
                if (listener != this) {
                    return; // stopped, or replaced by a newer request
                }
                long now = SystemClock.elapsedRealtime();
                if (lastDelivered >= 0 && now - lastDelivered < fastestInterval) {
                    return;
                }
                lastDelivered = now;
                callback.onLocationResult(location);
            }

            // The three below are abstract before API 29 (minSdk is 21).
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        listener = updates;
        try {
            for (String provider : providers) {
                locationManager.requestLocationUpdates(provider, interval, 0f, updates,
                        Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            stopLocationUpdates();
            callback.onFailedRequest(e.getMessage() != null ? e.getMessage()
                    : "Location permission was refused");
        }
    }

    public void stopLocationUpdates() {
        if (listener != null) {
            locationManager.removeUpdates(listener);
            listener = null;
        }
    }

    private List<String> enabledProviders() {
        List<String> providers = new ArrayList<>();
        if (locationManager == null) {
            return providers;
        }
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                providers.add(provider);
            }
        }
        return providers;
    }

    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
