/*
 * Carries the city bounds section of a server response as Gson fills it: whether bounds apply, the
 * city's name and zip code, and two point lists, the city outline and an outer outline. Every
 * field starts as null and stays null when its key is absent from the JSON, so callers must check
 * each one before use.
 */
package com.veldavel.ozonerider.models.overview;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.veldavel.ozonerider.models.TWLocation2;

import java.util.List;

public class BoundsInfo {
    /**
     * A boxed Boolean, so a missing key leaves null rather than false, and unboxing that null in a
     * condition throws.
     */
    @SerializedName("bounds_enabled")
    @Expose
    private Boolean boundsEnabled;
    @SerializedName("city_name")
    @Expose
    private String cityName;
    /**
     * Read from the city_bounds key, even though the field and its accessors are named bounds.
     */
    @SerializedName("city_bounds")
    @Expose
    private List<TWLocation2> bounds = null;
    @SerializedName("outer_bounds")
    @Expose
    private List<TWLocation2> outerBounds = null;
    @SerializedName("zip_code")
    @Expose
    private String cityZipCode = null;


    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getCityZipCode() {
        return cityZipCode;
    }

    public void setCityZipCode(String cityZipCode) {
        this.cityZipCode = cityZipCode;
    }

    public List<TWLocation2> getOuterBounds() {
        return outerBounds;
    }

    public void setOuterBounds(List<TWLocation2> outerBounds) {
        this.outerBounds = outerBounds;
    }

    public List<TWLocation2> getBounds() {
        return bounds;
    }

    public void setBounds(List<TWLocation2> bounds) {
        this.bounds = bounds;
    }

    public Boolean getBoundsEnabled() {
        return boundsEnabled;
    }

    public void setBoundsEnabled(Boolean boundsEnabled) {
        this.boundsEnabled = boundsEnabled;
    }
}
