package com.veldavel.ozonerider.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Numeric sibling of TWLocation1: the same "lat" and "lon" keys, but the values are JSON numbers.
 * Gson reads either form into either class, so a point sent as one comes back as the other.
 */
public class TWLocation2 {
    @SerializedName("lat")
    @Expose
    double lat;

    @SerializedName("lon")
    @Expose
    double lng;

    public TWLocation2(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
