package com.veldavel.ozonerider.service;

public class MapsCommon {
    public static final String baseUrl = "https://maps.googleapis.com/";
    /**
     * Builds a Retrofit client bound to the Google Maps host rather than the app's own server.
     */
    public static RetrofitMaps getGoogleResponse(){
        return RetrofitClient.getClient(baseUrl)
                .create(RetrofitMaps.class);
    }
}
