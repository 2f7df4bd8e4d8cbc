/*
 * Stand-in for CrashlyticsCore (com.crashlytics.android.core, not served by any registry here):
 * enabled or disabled, it collects nothing and sends nothing.
 */
package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

public class CrashlyticsCore extends Kit<Void> {

    private CrashlyticsCore() {
    }

    public static class Builder {

        /** Either value gives a core that sends nothing. */
        public Builder disabled(boolean isDisabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
