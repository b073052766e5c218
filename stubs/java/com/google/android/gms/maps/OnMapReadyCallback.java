/*
 * Stand-in for Google Maps (com.google.android.gms.maps), written for this project:
 * receives the map once it is ready.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
