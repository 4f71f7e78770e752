/*
 * Carries the JSON body for a prebooked ride, which Gson writes under the snake_case keys in its
 * annotations. Several fields start with defaults, so a request with no setters called already
 * says prebooked true, status processing, a fixed service provider, an empty user id and no
 * package booking. Callers fill the rest, such as pickup, destination, vendor, category, trip time
 * and payment, through setters. Under Gson's default settings null fields are dropped from the
 * JSON, but the empty-string defaults are sent as empty strings.
 */
package com.veldavel.ozonerider.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PrebookRequest {

    @SerializedName("coupon")
    @Expose
    private String coupon;

    /**
     * Primitive boolean, so it is sent as false when never set.
     */
    @SerializedName("apply_user_referral_bonus")
    @Expose
    private boolean  apply_user_referral_bonus;

    /**
     * Package name and id default to empty strings rather than null, so they appear in the JSON
     * even for a trip that is not a package booking.
     */
    @SerializedName("package_name")
    @Expose
    private String  package_name="";

    @SerializedName("package_id")
    @Expose
    private String  package_id="";

    /**
     * Defaults to false. setIs_package_booking does not touch the package name or id, so callers
     * set those separately.
     */
    @SerializedName("is_package_booking")
    @Expose
    private boolean is_package_booking=false;

    /**
     * Estimate text is sent as given, and is left out of default Gson output while it is null.
     */
    @SerializedName("trip_estimation")
    @Expose
    private String trip_estimation;

    /**
     * The passenger count travels as text, not as a number.
     */
    @SerializedName("total_passengers")
    @Expose
    private String total_passengers;

    public String getCoupon() {
        return coupon;
    }

    public void setCoupon(String coupon) {
        this.coupon = coupon;
    }

    public boolean getApply_user_referral_bonus() {
        return apply_user_referral_bonus;
    }

    public void setApply_user_referral_bonus(boolean apply_user_referral_bonus) {
        this.apply_user_referral_bonus = apply_user_referral_bonus;
    }

    public String getPackage_name() {
        return package_name;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }

    public String getPackage_id() {
        return package_id;
    }

    public void setPackage_id(String package_id) {
        this.package_id = package_id;
    }

    public boolean isIs_package_booking() {
        return is_package_booking;
    }

    public void setIs_package_booking(boolean is_package_booking) {
        this.is_package_booking = is_package_booking;
    }

    public String getTrip_estimation() {
        return trip_estimation;
    }

    public void setTrip_estimation(String trip_estimation) {
        this.trip_estimation = trip_estimation;
    }

    public String getTotal_passengers() {
        return total_passengers;
    }

    public void setTotal_passengers(String total_passengers) {
        this.total_passengers = total_passengers;
    }

    public String getOutstationType() {
        return outstationType;
    }

    public void setOutstationType(String outstationType) {
        this.outstationType = outstationType;
    }

    /**
     * Written under the key outstation; it is declared after its getter, which Java allows for
     * fields used inside methods.
     */
    @SerializedName("outstation")
    @Expose
    private String outstationType;

    @SerializedName("payment_method")
    @Expose
    private String paymentMethod;

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    /**
     * Pickup and destination use TWLocation2, unlike the TWLocation1 points in PrebookLocations.
     */
    @SerializedName("pickup")
    @Expose
    private TWLocation2 pickup;
    @SerializedName("destination")
    @Expose
    private TWLocation2 destination;

    @SerializedName("vendor_id")
    @Expose
    private String vendorId;

    /**
     * Empty string by default, so the user_id key is present unless a caller sets it to null.
     */
    @SerializedName("user_id")
    @Expose
    private String userId="";

    @SerializedName("category")
    @Expose
    private String category;

    /**
     * Fixed provider name by default; setServiceProvider overrides it.
     */
    @SerializedName("service_provider")
    @Expose
    private String serviceProvider="veldavel";

    /**
     * Stays true unless a caller changes it, which marks the request as a prebooking.
     */
    @SerializedName("prebooked")
    @Expose
    private boolean prebooked=true;



    /**
     * Starts as processing; setStatus replaces it.
     */
    @SerializedName("status")
    @Expose
    private String status="processing";



    @SerializedName("start_address")
    @Expose
    private String startAddress;
    @SerializedName("drop_address")
    @Expose
    private String dropAddress;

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

    /**
     * Transient, so Gson neither writes nor reads it. It is a display-only trip time kept beside
     * tripTime, which is the value sent under trip_time.
     */
    transient String formattedTripTime;

    public String getFormattedTripTime() {
        return formattedTripTime;
    }

    public void setFormattedTripTime(String formattedTripTime) {
        this.formattedTripTime = formattedTripTime;
    }


    /**
     * The trip time sent to the server under trip_time; this class does not format or check it.
     */
    @SerializedName("trip_time")
     @Expose
     private String tripTime;

     public TWLocation2 getPickup() {
            return pickup;
        }

        public void setPickup(TWLocation2 pickup) {
            this.pickup = pickup;
        }

        public TWLocation2 getDestination() {
            return destination;
        }

        public void setDestination(TWLocation2 destination) {
            this.destination = destination;
        }

    public String getVendorId() {
        return vendorId;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getTripTime() {
        return tripTime;
    }

    public void setTripTime(String tripTime) {
        this.tripTime = tripTime;
    }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getServiceProvider() {
            return serviceProvider;
        }

        public void setServiceProvider(String serviceProvider) {
            this.serviceProvider = serviceProvider;
        }



}
