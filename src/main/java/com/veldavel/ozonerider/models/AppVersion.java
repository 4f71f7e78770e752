package com.veldavel.ozonerider.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the latest app version the server offers; primitives read 0 and false when their
 * keys are absent, so a missing version never triggers the update alert.
 */
public class AppVersion {

    @SerializedName("version")
    @Expose
    private int version;

    @SerializedName("mandatory_update")
    @Expose
    private boolean mandatoryUpdate;

    public int getVersion() {
        return version;
    }

    public boolean isMandatoryUpdate() {
        return mandatoryUpdate;
    }
}
