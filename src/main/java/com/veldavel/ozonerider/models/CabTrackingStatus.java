/*
 * Holds the live state of one ride as the server reports it, read from JSON by Gson, and lets that
 * state pass between Android components as a Parcelable. Flat fields go into the Parcel directly,
 * while nested and untyped values are turned into JSON text by a new Gson and parsed back on
 * arrival. writeToParcel and the Parcel constructor must handle the same values in the same order,
 * because a Parcel carries no field names. A new field therefore has to be added at the matching
 * point in both. CREATOR is what Android calls to rebuild an instance.
 */
package com.veldavel.ozonerider.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CabTrackingStatus implements Parcelable {
    @SerializedName("user_id")
    @Expose
    private String userId;
    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("vehicle")
    @Expose
    private Vehicle vehicle;
    @SerializedName("driver")
    @Expose
    private Driver driver;
    /**
     * Maps the JSON key driver_location; the address field further down takes the key location.
     */
    @SerializedName("driver_location")
    @Expose
    private TWLocation1 location;
    /**
     * Boxed, so a reply without an ETA gives null; the Parcel code keeps that null with a flag
     * byte.
     */
    @SerializedName("eta")
    @Expose
    private Integer eta;

    /**
     * Left untyped: Gson fills it with whatever JSON shape arrives, such as a number, a string or
     * a map.
     */
    @SerializedName("surge_multiplier")
    @Expose
    private Object surgeMultiplier;

    @SerializedName("pickup")
    @Expose
    private TWLocation1 pickup;

    @SerializedName("destination")
    @Expose
    private TWLocation1 destination;

    @SerializedName("service_provider")
    @Expose
    private String serviceProvider;
    @SerializedName("product_id")
    @Expose
    private String productId;
    @SerializedName("vendor")
    @Expose
    private Object vendor;
    @SerializedName("message")
    @Expose
    private String message;
    /**
     * Timestamps stay as the server's text; nothing here parses them.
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
    @Expose
    @SerializedName("order_id")
    private String orderId;

    /**
     * Distance arrives as text, while time is an int that reads as 0 when the key is missing.
     */
    @SerializedName("distance")
    @Expose
    private String distance;
    @SerializedName("time")
    @Expose
    private int time;

    /**
     * Untyped receipt that holds Gson's generic map, list, string or number form of the JSON.
     */
    @Expose
    @SerializedName("receipt")
    Object rideBill;

    @Expose
    @SerializedName("ride_times")
    private RideTimeStamp rideTimes;

    @Expose
    @SerializedName("prebooked")
    boolean prebooked;

    /**
     * Both booleans read as false when the key is absent from the JSON.
     */
    @Expose
    @SerializedName("drop_req")
    boolean destinationRequired;

    /**
     * Cancel reasons as plain strings; null when the reply has none.
     */
    @Expose
    @SerializedName("cancel_options")
    ArrayList<String> cancelOptions ;

    @Expose
    @SerializedName("trip_otp")
    String tripOtp;

    @Expose
    @SerializedName("outstation")
    private OutstationTrack outstation;

    @Expose
    @SerializedName("category")
    private String category;



    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Reads values back in exactly the order writeToParcel wrote them; a single value out of step
     * shifts every later read.
     */
    protected CabTrackingStatus(Parcel in) {
        userId = in.readString();
        status = in.readString();
        // A flag byte of 0 means the ETA was null; otherwise an int follows, so a stored 7 comes
        // back as Integer 7.
        if (in.readByte() == 0) {
            eta = null;
        } else {
            eta = in.readInt();
        }
        serviceProvider = in.readString();
        distance = in.readString();
        time = in.readInt();
        productId = in.readString();
        message = in.readString();
        createdAt = in.readString();
        updatedAt = in.readString();
        id = in.readString();
        // Booleans travel as a byte, and any non-zero value is read as true.
        prebooked = in.readByte()!=0;
        orderId = in.readString();
        destinationRequired = in.readByte()!=0;
        // Matches writeStringList, and a null list written there comes back as null.
        cancelOptions = in.createStringArrayList();
        tripOtp = in.readString();
        category = in.readString();
        // The nested objects travel as their JSON, read back as the server's reply is.
        Gson gson = new Gson();
        vehicle = gson.fromJson(in.readString(), Vehicle.class);
        driver = gson.fromJson(in.readString(), Driver.class);
        location = gson.fromJson(in.readString(), TWLocation1.class);
        // For the untyped fields, Gson rebuilds numbers as Double and objects as maps, so a surge
        // multiplier sent as 2 reads back as 2.0 after the round trip.
        surgeMultiplier = gson.fromJson(in.readString(), Object.class);
        pickup = gson.fromJson(in.readString(), TWLocation1.class);
        destination = gson.fromJson(in.readString(), TWLocation1.class);
        vendor = gson.fromJson(in.readString(), Object.class);
        rideBill = gson.fromJson(in.readString(), Object.class);
        rideTimes = gson.fromJson(in.readString(), RideTimeStamp.class);
        outstation = gson.fromJson(in.readString(), OutstationTrack.class);
        // Also accepts the null written for a missing menu, which leaves feedbackMenu null.
        feedbackMenu = gson.fromJson(in.readString(), JsonObject.class);
        address = gson.fromJson(in.readString(), TripLocations.Address.class);
    }

    public OutstationTrack getOutstation() {
        return outstation;
    }

    public void setOutstation(OutstationTrack outstation) {
        this.outstation = outstation;
    }

    public String getTripOtp() {
        return tripOtp;
    }

    public void setTripOtp(String tripOtp) {
        this.tripOtp = tripOtp;
    }

    public ArrayList<String> getCancelOptions() {
        return cancelOptions;
    }

    public void setCancelOptions(ArrayList<String> cancelOptions) {
        this.cancelOptions = cancelOptions;
    }

    /**
     * Raw JSON menu kept untyped; in the Parcel it travels as its own toString text.
     */
    @Expose
    @SerializedName("feedback_options")
    JsonObject feedbackMenu;

    public JsonObject getFeedbackMenu() {
        return feedbackMenu;
    }

    public void setFeedbackMenu(JsonObject feedbackMenu) {
        this.feedbackMenu = feedbackMenu;
    }

    /**
     * There are two overloads, one for Object and one for String. Both store into the same untyped
     * field, and a String argument picks the String overload.
     */
    public void setRideBill(Object rideBill) {
        this.rideBill = rideBill;
    }


    /**
     * Takes the JSON key location, not driver_location, which feeds the location field above.
     */
    @Expose
    @SerializedName("location")
    TripLocations.Address address;
    public TripLocations.Address getAddress() {
        return address;
    }
    public void setAddress(TripLocations.Address address) {
        this.address = address;
    }

    public boolean isPrebooked() {
        return prebooked;
    }

    public void setPrebooked(boolean prebooked) {
        this.prebooked = prebooked;
    }

    public boolean isDestinationRequired() {
        return destinationRequired;
    }

    public void setDestinationRequired(boolean destinationRequired) {
        this.destinationRequired = destinationRequired;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }



    public Object  getRideBill() {
        return rideBill;
    }

    public void setRideBill(String rideBill) {
        this.rideBill = rideBill;
    }

    public RideTimeStamp getRideTimes() {
        return rideTimes;
    }

    public void setRideTimes(RideTimeStamp rideTimes) {
        this.rideTimes = rideTimes;
    }



    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Formats the status for display instead of returning the raw value, so ride_started becomes
     * RIDE STARTED. A null status throws NullPointerException, so status must be set before this
     * is called.
     */
    public String getStatus() {
      return   status.toUpperCase().replace("_"," ");
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public Driver getDriver() {
        return driver;
    }

    public void setDriver(Driver driver) {
        this.driver = driver;
    }

    public TWLocation1 getLocation() {
        return location;
    }

    public void setLocation(TWLocation1 location) {
        this.location = location;
    }

    public Integer getEta() {
        return eta;
    }

    public void setEta(Integer eta) {
        this.eta = eta;
    }

    public Object getSurgeMultiplier() {
        return surgeMultiplier;
    }

    public void setSurgeMultiplier(Object surgeMultiplier) {
        this.surgeMultiplier = surgeMultiplier;
    }

    public TWLocation1 getPickup() {
        return pickup;
    }

    public void setPickup(TWLocation1 pickup) {
        this.pickup = pickup;
    }

    public TWLocation1 getDestination() {
        return destination;
    }

    public void setDestination(TWLocation1 destination) {
        this.destination = destination;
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

    public Object getVendor() {
        return vendor;
    }

    public void setVendor(Object vendor) {
        this.vendor = vendor;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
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

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(status);
        // Writes a presence byte before the ETA because writeInt cannot carry null.
        if (eta == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(eta);
        }
        dest.writeString(serviceProvider);
        dest.writeString(distance);
        dest.writeInt(time);
        dest.writeString(productId);
        dest.writeString(message);
        dest.writeString(createdAt);
        dest.writeString(updatedAt);
        dest.writeString(id);
        // Booleans are stored as the bytes 1 or 0 and read back with a non-zero test.
        dest.writeByte((byte) (prebooked? 1:0));
        dest.writeString(orderId);
        dest.writeByte((byte) (destinationRequired? 1:0));
        dest.writeStringList(cancelOptions);
        dest.writeString(tripOtp);
        dest.writeString(category);
        // Nested objects are written as JSON text; a null value becomes the text null, which Gson
        // parses back to null.
        Gson gson = new Gson();
        dest.writeString(gson.toJson(vehicle));
        dest.writeString(gson.toJson(driver));
        dest.writeString(gson.toJson(location));
        dest.writeString(gson.toJson(surgeMultiplier));
        dest.writeString(gson.toJson(pickup));
        dest.writeString(gson.toJson(destination));
        dest.writeString(gson.toJson(vendor));
        dest.writeString(gson.toJson(rideBill));
        dest.writeString(gson.toJson(rideTimes));
        dest.writeString(gson.toJson(outstation));
        // A null menu is written as null, not as the JSON null that a JsonObject cannot hold.
        dest.writeString(feedbackMenu == null ? null : feedbackMenu.toString());
        dest.writeString(gson.toJson(address));
    }

    /**
     * Returns 0 because the Parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this static field to rebuild instances from a Parcel and to make typed arrays.
     */
    public static final Creator<CabTrackingStatus> CREATOR = new Creator<CabTrackingStatus>() {
        @Override
        public CabTrackingStatus createFromParcel(Parcel in) {
            return new CabTrackingStatus(in);
        }

        @Override
        public CabTrackingStatus[] newArray(int size) {
            // Returns an array of nulls of the given size, as Android expects for Parcelable
            // arrays.
            return new CabTrackingStatus[size];
        }
    };
}
