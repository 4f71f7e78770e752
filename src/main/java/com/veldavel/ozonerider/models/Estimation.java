/*
 * Holds a trip estimate parsed by Gson, with the distance and duration as numbers and the estimate
 * itself as text.
 */
package com.veldavel.ozonerider.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Estimation {
    /**
     * Boxed, so a missing key gives null rather than 0, and callers must check before unboxing.
     */
    @SerializedName("trip_distance")
    @Expose
    private Double tripDistance;
    @SerializedName("trip_duration")
    @Expose
    private Double tripDuration;
    /**
     * Kept as the server's text; nothing here turns it into a number.
     */
    @SerializedName("trip_estimation")
    @Expose
    private String tripEstimation;

    public String getTripEstimation() {
        return tripEstimation;
    }

    public void setTripEstimation(String tripEstimation) {
        this.tripEstimation = tripEstimation;
    }

    public Double getTripDistance() {
        return tripDistance;
    }

    public void setTripDistance(Double tripDistance) {
        this.tripDistance = tripDistance;
    }

    public Double getTripDuration() {
        return tripDuration;
    }

    public void setTripDuration(Double tripDuration) {
        this.tripDuration = tripDuration;
    }

}
