/* Stand-in for Google Play Services common: connection result codes (the real values). */
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
