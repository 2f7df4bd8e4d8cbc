/*
 * Stand-in for LatLng (com.google.android.gms.maps.model, part of Google Play services' Maps, not
 * served by any registry here): a point on the earth in degrees. android-maps-utils (served) reads
 * and makes it through these two fields and this constructor.
 */
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
