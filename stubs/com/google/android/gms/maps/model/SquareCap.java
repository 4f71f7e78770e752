/* Stand-in for Google Play Services maps: a square polyline end. */
package com.google.android.gms.maps.model;

public final class SquareCap extends Cap {
}
