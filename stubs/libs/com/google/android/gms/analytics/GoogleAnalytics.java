/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics, part of Google Play services,
 * not served by any registry here): hands out trackers and a logger, and sends nothing.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Logger logger = new SilentLogger();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }

    /** The tracker configuration resource is not read: the tracker sends nothing anyway. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    /** Reports nothing. */
    public void reportActivityStart(Activity activity) {
    }

    /** Reports nothing. */
    public void reportActivityStop(Activity activity) {
    }

    private static class SilentLogger implements Logger {

        /** Nothing is ever logged, so the level changes nothing. */
        @Override
        public void setLogLevel(int level) {
        }
    }
}
