/*
 * Declares one GET call whose address the caller supplies whole at call time.
 */
package com.veldavel.ozonerider.service;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface RetrofitMaps {
    @GET
    Call<String> getDistanceDuration(@Url String url);
}
