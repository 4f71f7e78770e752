package com.veldavel.ozonerider.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the reply to a booking request: the booking id to track and the cab's position.
 * It reads the same JSON as CabAvailabilityDetails, so the location key is the same.
 */
public class CabRequestResult {

    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("location")
    @Expose
    private TWLocation1 location;

    public String getId() {
        return id;
    }

    public TWLocation1 getLocation() {
        return location;
    }
}
