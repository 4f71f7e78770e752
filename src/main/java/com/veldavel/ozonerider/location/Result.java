/*
 * Gson model for a place result. Each private field maps to a JSON key such as formatted_address
 * or utc_offset. @Expose marks every field for serialization when Gson is set to require that
 * annotation. The class declares no accessors.
 */
package com.veldavel.ozonerider.location;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

class Result {

    @SerializedName("formatted_address")
    @Expose
    private String formattedAddress;
    @SerializedName("geometry")
    @Expose
    private Geometry geometry;
    @SerializedName("icon")
    @Expose
    private String icon;
    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("scope")
    @Expose
    private String scope;
    @SerializedName("url")
    @Expose
    private String url;
    @SerializedName("utc_offset")
    @Expose
    private Integer utcOffset;
    @SerializedName("vicinity")
    @Expose
    private String vicinity;
    @SerializedName("types")
    @Expose
    private List<String> types = null;

}
