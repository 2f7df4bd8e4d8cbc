/*
 * Stand-in for Cap (com.google.android.gms.maps.model, part of Google Play services' Maps, not
 * served by any registry here): how a line's end is drawn.
 */
package com.google.android.gms.maps.model;

public class Cap {
}
