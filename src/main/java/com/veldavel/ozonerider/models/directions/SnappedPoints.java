/*
 * Holds the snappedPoints array that Gson parses and gives callers plain map coordinates in place
 * of the parsed point objects.
 */
package com.veldavel.ozonerider.models.directions;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SnappedPoints {

    @SerializedName("snappedPoints")
    @Expose
    private List<SnappedPoint> snappedPoints = new ArrayList<SnappedPoint>();

    /**
     *
     * @return
     * The snappedPoints
     */
    public List<LatLng> getSnappedPoints() {
        // Builds a new list on each call from each point's latitude and longitude, so edits to the
        // returned list never reach the stored points.
        List<LatLng> list = new ArrayList<LatLng>();
        for(SnappedPoint p:snappedPoints){
            list.add(new LatLng(p.getLocation().getLatitude(), p.getLocation().getLongitude()));
        }
        return list;
    }

    /**
     *
     * @param snappedPoints
     * The snappedPoints
     */
    public void setSnappedPoints(List<SnappedPoint> snappedPoints) {
        this.snappedPoints = snappedPoints;
    }

}
