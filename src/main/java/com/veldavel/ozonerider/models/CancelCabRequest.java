package com.veldavel.ozonerider.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashSet;

/**
 * Request body of a rider's cancellation; the reasons the rider ticked go out as a JSON array.
 */
public class CancelCabRequest {

    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("status")
    @Expose
    private String status;

    @SerializedName("cancel_reason")
    @Expose
    private HashSet<String> cancelReason;

    public void setId(String id) {
        this.id = id;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setCancelReason(HashSet<String> cancelReason) {
        this.cancelReason = cancelReason;
    }
}
