/*
 * Gson data holder for one vehicle category's tariff: rates, minimums, wait-time terms and nested
 * estimation, package and out-station data. The numeric rates are primitive doubles, so an absent
 * key reads as 0.0 and cannot be told apart from a real zero. The flags are boxed Booleans and
 * stay null when absent. The accessors only read or assign fields. createdAt and updatedAt stay
 * raw strings, with no formatting like the one in RideTimeStamp.
 */
package com.veldavel.ozonerider.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Tariff {

    @SerializedName("category")
    @Expose
    private String category;

    @SerializedName("img_url")
    @Expose
    private String imageUrl;


    @SerializedName("estimation")
    @Expose
    private Estimation estimation;

    @SerializedName("vendor")
    @Expose
    private String vendor;

    /**
     * Explicitly null instead of an empty list, so getPackages returns null when the JSON has no
     * "packages" key and callers must check before iterating.
     */
    @SerializedName("packages")
    @Expose
    private ArrayList<Packages> packages = null;
    @SerializedName("out_station_charge")
    @Expose
    private OutStationCharge outStationCharge;

    /**
     * Primitive double: a missing "rate_per_km" gives 0.0, so a fare computed from it is zero
     * instead of failing.
     */
    @SerializedName("rate_per_km")
    @Expose
    private double ratePerKm;
    /**
     * A double here, while the same key is an Integer in PriceDetails, so a fractional value is
     * accepted by this class.
     */
    @SerializedName("max_free_wait_time")
    @Expose
    private double maxFreeWaitTime;
    @SerializedName("wait_time_charge")
    @Expose
    private double waitTimeCharge;
    /**
     * Boxed and may be null, so using getDropAreaMandatory directly in a condition throws
     * NullPointerException when the key was absent.
     */
    @SerializedName("is_drop_area_mandatory")
    @Expose
    private Boolean isDropAreaMandatory;
    @SerializedName("min_fare")
    @Expose
    private double minFare;
    @SerializedName("min_km")
    @Expose
    private double minKm;
    @SerializedName("is_long_distance_ride_available")
    @Expose
    private Boolean isLongDistanceRideAvailable;
    @SerializedName("long_distance_ride_driver_rate")
    @Expose
    private double longDistanceRideDriverRate;
    /**
     * Kept as the text received, not parsed into a date.
     */
    @SerializedName("createdAt")
    @Expose
    private String createdAt;
    @SerializedName("updatedAt")
    @Expose
    private String updatedAt;
    @SerializedName("id")
    @Expose
    private String id;

    public OutStationCharge getOutStationCharge() {
        return outStationCharge;
    }

    public void setOutStationCharge(OutStationCharge outStationCharge) {
        this.outStationCharge = outStationCharge;
    }

    public ArrayList<Packages> getPackages() {
        return packages;
    }

    public void setPackages(ArrayList<Packages> packages) {
        this.packages = packages;
    }
    public Estimation getEstimation() {
        return estimation;
    }

    public void setEstimation(Estimation estimation) {
        this.estimation = estimation;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public double getRatePerKm() {
        return ratePerKm;
    }

    public void setRatePerKm(double ratePerKm) {
        this.ratePerKm = ratePerKm;
    }

    public double getMaxFreeWaitTime() {
        return maxFreeWaitTime;
    }

    public void setMaxFreeWaitTime(double maxFreeWaitTime) {
        this.maxFreeWaitTime = maxFreeWaitTime;
    }

    public double getWaitTimeCharge() {
        return waitTimeCharge;
    }

    public void setWaitTimeCharge(double waitTimeCharge) {
        this.waitTimeCharge = waitTimeCharge;
    }

    public Boolean getDropAreaMandatory() {
        return isDropAreaMandatory;
    }

    public void setDropAreaMandatory(Boolean dropAreaMandatory) {
        isDropAreaMandatory = dropAreaMandatory;
    }

    public double getMinFare() {
        return minFare;
    }

    public void setMinFare(double minFare) {
        this.minFare = minFare;
    }

    public double getMinKm() {
        return minKm;
    }

    public void setMinKm(double minKm) {
        this.minKm = minKm;
    }

    public Boolean getLongDistanceRideAvailable() {
        return isLongDistanceRideAvailable;
    }

    public void setLongDistanceRideAvailable(Boolean longDistanceRideAvailable) {
        isLongDistanceRideAvailable = longDistanceRideAvailable;
    }

    public double getLongDistanceRideDriverRate() {
        return longDistanceRideDriverRate;
    }

    public void setLongDistanceRideDriverRate(double longDistanceRideDriverRate) {
        this.longDistanceRideDriverRate = longDistanceRideDriverRate;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }


}
