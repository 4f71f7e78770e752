package com.veldavel.ozonerider.models;

import com.google.android.gms.maps.model.LatLng;

/**
 * Event carrying the rider's new position to a MapListener.
 */
public class LocationChangeEvent {

    private final LatLng newLocation;

    public LocationChangeEvent(LatLng newLocation) {
        this.newLocation = newLocation;
    }

    public LatLng getNewLocation() {
        return newLocation;
    }
}
