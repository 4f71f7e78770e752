package com.veldavel.ozonerider.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A city as reverse geocoding gives it (name and address lines) and as the active-city list gives
 * it (zip code, whether cabs run there, and an optional message).
 */
public class City {

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("address_list")
    @Expose
    private List<String> addressList;

    @SerializedName("zip_code")
    @Expose
    private String zipCode;

    @SerializedName("active")
    @Expose
    private boolean active;

    @SerializedName("message")
    @Expose
    private String message;

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getAddressList() {
        return addressList;
    }

    public void setAddressList(List<String> addressList) {
        this.addressList = addressList;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public boolean isActive() {
        return active;
    }

    public String getMessage() {
        return message;
    }
}
