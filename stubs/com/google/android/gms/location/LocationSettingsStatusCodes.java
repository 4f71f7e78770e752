/* Stand-in for Google Play Services location: settings check status codes (the real values). */
package com.google.android.gms.location;

public final class LocationSettingsStatusCodes {

    public static final int SUCCESS = 0;
    public static final int RESOLUTION_REQUIRED = 6;
    public static final int CANCELED = 16;

    private LocationSettingsStatusCodes() {
    }
}
