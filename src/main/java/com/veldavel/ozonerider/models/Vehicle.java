package com.veldavel.ozonerider.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the cab assigned to a trip.
 */
public class Vehicle {

    @SerializedName("model")
    @Expose
    private String model;

    @SerializedName("license_plate")
    @Expose
    private String licensePlate;

    public String getModel() {
        return model;
    }

    public String getLicensePlate() {
        return licensePlate;
    }
}
