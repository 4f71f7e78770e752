/*
 * Callbacks that report location changes, the first location fix, and GPS being switched off.
 */
package com.veldavel.ozonerider.callbacks;

import android.location.Location;

import com.veldavel.ozonerider.models.LocationChangeEvent;

public interface MapListener {
    void onLocationChanged(LocationChangeEvent event);
    void onFirstLocation(Location location);
    void onGPSDisabled();
}
