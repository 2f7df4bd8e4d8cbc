/*
 * Stand-in for BitmapDescriptorFactory (com.google.android.gms.maps.model, part of Google Play
 * services' Maps, not served by any registry here): a marker image from a drawable resource.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
