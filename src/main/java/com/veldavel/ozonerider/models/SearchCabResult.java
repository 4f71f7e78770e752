/*
 * Gson result of a cab search: the "products" array becomes a list of availability entries next to
 * a server message. getCabList sends the list through filterSearchResults, which returns its
 * argument unchanged. Callers therefore get the stored list itself, and edits to it change this
 * object.
 */
package com.veldavel.ozonerider.models;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SearchCabResult {

    @SerializedName("products")
    @Expose
    ArrayList<CabAvailabilityDetails> cabList = new ArrayList<>();

    @SerializedName("message")
    @Expose
    String message;
    private final Context context;

    public SearchCabResult(Context context) {
        this.context = context;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCabList(ArrayList<CabAvailabilityDetails> cabList) {
        this.cabList = cabList;
    }

    public ArrayList<CabAvailabilityDetails> getCabList() {
        return filterSearchResults(cabList);
    }

    private ArrayList<CabAvailabilityDetails> filterSearchResults(ArrayList<CabAvailabilityDetails> cabList) {
        return cabList;
    }
}
