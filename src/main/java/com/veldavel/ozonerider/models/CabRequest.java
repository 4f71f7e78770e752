/*
 * Builds the JSON body for a cab booking. A constructor fixes the start point, provider, product,
 * distance and ETA, with or without an end point, and setters later add the payment method,
 * addresses, coupon and passive-booking details. Gson maps each field to the snake_case key in its
 * annotation. Fields that no constructor sets stay null until their setter is called, and with
 * Gson's default settings null fields are left out of the JSON.
 */
package com.veldavel.ozonerider.models;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CabRequest {
    @SerializedName("payment_method")
    @Expose
    private String paymentMethod;
    /**
     * Passed through as raw JSON under the key passive; neither constructor fills it.
     */
    @SerializedName("passive")
    @Expose
    private JsonObject passiveBookingDetails;
    @SerializedName("start_address")
    @Expose
    private String startAddress;
    @SerializedName("drop_address")
    @Expose
    private String dropAddress;
    @SerializedName("coupon")
    @Expose
    private String couponCode;
    /**
     * Boxed, but an object built by either constructor always has it set, so getCabDistance can
     * unbox it.
     */
    @SerializedName("distance")
    @Expose
    private Double cabDistance;
    @SerializedName("cab_eta")
    @Expose
    private double cabEta;
    /**
     * Boxed so that a request without a destination holds null here and in endLong, which keeps
     * the end_lat and end_long keys out of default Gson output.
     */
    @SerializedName("end_lat")
    @Expose
    private Double endLat;
    @SerializedName("end_long")
    @Expose
    private Double endLong;
    /**
     * Start coordinates are primitives because both constructors require a pickup point.
     */
    @SerializedName("start_lat")
    @Expose
    private double startLat;
    @SerializedName("start_long")
    @Expose
    private double startLong;

    @SerializedName("service_provider")
    @Expose
    private String serviceProvider;
    @SerializedName("product_id")
    @Expose
    private String productId;

    public String getPaymentMethod() {
        return paymentMethod;
    }

    /**
     * Neither constructor sets the payment method; call this after construction when the booking
     * needs one.
     */
    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public JsonObject getPassiveBookingDetails() {
        return passiveBookingDetails;
    }

    public void setPassiveBookingDetails(JsonObject passiveBookingDetails) {
        this.passiveBookingDetails = passiveBookingDetails;
    }

    public String getStartAddress() {
        return startAddress;
    }

    public void setStartAddress(String startAddress) {
        this.startAddress = startAddress;
    }

    public String getDropAddress() {
        return dropAddress;
    }

    public void setDropAddress(String dropAddress) {
        this.dropAddress = dropAddress;
    }

    public String getCouponCode() {
        return couponCode;
    }

    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }

    /**
     * Booking with no destination: endLat and endLong stay null, and the getters below return
     * null.
     */
    public CabRequest(double startLat, double startLong, String serviceProvider, String productId, double cabDistance, double cabEta) {
        this.startLat = startLat;
        this.startLong = startLong;
        this.serviceProvider = serviceProvider;
        this.productId = productId;
        this.cabDistance = cabDistance;
        this.cabEta = cabEta;
        endLat =null;
        endLong =null;
    }

    /**
     * Destination form: does the same as the other constructor but also stores endLat and endLong,
     * boxed from the double arguments.
     */
    public CabRequest(double startLat, double startLong, String serviceProvider, String productId, double endLat, double endLong, double cabDistance, double cabEta) {
        this.startLat = startLat;
        this.startLong = startLong;
        this.endLat = endLat;
        this.endLong = endLong;
        this.serviceProvider = serviceProvider;
        this.productId = productId;
        this.cabDistance = cabDistance;
        this.cabEta = cabEta;
    }


    public double getCabDistance() {
        return cabDistance;
    }

    /**
     * Takes a primitive, so after this call the boxed field cannot be null.
     */
    public void setCabDistance(double cabDistance) {
        this.cabDistance = cabDistance;
    }

    public double getCabEta() {
        return cabEta;
    }

    public void setCabEta(double cabEta) {
        this.cabEta = cabEta;
    }

    /**
     * Null when the object came from the constructor without a destination.
     */
    public Double getEndLat() {
        return endLat;
    }

    /**
     * Boxes the value; no setter puts the end point back to null once it is set.
     */
    public void setEndLat(double endLat) {
        this.endLat = endLat;
    }

    /**
     * Null, as getEndLat, for requests built without an end point.
     */
    public Double getEndLong() {
        return endLong;
    }

    public void setEndLong(double endLong) {
        this.endLong = endLong;
    }

    public double getStartLat() {
        return startLat;
    }

    public void setStartLat(double startLat) {
        this.startLat = startLat;
    }

    public double getStartLong() {
        return startLong;
    }

    public void setStartLong(double startLong) {
        this.startLong = startLong;
    }

    public String getServiceProvider() {
        return serviceProvider;
    }

    public void setServiceProvider(String serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }


}
