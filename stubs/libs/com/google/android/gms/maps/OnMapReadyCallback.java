/*
 * Stand-in for OnMapReadyCallback (com.google.android.gms.maps, part of Google Play services'
 * Maps, not served by any registry here): told when the map can be used.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
