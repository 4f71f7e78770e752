/* Stand-in for Google Play Services maps: a camera move, worked out against the map when applied. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Either a target and/or a zoom (a null target keeps the current one), or bounds to fit inside
 * width x height pixels less padding (a width of 0 means the map view's size).
 */
public final class CameraUpdate {

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int width, height, padding;

    CameraUpdate(LatLng target, float zoom) {
        this(target, zoom, null, 0, 0, 0);
    }

    CameraUpdate(LatLngBounds bounds, int width, int height, int padding) {
        this(null, 0, bounds, width, height, padding);
    }

    private CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    /**
     * The camera after this move; a fit to one point gives an infinite zoom, which the map caps.
     */
    CameraPosition apply(CameraPosition from, int mapWidth, int mapHeight) {
        if (bounds == null) {
            return new CameraPosition(target != null ? target : from.target, zoom);
        }
        int w = width > 0 ? width : mapWidth;
        int h = height > 0 ? height : mapHeight;
        double dx = (Projection.x(bounds.northeast.longitude) - Projection.x(bounds.southwest.longitude)) * Projection.TILE;
        double dy = (Projection.y(bounds.southwest.latitude) - Projection.y(bounds.northeast.latitude)) * Projection.TILE;
        double fit = Math.min(Math.max(1, w - 2 * padding) / dx, Math.max(1, h - 2 * padding) / dy);
        LatLng center = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        return new CameraPosition(center, (float) (Math.log(fit) / Math.log(2)));
    }
}
