/*
 * Holds a parsed reply with a list of cab categories and a capacities object left as raw JSON.
 * Gson reads them from the cab_list and capacities keys.
 */
package com.veldavel.ozonerider.models;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AllCabsData {
    @SerializedName("cab_list")
    @Expose
    ArrayList<CabCategoryList> cabList;
    /**
     * Kept as an untyped JsonObject, so callers look up its keys themselves.
     */
    @SerializedName("capacities")
    @Expose
    JsonObject capacities;

    public ArrayList<CabCategoryList> getCabList() {
        return cabList;
    }

    public void setCabList(ArrayList<CabCategoryList> cabList) {
        this.cabList = cabList;
    }

    public JsonObject getCapacities() {
        return capacities;
    }

    public void setCapacities(JsonObject capacities) {
        this.capacities = capacities;
    }
}
