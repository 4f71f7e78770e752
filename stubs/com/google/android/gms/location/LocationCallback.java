/* Stand-in for Google Play Services location: told each new fix. */
package com.google.android.gms.location;

import android.location.LocationListener;

public abstract class LocationCallback {

    /** The provider listener that hands this callback its fixes while it is registered. */
    LocationListener listener;

    public void onLocationResult(LocationResult result) {
    }
}
