/* Stand-in for Google Play Services maps: polyline joint types (the real values). */
package com.google.android.gms.maps.model;

public final class JointType {

    public static final int ROUND = 2;

    private JointType() {
    }
}
