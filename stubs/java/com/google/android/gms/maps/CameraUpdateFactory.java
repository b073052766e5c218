/*
 * Stand-in for Google Maps (com.google.android.gms.maps), written for this project:
 * the camera moves the app asks for.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }

    /** Centres on the bounds; the zoom is left as it is (nothing is drawn). */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        // Ignores size, padding; Google fits zoom.
        return new CameraUpdate(bounds.getCenter(), Float.NaN);
    }
}
