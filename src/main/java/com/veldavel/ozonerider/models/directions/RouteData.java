package com.veldavel.ozonerider.models.directions;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the backend's route reply (driver/directions): the travel time as display text
 * and in seconds.
 */
public class RouteData {

    @SerializedName("time")
    @Expose
    private String time;

    @SerializedName("time_value")
    @Expose
    private double timeValue;

    public String getTime() {
        return time;
    }

    public double getTimeValue() {
        return timeValue;
    }
}
