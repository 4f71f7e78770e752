package com.veldavel.ozonerider.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the driver assigned to a trip, shown on the tracking card and the driver dialog.
 */
public class Driver {

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("phone_number")
    @Expose
    private String phoneNumber;

    @SerializedName("bio")
    @Expose
    private String bio;

    @SerializedName("picture_url")
    @Expose
    private String pictureUrl;

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getBio() {
        return bio;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }
}
