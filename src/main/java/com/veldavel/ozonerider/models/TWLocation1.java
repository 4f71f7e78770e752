/*
 * Map point whose latitude and longitude are stored as decimal strings under JSON keys "lat" and
 * "lon". The constructor and setters format them with String.valueOf, and the getters parse them
 * back with Double.valueOf, so 12.97 is stored as "12.97".
 */
package com.veldavel.ozonerider.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TWLocation1 {
    @SerializedName("lat")
    @Expose
    String lat;

    @SerializedName("lon")
    @Expose
    String lng;

    public TWLocation1(double lat, double lng) {
        this.lat = String.valueOf(lat);
        this.lng = String.valueOf(lng);
    }

    /**
     * When JSON supplies a value that isn't a number, Double.valueOf throws NumberFormatException.
     * A missing key leaves the field null, which makes it throw NullPointerException.
     */
    public double getLat() {
        return Double.valueOf(lat);
    }

    public void setLat(double lat) {
        this.lat = String.valueOf(lat);
    }

    public double getLng() {
        return Double.valueOf(lng);
    }

    public void setLng(double lng) {
        this.lng = String.valueOf(lng);
    }
}
