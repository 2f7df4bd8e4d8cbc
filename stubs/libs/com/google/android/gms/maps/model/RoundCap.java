/*
 * Stand-in for RoundCap (com.google.android.gms.maps.model, part of Google Play services' Maps,
 * not served by any registry here): a line end drawn round.
 */
package com.google.android.gms.maps.model;

public final class RoundCap extends Cap {
}
