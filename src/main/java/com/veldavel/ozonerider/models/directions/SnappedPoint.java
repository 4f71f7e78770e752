/*
 * Gson maps each snapped point's nested "location" object onto the static Location class, which
 * callers reach through getLocation.
 */
package com.veldavel.ozonerider.models.directions;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One point of a SnappedPoints list: a location given as latitude and longitude.
 */
public class SnappedPoint {

    @SerializedName("location")
    @Expose
    private Location location;

    /**
     * Returns null when the reply has no "location" key.
     */
    public Location getLocation() {
        return location;
    }

    public static class Location {

        /**
         * These are primitive doubles, so a missing coordinate key reads as 0.0, not null.
         */
        @SerializedName("latitude")
        @Expose
        private double latitude;

        @SerializedName("longitude")
        @Expose
        private double longitude;

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }
}
