/*
 * Stand-in for SmsRetriever (com.google.android.gms.auth.api.phone, part of Google Play services,
 * not served by any registry here): only the broadcast's action and extra names, with their real
 * values, so that a test can send the broadcast an SMS would bring.
 */
package com.google.android.gms.auth.api.phone;

public final class SmsRetriever {

    public static final String SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";
    public static final String EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS";
    public static final String EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE";

    private SmsRetriever() {
    }
}
