/*
 * Stand-in for Google Maps (com.google.android.gms.maps.model), written for this project:
 * a marker kept by the stand-in GoogleMap (nothing is drawn). Equality is identity, as the app
 * uses markers as HashMap keys.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final String title;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.title = options.getTitle();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
