/*
 * Holds outstation pricing parsed by Gson. The fee and the per-kilometre rate stay as text, so
 * callers parse them before doing any arithmetic.
 */
package com.veldavel.ozonerider.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OutStationCharge {
    @SerializedName("out_station_fee")
    @Expose
    private String out_station_fee;
    /**
     * A missing key leaves either field null.
     */
    @SerializedName("rate_per_km")
    @Expose
    private String rate_per_km;

    public String getOut_station_fee() {
        return out_station_fee;
    }

    public void setOut_station_fee(String out_station_fee) {
        this.out_station_fee = out_station_fee;
    }

    public String getRate_per_km() {
        return rate_per_km;
    }

    public void setRate_per_km(String rate_per_km) {
        this.rate_per_km = rate_per_km;
    }


}
