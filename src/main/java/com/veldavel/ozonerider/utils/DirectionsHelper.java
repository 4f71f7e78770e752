package com.veldavel.ozonerider.utils;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.veldavel.ozonerider.R;
import com.veldavel.ozonerider.service.MapsCommon;

import org.json.JSONObject;

import retrofit2.Response;

/**
 * Draws the Directions web API's route between two points on a map, as HomeScreen.drawRoute
 * does, and can show the route's duration and distance.
 */
public class DirectionsHelper {

    private GoogleMap map;
    private Polyline route;

    public DirectionsHelper(GoogleMap map) {
        this.map = map;
    }

    /**
     * The request URL without the Maps key, which the download task adds from the app's
     * resources.
     */
    public String getDirectionsUrl(LatLng origin, LatLng dest) {
        return MapsCommon.baseUrl + "maps/api/directions/json?origin=" + origin.latitude + "," + origin.longitude
                + "&destination=" + dest.latitude + "," + dest.longitude + "&units=metric";
    }

    /**
     * A task that downloads the route for the URL it is executed with and draws it on the given
     * map in that colour and width, replacing the route this helper drew before. With showDetails
     * the first leg's duration goes to etaText and its distance to distanceText (which may be
     * null).
     */
    public DownloadTask newDownloadTask(boolean showDetails, GoogleMap map, int color, int width,
                                        TextView etaText, TextView distanceText) {
        this.map = map;
        return new DownloadTask(showDetails, color, width, etaText, distanceText);
    }

    public class DownloadTask extends AsyncTask<String, Void, String> {
        private final boolean showDetails;
        private final int color;
        private final int width;
        private final TextView etaText;
        private final TextView distanceText;

        DownloadTask(boolean showDetails, int color, int width, TextView etaText, TextView distanceText) {
            this.showDetails = showDetails;
            this.color = color;
            this.width = width;
            this.etaText = etaText;
            this.distanceText = distanceText;
        }

        @Override
        protected String doInBackground(String... url) {
            try {
                String key = etaText.getResources().getString(R.string.google_maps_key);
                Response<String> response = MapsCommon.getGoogleResponse().getDistanceDuration(url[0] + "&key=" + key).execute();
                return response.isSuccessful() ? response.body() : null;
            } catch (Exception e) {
                Log.e("directions", " " + e.getLocalizedMessage());
                return null;
            }
        }

        /**
         * A missing or malformed reply is only logged; the map keeps what it had.
         */
        @Override
        protected void onPostExecute(String body) {
            if (body == null || map == null)
                return;
            try {
                JSONObject first = new JSONObject(body).getJSONArray("routes").getJSONObject(0);
                String points = first.getJSONObject("overview_polyline").getString("points");
                if (route != null)
                    route.remove();
                route = map.addPolyline(new PolylineOptions().width(width).color(color).addAll(PolyUtil.decode(points)));
                if (showDetails) {
                    JSONObject leg = first.getJSONArray("legs").getJSONObject(0);
                    etaText.setText(leg.getJSONObject("duration").getString("text"));
                    if (distanceText != null)
                        distanceText.setText(leg.getJSONObject("distance").getString("text"));
                }
            } catch (Exception e) {
                Log.e("directions", " " + e.getLocalizedMessage());
            }
        }
    }
}
