package com.veldavel.ozonerider.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one nearby cab from a search ("products"): where it is, its category and its time
 * to the pickup in minutes.
 */
public class CabAvailabilityDetails {

    @SerializedName("location")
    @Expose
    private TWLocation1 location;

    @SerializedName("category")
    @Expose
    private String category;

    @SerializedName("time")
    @Expose
    private int time;

    public TWLocation1 getLocation() {
        return location;
    }

    public String getCategory() {
        return category;
    }

    public int getTime() {
        return time;
    }
}
