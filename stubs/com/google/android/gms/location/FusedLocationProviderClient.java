/* Stand-in for Google Play Services location (a device): hands on the fixes of Android's LocationManager (GPS and network providers). */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

/**
 * Under Robolectric the fixes are set with shadowOf(locationManager).setLastKnownLocation(..) and
 * simulateLocation(..).
 */
public class FusedLocationProviderClient {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Registers the callback with the GPS and network providers, at most one fix per fastest
     * interval and smallest displacement, on the looper given (the caller's when null). The
     * newest last known fix, if any, is delivered first. Needs a location permission, as the
     * real one does. A callback registered before is registered again, not twice.
     */
    @SuppressLint("MissingPermission")
    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        if (looper == null) {
            looper = Looper.myLooper();
        }
        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }
        };
        removeLocationUpdates(callback);
        callback.listener = listener;
        Location last = null;
        for (String provider : PROVIDERS) {
            if (!locationManager.getAllProviders().contains(provider)) {
                continue;
            }
            locationManager.requestLocationUpdates(provider, request.fastestInterval, request.smallestDisplacement, listener, looper);
            Location known = locationManager.getLastKnownLocation(provider);
            if (known != null && (last == null || known.getTime() > last.getTime())) {
                last = known;
            }
        }
        if (last != null) {
            final Location first = last;
            new Handler(looper).post(new Runnable() {
                @Override
                public void run() {
                    if (callback.listener == listener) {
                        listener.onLocationChanged(first);
                    }
                }
            });
        }
    }

    /** Stops the fixes to this callback, whichever client registered it. */
    public void removeLocationUpdates(LocationCallback callback) {
        if (callback.listener != null) {
            locationManager.removeUpdates(callback.listener);
            callback.listener = null;
        }
    }
}
