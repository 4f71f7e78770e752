package com.veldavel.ozonerider.service;

import com.veldavel.ozonerider.network.RetrofitStringConverter;

import retrofit2.Retrofit;

/**
 * Retrofit client for the Directions web API, whose replies are read as plain text.
 */
public class RetrofitClient {
    private static Retrofit retrofit;

    /**
     * Kept for the last base URL asked for; another base URL builds a new client.
     */
    public static Retrofit getClient(String baseUrl) {
        if (retrofit == null || !retrofit.baseUrl().toString().equals(baseUrl)) {
            retrofit = new Retrofit.Builder().baseUrl(baseUrl)
                    .addConverterFactory(new RetrofitStringConverter())
                    .build();
        }
        return retrofit;
    }
}
