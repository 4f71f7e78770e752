package com.veldavel.ozonerider.models.directions;

/**
 * A route's travel time, as display text (e.g. "5 mins") and in seconds for comparing ETAs.
 */
public class RouteInfo {

    private final String time;
    private final double timeValue;

    public RouteInfo(String time, double timeValue) {
        this.time = time;
        this.timeValue = timeValue;
    }

    public String getTime() {
        return time;
    }

    public double getTimeValue() {
        return timeValue;
    }
}
