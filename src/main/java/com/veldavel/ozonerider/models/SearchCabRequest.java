/*
 * Request body for a cab search, mapped to JSON keys such as start_lat, end_long and
 * service_provider. A constructor fills the coordinates from map points. The address, zip code and
 * vendor id are set afterwards through setters. Coordinates are boxed Doubles, and with Gson's
 * default settings a null field is left out of the output, so a start-only request carries no end
 * keys.
 */
package com.veldavel.ozonerider.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SearchCabRequest {

    @SerializedName("start_lat")
    @Expose
    private Double startLat;
    @SerializedName("start_long")
    @Expose
    private Double startLong;
    @SerializedName("end_lat")
    @Expose
    private Double endLat;
    @SerializedName("end_long")
    @Expose
    private Double endLong;
    @SerializedName("service_provider")
    @Expose
    private String serviceProvider;

    @SerializedName("address")
    @Expose
    private Address address;

    @SerializedName("zip_code")
    @Expose
    private String zipCode;

    @SerializedName("vendor_id")
    @Expose
    private String vendorId;

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    /**
     * Start-only search: the end is explicitly null and the provider is fixed to "veldavel".
     */
    public SearchCabRequest(LatLng start) {
        // The LatLng fields are primitive doubles that are boxed here. A null start or end point
        // throws NullPointerException in any constructor.
        this.startLat = start.latitude;
        this.startLong = start.longitude;
        this.endLat = null;
        this.endLong = null;
        this.serviceProvider = "veldavel";
    }

    /**
     * This constructor leaves serviceProvider null, so unlike the start-only form it sends no
     * provider unless setServiceProvider is called.
     */
    public SearchCabRequest(LatLng start, LatLng end) {
        this.startLat = start.latitude;
        this.startLong = start.longitude;
        this.endLat = end.latitude;
        this.endLong = end.longitude;
    }

    /**
     * The provider string is stored as given, with no check against the "veldavel" value the
     * start-only constructor uses.
     */
    public SearchCabRequest(LatLng start, LatLng end, String serviceProvider) {
        this.startLat = start.latitude;
        this.startLong = start.longitude;
        this.endLat = end.latitude;
        this.endLong = end.longitude;
        this.serviceProvider = serviceProvider;
    }

    public Double getStartLat() {
        return startLat;
    }

    public void setStartLat(Double startLat) {
        this.startLat = startLat;
    }

    public Double getStartLong() {
        return startLong;
    }

    public void setStartLong(Double startLong) {
        this.startLong = startLong;
    }

    public Double getEndLat() {
        return endLat;
    }

    public void setEndLat(Double endLat) {
        this.endLat = endLat;
    }

    public Double getEndLong() {
        return endLong;
    }

    public void setEndLong(Double endLong) {
        this.endLong = endLong;
    }

    public String getServiceProvider() {
        return serviceProvider;
    }

    public void setServiceProvider(String serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getZipCode() {
        return this.zipCode;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }

    public String getVendorId() {
        return this.vendorId;
    }

    /**
     * Nested object serialized under "address", holding the pickup and drop texts, which are set
     * only by the constructor or the setters.
     */
    public static class Address {
        @SerializedName("pickup")
        @Expose
        String pickup;

        public String getPickup() {
            return pickup;
        }

        public void setPickup(String pickup) {
            this.pickup = pickup;
        }

        public String getDrop() {
            return drop;
        }

        public void setDrop(String drop) {
            this.drop = drop;
        }

        @SerializedName("drop")
        @Expose
        String drop;

        public Address(String pickup, String drop) {
            this.pickup = pickup;
            this.drop = drop;
        }
    }
}
