/*
 * Stand-in for CommonStatusCodes (com.google.android.gms.common.api, part of Google Play
 * services, not served by any registry here): the status codes the app reads, with their real
 * values.
 */
package com.google.android.gms.common.api;

public class CommonStatusCodes {

    public static final int SUCCESS = 0;
    public static final int TIMEOUT = 15;

    protected CommonStatusCodes() {
    }
}
