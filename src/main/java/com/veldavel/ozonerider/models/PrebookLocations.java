/*
 * Builds the source and destination of a prebooking, plus the vendor, trip time, booking type and
 * outstation flag, for Gson to write as JSON. Both points come from field initializers that copy
 * HomeScreen.pickupLocation and HomeScreen.dropLocation when the object is built, so both of those
 * must be set before construction.
 */
package com.veldavel.ozonerider.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.veldavel.ozonerider.HomeScreen;

public class PrebookLocations {
    /**
     * Runs before any constructor body. A null HomeScreen.pickupLocation throws
     * NullPointerException here, and later changes to that location are not seen by this object.
     */
    @SerializedName("source")
    @Expose

    TWLocation1 source = new TWLocation1(HomeScreen.pickupLocation.latitude, HomeScreen.pickupLocation.longitude);

    /**
     * Same rule as source, read from HomeScreen.dropLocation.
     */
    @SerializedName("dest")
    @Expose

    TWLocation1 dest = new TWLocation1(HomeScreen.dropLocation.latitude, HomeScreen.dropLocation.longitude);

    @SerializedName("vendor_id")
    @Expose
    String vendorId;

    @Expose
    @SerializedName("trip_time")
    String trip_time;

    @Expose
    @SerializedName("booking_type")
    String booking_type;

    @Expose
    @SerializedName("is_outstation")
    boolean is_outstation;

    public String getTrip_time() {
        return trip_time;
    }

    public void setTrip_time(String trip_time) {
        this.trip_time = trip_time;
    }

    public String getBooking_type() {
        return booking_type;
    }

    public void setBooking_type(String booking_type) {
        this.booking_type = booking_type;
    }

    public boolean isIs_outstation() {
        return is_outstation;
    }

    public void setIs_outstation(boolean is_outstation) {
        this.is_outstation = is_outstation;
    }

    public PrebookLocations(LatLng pickupLatLng, LatLng dropLatLng) {


    }

    /**
     * Stores the vendor, trip time, outstation flag and booking type; by this point source and
     * dest are already filled from HomeScreen.
     */
    public PrebookLocations(LatLng pickupLatLng, LatLng dropLatLng, String vendorId, String trip_time, boolean is_outstation,String booking_type) {
        this.vendorId = vendorId;
        this.trip_time = trip_time;
        this.is_outstation = is_outstation;
        this.booking_type = booking_type;

    }

    public TWLocation1 getSource() {
        return source;
    }

    public void setSource(TWLocation1 source) {
        this.source = source;
    }

    public TWLocation1 getDest() {
        return dest;
    }

    public void setDest(TWLocation1 dest) {
        this.dest = dest;
    }

    public String getVendorId() {
        return vendorId;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }
}
