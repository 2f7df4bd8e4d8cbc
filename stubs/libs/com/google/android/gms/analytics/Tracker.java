/*
 * Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics, part of Google Play
 * services, not served by any registry here): no hit is collected or sent.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    Tracker() {
    }

    /** No advertising id is collected either way. */
    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    /** Nothing is sent, so the screen name goes nowhere. */
    public void setScreenName(String screenName) {
    }

    /** Sends nothing: the hit is dropped. */
    public void send(Map<String, String> params) {
    }
}
