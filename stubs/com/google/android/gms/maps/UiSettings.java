/* Stand-in for Google Play Services maps: the map's control switches (kept; only dragging is acted on, nothing is drawn). */
package com.google.android.gms.maps;

public final class UiSettings {

    boolean scrollGestures = true, zoomGestures = true, rotateGestures = true, compass = true, myLocationButton = true, zoomControls;

    UiSettings() {
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
        zoomGestures = enabled;
        rotateGestures = enabled;
    }
}
