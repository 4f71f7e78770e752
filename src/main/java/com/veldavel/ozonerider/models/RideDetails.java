package com.veldavel.ozonerider.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One trip of the ride history, filled by Gson and passed to ShowCompleteRideActivity as a
 * Parcelable. The history lists sort it newest first.
 */
public class RideDetails implements Parcelable, Comparable<RideDetails> {

    /**
     * The booking id, which trackBookRequest, the prebook cancel and resumeRide take.
     */
    @SerializedName("id")
    @Expose
    private String bookingId;
    @SerializedName("order_id")
    @Expose
    private String orderId;
    /**
     * Raw as the server sends it, e.g. "ride_complete"; the callers normalise it themselves.
     */
    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("prebooked")
    @Expose
    private boolean prebooked;
    /**
     * ISO-8601 UTC stamp such as "2020-01-05T14:30:00.000Z", shown as is when there is no start
     * time, and the sort key.
     */
    @SerializedName("createdAt")
    @Expose
    private String createdAt;
    @SerializedName("trip_time")
    @Expose
    private String tripTime;
    @SerializedName("pickup")
    @Expose
    private TWLocation1 pickup;
    @SerializedName("destination")
    @Expose
    private TWLocation1 destination;
    @SerializedName("ride_times")
    @Expose
    private RideTimeStamp rideTimes;
    @SerializedName("ride_bill")
    @Expose
    private RideBill rideBill;
    /**
     * The invoice as an HTML page.
     */
    @SerializedName("invoice")
    @Expose
    private String invoice;
    @SerializedName("vendor")
    @Expose
    private Vendor vendor;
    @SerializedName("vendor_name")
    @Expose
    private String vendorName;
    @SerializedName("vendor_image")
    @Expose
    private String vendorImage;
    /**
     * Image of the cab.
     */
    @SerializedName("image")
    @Expose
    private String image;

    /**
     * Reads fields in exactly the order writeToParcel writes them. The nested models travel as
     * their JSON, so they arrive whole without being Parcelable themselves.
     */
    protected RideDetails(Parcel in) {
        bookingId = in.readString();
        orderId = in.readString();
        status = in.readString();
        prebooked = in.readByte() != 0;
        createdAt = in.readString();
        tripTime = in.readString();
        invoice = in.readString();
        vendorName = in.readString();
        vendorImage = in.readString();
        image = in.readString();
        Gson gson = new Gson();
        pickup = gson.fromJson(in.readString(), TWLocation1.class);
        destination = gson.fromJson(in.readString(), TWLocation1.class);
        rideTimes = gson.fromJson(in.readString(), RideTimeStamp.class);
        rideBill = gson.fromJson(in.readString(), RideBill.class);
        vendor = gson.fromJson(in.readString(), Vendor.class);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bookingId);
        dest.writeString(orderId);
        dest.writeString(status);
        dest.writeByte((byte) (prebooked ? 1 : 0));
        dest.writeString(createdAt);
        dest.writeString(tripTime);
        dest.writeString(invoice);
        dest.writeString(vendorName);
        dest.writeString(vendorImage);
        dest.writeString(image);
        // A null model is written as "null" and read back as null.
        Gson gson = new Gson();
        dest.writeString(gson.toJson(pickup));
        dest.writeString(gson.toJson(destination));
        dest.writeString(gson.toJson(rideTimes));
        dest.writeString(gson.toJson(rideBill));
        dest.writeString(gson.toJson(vendor));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RideDetails> CREATOR = new Creator<RideDetails>() {
        @Override
        public RideDetails createFromParcel(Parcel in) {
            return new RideDetails(in);
        }

        @Override
        public RideDetails[] newArray(int size) {
            return new RideDetails[size];
        }
    };

    /**
     * Newest first: a later createdAt sorts before an earlier one (the stamps compare as text),
     * and rides without one go last.
     */
    @Override
    public int compareTo(RideDetails other) {
        if (createdAt == null) return other.createdAt == null ? 0 : 1;
        if (other.createdAt == null) return -1;
        return other.createdAt.compareTo(createdAt);
    }

    public String getBookingId() {
        return bookingId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getStatus() {
        return status;
    }

    public boolean isPrebooked() {
        return prebooked;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getTripTime() {
        return tripTime;
    }

    public TWLocation1 getPickup() {
        return pickup;
    }

    public TWLocation1 getDestination() {
        return destination;
    }

    public RideTimeStamp getRideTimes() {
        return rideTimes;
    }

    public RideBill getRideBill() {
        return rideBill;
    }

    public String getInvoice() {
        return invoice;
    }

    public Vendor getVendor() {
        return vendor;
    }

    public String getVendorName() {
        return vendorName;
    }

    public String getVendorImage() {
        return vendorImage;
    }

    public String getImage() {
        return image;
    }
}
