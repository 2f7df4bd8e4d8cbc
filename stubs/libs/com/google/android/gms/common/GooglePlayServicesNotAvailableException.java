/*
 * Stand-in for GooglePlayServicesNotAvailableException (com.google.android.gms.common, part of
 * Google Play services, not served by any registry here): what the stand-ins throw, since
 * Google Play services is never present here.
 */
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {

    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services is not available (error " + errorCode + ")");
    }
}
