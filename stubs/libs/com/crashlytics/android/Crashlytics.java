/*
 * Stand-in for Crashlytics (com.crashlytics.android, not served by any registry here): a Kit built
 * from a CrashlyticsCore; it collects nothing and sends nothing.
 */
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit<Void> {

    private Crashlytics() {
    }

    public static class Builder {

        /** The core's settings change nothing: no crash is collected either way. */
        public Builder core(CrashlyticsCore core) {
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics();
        }
    }

    /** Nothing is collected, so the user's id tags nothing. */
    public static void setUserIdentifier(String identifier) {
    }

    /** Nothing is collected, so the key goes nowhere. */
    public static void setString(String key, String value) {
    }
}
