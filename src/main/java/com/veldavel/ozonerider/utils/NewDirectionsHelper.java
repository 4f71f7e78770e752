package com.veldavel.ozonerider.utils;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.veldavel.ozonerider.models.TWLocation2;
import com.veldavel.ozonerider.models.directions.RouteData;
import com.veldavel.ozonerider.models.directions.RouteInfo;
import com.veldavel.ozonerider.network.RestClient;

import retrofit2.Response;

/**
 * Route time between two points from the backend (driver/directions).
 */
public class NewDirectionsHelper {

    /**
     * Blocks on the network, so it must run off the main thread. Null when the backend gives no
     * route.
     */
    public static RouteInfo getRouteInfo(LatLng from, LatLng to, Context context) {
        try {
            Address address = new Address(new TWLocation2(from.latitude, from.longitude),
                    new TWLocation2(to.latitude, to.longitude));
            Response<RouteData> response = RestClient.getRestService(context).getDirections(address).execute();
            if (response.isSuccessful() && response.body() != null) {
                RouteData routeData = response.body();
                return new RouteInfo(routeData.getTime(), routeData.getTimeValue());
            }
        } catch (Exception e) {
            Log.e("directions", " " + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Request body of driver/directions: the two ends of the route.
     */
    public static class Address {

        @SerializedName("origin")
        @Expose
        private TWLocation2 origin;

        @SerializedName("destination")
        @Expose
        private TWLocation2 destination;

        public Address(TWLocation2 origin, TWLocation2 destination) {
            this.origin = origin;
            this.destination = destination;
        }
    }
}
