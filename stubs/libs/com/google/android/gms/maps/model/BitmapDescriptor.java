/*
 * Stand-in for BitmapDescriptor (com.google.android.gms.maps.model, part of Google Play services'
 * Maps, not served by any registry here): the image a marker is drawn with, here the drawable's id,
 * since the map stand-in draws nothing.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
