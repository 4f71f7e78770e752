/*
 * Wraps one provider name so that Gson writes it as a JSON object under the key
 * cab_service_provider.
 */
package com.veldavel.ozonerider.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CabServiceProvider {
    @SerializedName("cab_service_provider")
    @Expose
    private String cabServiceProvider;

    public CabServiceProvider(String cabServiceProvider) {
        this.cabServiceProvider = cabServiceProvider;
    }
}
