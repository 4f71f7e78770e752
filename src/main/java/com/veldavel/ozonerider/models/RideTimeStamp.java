/*
 * Gson data holder for the moments a ride passed through its states, each received as an ISO-like
 * text timestamp. All getters except getAccepted pass the stored text through convert and
 * readISODate. These turn it into a short display string such as "Mar 05, 07:50 PM", rendered in
 * the device's default zone and locale. The setters store the raw text unchanged, so what a getter
 * returns differs from what was set. Conversion runs again on every getter call and keeps no
 * cache.
 */
package com.veldavel.ozonerider.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class RideTimeStamp {

    @SerializedName("accepted")
    @Expose
    private String accepted;
    @SerializedName("arrived")
    @Expose
    private String arrived;
    @SerializedName("start_ride")
    @Expose
    private String startRide;
    @SerializedName("in_progress")
    @Expose
    private String inProgress;
    @SerializedName("end_ride")
    @Expose
    private String endRide;
    @SerializedName("completed")
    @Expose
    private String completed;
    @SerializedName("rider_canceled")
    @Expose
    private String riderCanceled;
    @SerializedName("driver_canceled")
    @Expose
    private String driverCanceled;
    @SerializedName("rejected")
    @Expose
    private String rejected;
    @SerializedName("time_out")
    @Expose
    private String timeOut;

    @SerializedName("ride_complete")
    @Expose
    private String rideComplete;

    /**
     * Null or empty input is returned as it is. Otherwise every "T" becomes a space and everything
     * from the last "." on is cut off, so "2017-03-05T14:20:11.000Z" becomes "2017-03-05 14:20:11"
     * before parsing. The input must contain a ".": with none, lastIndexOf gives -1 and substring
     * throws outside the try, so the exception reaches the getter's caller.
     */
    private String convert(String date) {
        if(date==null || date.isEmpty())return date;
        date = date.replace("T", " ");
        date = date.substring(0, date.lastIndexOf("."));
        date = readISODate(date);
        return date;
    }

    /**
     * The text is parsed as UTC with pattern "yyyy-MM-dd HH:mm:ss". On a device at UTC+5:30,
     * "2017-03-05 14:20:11" yields "Mar 05, 07:50 PM". Any parse failure is printed and turns into
     * an empty string, so callers cannot tell bad input from a missing value by the result alone.
     */
    private String readISODate(String date) {
        Date readDate = null;
        try {
            SimpleDateFormat fromUser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            fromUser.setTimeZone(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            myFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The instant is reformatted in UTC and read back in UTC, so it stays the same
            // instant and is shown below in the device's zone.
            readDate = myFormat.parse(fromUser.format(fromUser.parse(date)));
            // No zone is set on this format, so the device's default zone and locale decide the
            // hour and the month name shown.
            SimpleDateFormat finalDateStamp = new SimpleDateFormat("MMM dd, hh:mm a");
            String dateToDisplayStamp = finalDateStamp.format(readDate);
            return dateToDisplayStamp;
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }
    /**
     * This getter returns the stored text unconverted, unlike every other getter in the class.
     */
    public String getAccepted() {
        return accepted;
    }

    public void setAccepted(String accepted) {
        this.accepted = accepted;
    }

    public String getArrived() {
        return convert(arrived);
    }

    public void setArrived(String arrived) {
        this.arrived = arrived;
    }

    public String getStartRide() {
        return convert(startRide);
    }

    public void setStartRide(String startRide) {
        this.startRide = startRide;
    }

    public String getInProgress() {
        return convert(inProgress);
    }

    public void setInProgress(String inProgress) {
        this.inProgress = inProgress;
    }

    public String getEndRide() {
        return convert(endRide);
    }

    public void setEndRide(String endRide) {
        this.endRide = endRide;
    }

    public String getCompleted() {
        return convert(completed);
    }

    public void setCompleted(String completed) {
        this.completed = completed;
    }

    public String getRiderCanceled() {
        return convert(riderCanceled);
    }

    public void setRiderCanceled(String riderCanceled) {
        this.riderCanceled = riderCanceled;
    }

    public String getDriverCanceled() {
        return convert(driverCanceled);
    }

    public void setDriverCanceled(String driverCanceled) {
        this.driverCanceled = driverCanceled;
    }

    public String getRejected() {
        return convert(rejected);
    }

    public void setRejected(String rejected) {
        this.rejected = rejected;
    }

    public String getTimeOut() {
        return convert(timeOut);
    }

    public void setTimeOut(String timeOut) {
        this.timeOut = timeOut;
    }

    public String getRideComplete() {
        return convert(rideComplete);
    }

    public void setRideComplete(String rideComplete) {
        this.rideComplete = rideComplete;
    }


}
