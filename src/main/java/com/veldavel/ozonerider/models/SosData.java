/*
 * Gson holder for a list of SOS contacts and a time. getSosList creates and stores an empty list
 * when none is set, so it never returns null. The fields are public, though, and reading sosList
 * directly skips that guard.
 */
package com.veldavel.ozonerider.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;

public class SosData {

    @SerializedName("sos")
    @Expose
    public ArrayList<ContactDetails> sosList;

    /**
     * Gson parses this key with the Date format configured on its instance, and a mismatching
     * string fails deserialization.
     */
    @SerializedName("time")
    @Expose
    public Date timeStamp;

    public Date getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }

    public ArrayList<ContactDetails> getSosList() {
        if(sosList==null)sosList = new ArrayList<>();
        return sosList;
    }

    public void setSosList(ArrayList<ContactDetails> sosList) {
        this.sosList = sosList;
    }
}
