/*
 * Stand-in for Google Analytics' Logger (com.google.android.gms.analytics, part of Google Play
 * services, not served by any registry here): only the level setter the app calls.
 */
package com.google.android.gms.analytics;

public interface Logger {

    void setLogLevel(int level);
}
