/*
 * Stand-in for Polyline (com.google.android.gms.maps.model, part of Google Play services' Maps, not
 * served by any registry here): a line that the map holds, with the points and style it was added
 * with. Nothing is drawn.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<LatLng> points;
    private final int color;
    private final float width;

    public Polyline(PolylineOptions options) {
        points = new ArrayList<>(options.points);
        color = options.color;
        width = options.width;
    }
}
