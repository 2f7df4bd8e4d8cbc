/*
 * Stand-in for GooglePlayServicesRepairableException (com.google.android.gms.common, part of
 * Google Play services, not served by any registry here): declared as the real calls declare it;
 * no stand-in throws it, as nothing here can be repaired by the user.
 */
package com.google.android.gms.common;

import android.content.Intent;

public class GooglePlayServicesRepairableException extends Exception {

    public GooglePlayServicesRepairableException(int connectionStatusCode, String msg, Intent intent) {
        super(msg);
    }
}
