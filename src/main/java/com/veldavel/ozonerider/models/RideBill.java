/*
 * Gson data holder for the bill of one ride, filled from JSON keys such as total_bill, service_tax
 * and delay_charge. Every amount is a boxed Double and stays null when its key is absent. Distance
 * is kept as text while duration is numeric. The class does no arithmetic: totals, taxes and
 * partial charges are stored side by side exactly as received, and the accessors just read or
 * assign them.
 */
package com.veldavel.ozonerider.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RideBill {

    /**
     * Kept as the raw string from the JSON, and not checked against any fixed set of values.
     */
    @SerializedName("status")
    @Expose
    private String status;
    /**
     * totalBill and totalCharged are read from separate keys, and no shown code relates or checks
     * one against the other.
     */
    @SerializedName("total_bill")
    @Expose
    private Double totalBill;
    /**
     * Both tax fields are stored apart from the totals. Adding them to anything is up to the
     * caller.
     */
    @SerializedName("swach_bharat_tax")
    @Expose
    private Double swachBharatTax;
    @SerializedName("service_tax")
    @Expose
    private Double serviceTax;
    @SerializedName("currency_code")
    @Expose
    private String currencyCode;

    @SerializedName("distance_label")
    @Expose
    private String distanceLabel;
    /**
     * Unlike duration, the distance is a String, so it may hold text and must be parsed before any
     * arithmetic. distanceLabel is carried alongside it as a separate string.
     */
    @SerializedName("distance")
    @Expose
    private String distance;

    /**
     * Like every Double amount here, this may be null, so unboxing it without a check throws
     * NullPointerException.
     */
    @SerializedName("fare_for_remaining_distance")
    @Expose
    private Double fareForRemainingDistance;
    @SerializedName("duration")
    @Expose
    private Double duration;
    @SerializedName("total_charged")
    @Expose
    private Double totalCharged;

    @SerializedName("min_fare")
    @Expose
    private Double minFare;
    @SerializedName("wait_time_charge")
    @Expose
    private Double waitTimeCharge;
    @SerializedName("min_km")
    @Expose
    private Double minKm;
    @SerializedName("rate_per_km")
    @Expose
    private Double ratePerKm;
    @SerializedName("delay_charge")
    @Expose
    private Double delayCharge;



    /**
     * This and the other accessors below only read or assign the fields, with no defaulting or
     * conversion.
     */
    public Double getMinKm() {
        return minKm;
    }

    public void setMinKm(Double minKm) {
        this.minKm = minKm;
    }

    public Double getRatePerKm() {
        return ratePerKm;
    }

    public void setRatePerKm(Double ratePerKm) {
        this.ratePerKm = ratePerKm;
    }

    public Double getMinFare() {
        return minFare;
    }

    public void setMinFare(Double minFare) {
        this.minFare = minFare;
    }

    public Double getWaitTimeCharge() {
        return waitTimeCharge;
    }

    public void setWaitTimeCharge(Double waitTimeCharge) {
        this.waitTimeCharge = waitTimeCharge;
    }

    public Double getFareForRemainingDistance() {
        return fareForRemainingDistance;
    }

    public void setFareForRemainingDistance(Double fareForRemainingDistance) {
        this.fareForRemainingDistance = fareForRemainingDistance;
    }

    public Double getDelayCharge() {
        return delayCharge;
    }

    public void setDelayCharge(Double delayCharge) {
        this.delayCharge = delayCharge;
    }

    public Double getTotalCharged() {
        return totalCharged;
    }

    public void setTotalCharged(Double totalCharged) {
        this.totalCharged = totalCharged;
    }

    public Double getDuration() {
        return duration;
    }

    public void setDuration(Double duration) {
        this.duration = duration;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getDistanceLabel() {
        return distanceLabel;
    }

    public void setDistanceLabel(String distanceLabel) {
        this.distanceLabel = distanceLabel;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public Double getServiceTax() {
        return serviceTax;
    }

    public void setServiceTax(Double serviceTax) {
        this.serviceTax = serviceTax;
    }

    public Double getSwachBharatTax() {
        return swachBharatTax;
    }

    public void setSwachBharatTax(Double swachBharatTax) {
        this.swachBharatTax = swachBharatTax;
    }

    public Double getTotalBill() {
        return totalBill;
    }

    public void setTotalBill(Double totalBill) {
        this.totalBill = totalBill;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

}
