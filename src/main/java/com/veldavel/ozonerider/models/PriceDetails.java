/*
 * Gson data holder for a fare table, read from and written to JSON through the @SerializedName
 * keys. Every rate is a boxed Double, Integer or Boolean, so a key missing from the JSON leaves
 * the field null rather than zero. The getters and setters only read and assign fields, and
 * nothing here checks, rounds or combines the amounts. The one field with a default is the
 * service-fee list, which starts out empty.
 */
package com.veldavel.ozonerider.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PriceDetails {

    @SerializedName("cost_per_minute")
    @Expose
    private Double costPerMinute;
    @SerializedName("distance_unit")
    @Expose
    private String distanceUnit;
    @SerializedName("minimum")
    @Expose
    private Double minimum;
    @SerializedName("cost_per_distance")
    @Expose
    private Double costPerDistance;
    @SerializedName("base")
    @Expose
    private Double base;
    @SerializedName("cancellation_fee")
    @Expose
    private Double cancellationFee;
    @SerializedName("currency_code")
    @Expose
    private String currencyCode;
    @SerializedName("min_fare")
    @Expose
    private Double minFare;
    /**
     * Unlike the Double rates around it, this is an Integer, so a fractional JSON number for this
     * key cannot be read into it.
     */
    @SerializedName("max_free_wait_time")
    @Expose
    private Integer maxFreeWaitTime;
    @SerializedName("wait_time_charge")
    @Expose
    private Double waitTimeCharge;
    @SerializedName("end_lat_long_required")
    @Expose
    private Boolean endLatLongRequired;
    /**
     * The field keeps its is-prefix while its accessors drop it, so the getter returns null, not
     * false, when the key was absent.
     */
    @SerializedName("is_long_distance_ride_available")
    @Expose
    private Boolean isLongDistanceRideAvailable;
    @SerializedName("long_distance_ride_driver_rate")
    @Expose
    private Double longDistanceRideDriverRate;
    @SerializedName("min_km")
    @Expose
    private Double minKm;

    /**
     * The elements are typed Object, so Gson fills the list with its generic values (maps for JSON
     * objects, Double for numbers, String, lists), and callers must cast or inspect each element.
     */
    @SerializedName("service_fees")
    @Expose
    private List<Object> serviceFees = new ArrayList<>();

    /**
     * Returns the stored list itself, so a caller adding to it changes this object.
     */
    public List<Object> getServiceFees() {
        return serviceFees;
    }

    /**
     * Accepts null, which replaces the empty-list default, so getServiceFees can then return null.
     */
    public void setServiceFees(List<Object> serviceFees) {
        this.serviceFees = serviceFees;
    }

    public Double getCostPerMinute() {
        return costPerMinute;
    }

    public void setCostPerMinute(Double costPerMinute) {
        this.costPerMinute = costPerMinute;
    }

    public String getDistanceUnit() {
        return distanceUnit;
    }

    public void setDistanceUnit(String distanceUnit) {
        this.distanceUnit = distanceUnit;
    }

    public Double getMinimum() {
        return minimum;
    }

    public void setMinimum(Double minimum) {
        this.minimum = minimum;
    }

    public Double getCostPerDistance() {
        return costPerDistance;
    }

    public void setCostPerDistance(Double costPerDistance) {
        this.costPerDistance = costPerDistance;
    }

    public Double getBase() {
        return base;
    }

    public void setBase(Double base) {
        this.base = base;
    }

    public Double getCancellationFee() {
        return cancellationFee;
    }

    public void setCancellationFee(Double cancellationFee) {
        this.cancellationFee = cancellationFee;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public Double getMinFare() {
        return minFare;
    }

    public void setMinFare(Double minFare) {
        this.minFare = minFare;
    }

    public Integer getMaxFreeWaitTime() {
        return maxFreeWaitTime;
    }

    public void setMaxFreeWaitTime(Integer maxFreeWaitTime) {
        this.maxFreeWaitTime = maxFreeWaitTime;
    }

    public Double getWaitTimeCharge() {
        return waitTimeCharge;
    }

    public void setWaitTimeCharge(Double waitTimeCharge) {
        this.waitTimeCharge = waitTimeCharge;
    }

    public Boolean getEndLatLongRequired() {
        return endLatLongRequired;
    }

    public void setEndLatLongRequired(Boolean endLatLongRequired) {
        this.endLatLongRequired = endLatLongRequired;
    }

    public Boolean getLongDistanceRideAvailable() {
        return isLongDistanceRideAvailable;
    }

    public void setLongDistanceRideAvailable(Boolean longDistanceRideAvailable) {
        isLongDistanceRideAvailable = longDistanceRideAvailable;
    }

    public Double getLongDistanceRideDriverRate() {
        return longDistanceRideDriverRate;
    }

    public void setLongDistanceRideDriverRate(Double longDistanceRideDriverRate) {
        this.longDistanceRideDriverRate = longDistanceRideDriverRate;
    }

    public Double getMinKm() {
        return minKm;
    }

    public void setMinKm(Double minKm) {
        this.minKm = minKm;
    }
}
