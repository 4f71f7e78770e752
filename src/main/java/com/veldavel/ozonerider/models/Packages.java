/*
 * Describes one booking package parsed by Gson: its name and id as text, and its rate, allowed
 * distance and driver allowance as whole numbers.
 */
package com.veldavel.ozonerider.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Packages {
    /**
     * Primitive long fields read as 0 when the key is missing, so a 0 cannot be told apart from an
     * absent value.
     */
    @SerializedName("package_rate")
    @Expose
    private long package_rate;

    /**
     * A fractional JSON value such as 12.5 cannot be stored in these longs, and Gson fails the
     * whole parse instead of rounding.
     */
    @SerializedName("distance_allowed")
    @Expose
    private long distance_allowed;
    @SerializedName("driver_allowance")
    @Expose
    private long driver_allowance;
    @SerializedName("package_name")
    @Expose
    private String package_name;
    @SerializedName("id")
    @Expose
    private String id;

    public long getDistance_allowed() {
        return distance_allowed;
    }

    public void setDistance_allowed(long distance_allowed) {
        this.distance_allowed = distance_allowed;
    }

    public long getPackage_rate() {
        return package_rate;
    }

    public void setPackage_rate(long package_rate) {
        this.package_rate = package_rate;
    }

    public long getDriver_allowance() {
        return driver_allowance;
    }

    public void setDriver_allowance(long driver_allowance) {
        this.driver_allowance = driver_allowance;
    }

    public String getPackage_name() {
        return package_name;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

}
