package com.veldavel.ozonerider.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Request body of the user update; it carries only whether the usage policy was accepted.
 */
public class ProfileUpdate {

    @SerializedName("policy_accepted")
    @Expose
    private boolean policyAccepted;

    public void setPolicyAccepted(boolean policyAccepted) {
        this.policyAccepted = policyAccepted;
    }
}
