package com.veldavel.ozonerider.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the reply to an immediate booking and to each order poll. Unlike
 * CabTrackingStatus, the status is returned raw, as the server sent it.
 */
public class BookNow {

    @SerializedName("status")
    @Expose
    private String status;

    /**
     * The underscored getter follows the JSON key, which callers send back as "order_id".
     */
    @SerializedName("order_id")
    @Expose
    private String order_id;

    @SerializedName("id")
    @Expose
    private String id;

    public String getStatus() {
        return status;
    }

    public String getOrder_id() {
        return order_id;
    }

    public String getId() {
        return id;
    }
}
