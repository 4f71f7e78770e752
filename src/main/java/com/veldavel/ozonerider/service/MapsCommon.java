/*
 * Hands out a maps API client built on a base URL that the ozonerider.maps system property can
 * override.
 */
package com.veldavel.ozonerider.service;

public class MapsCommon {
    public static String baseUrl = System.getProperty("ozonerider.maps", "https://maps.googleapis.com/");
    public static RetrofitMaps getGoogleResponse(){
        return RetrofitClient.getClient(baseUrl)
                .create(RetrofitMaps.class);
    }
}
