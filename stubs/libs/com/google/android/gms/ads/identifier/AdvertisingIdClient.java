/*
 * Stand-in for AdvertisingIdClient (com.google.android.gms.ads.identifier, part of Google Play
 * services, not served by any registry here): there is no advertising id service here, so it
 * answers as a device without Google Play services does, with GooglePlayServicesNotAvailableException.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdClient {

    /** ConnectionResult.SERVICE_MISSING: Google Play services is not installed. */
    private static final int SERVICE_MISSING = 1;

    private AdvertisingIdClient() {
    }

    /** Always throws GooglePlayServicesNotAvailableException: no id can be had here. */
    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, IllegalStateException, GooglePlayServicesNotAvailableException,
            GooglePlayServicesRepairableException {
        throw new GooglePlayServicesNotAvailableException(SERVICE_MISSING);
    }

    public static final class Info {

        private final String advertisingId;

        public Info(String advertisingId, boolean limitAdTrackingEnabled) {
            this.advertisingId = advertisingId;
        }

        public String getId() {
            return advertisingId;
        }
    }
}
