/*
 * Gson holder for the locations of one booking: pickup and destination points, a booking id, a
 * "from" string and a nested pair of address texts. The accessors only read or assign fields. The
 * nested Address sends its two texts under start_address and drop_address.
 */
package com.veldavel.ozonerider.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TripLocations {

    @SerializedName("destination")
    @Expose
    private TWLocation2 destination;
    @SerializedName("pickup")
    @Expose
    private TWLocation2 pickup;


    /**
     * Stored as the raw string from the JSON, with no parsing or check.
     */
    @SerializedName("booking_id")
    @Expose
    private String bookingId;


    @SerializedName("location")
    @Expose
    private Address location;

    /**
     * Carried as a plain string, with no checks on its value in the shown code.
     */
    @SerializedName("from")
    @Expose
    private String from;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getBookingId() {
        return bookingId;
    }

    public void setBookingId(String bookingId) {
        this.bookingId = bookingId;
    }

    /**
     * May be null when the JSON has no "location" key.
     */
    public Address getLocation() {
        return location;
    }

    public void setLocation(Address location) {
        this.location = location;
    }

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

    public static class Address {

        /**
         * The argument order is origin, then destination, which serialize as start_address and
         * drop_address, so swapping the arguments swaps the two addresses in the output.
         */
        public Address(String origin, String destination) {
            this.origin = origin;
            this.destination = destination;
        }

        @SerializedName("start_address")
        @Expose
        String origin;

        public String getOrigin() {
            return origin;
        }

        public void setOrigin(String origin) {
            this.origin = origin;
        }

        public String getDestination() {
            return destination;
        }

        public void setDestination(String destination) {
            this.destination = destination;
        }

        @SerializedName("drop_address")
        @Expose
        String destination;

    }
}
