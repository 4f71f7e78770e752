package com.veldavel.ozonerider.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Gson model of one vendor with its tariffs, an element of "cab_list". Equality is identity, which
 * is what the HashSets that merge the category lists rely on.
 */
public class CabCategoryList {

    @SerializedName("vendor")
    @Expose
    private Vendor vendor;

    /**
     * Null when the key is missing; callers null-check it.
     */
    @SerializedName("tariffs")
    @Expose
    private ArrayList<Tariff> tariffs;

    public Vendor getVendor() {
        return vendor;
    }

    public ArrayList<Tariff> getTariffs() {
        return tariffs;
    }
}
