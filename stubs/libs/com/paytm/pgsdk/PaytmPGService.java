/*
 * Stand-in for Paytm PG SDK's PaytmPGService (com.paytm.pgsdk, not served by any registry here):
 * there is no payment gateway here and no payment is ever made. startPaymentTransaction answers,
 * on the main looper, through onTransactionResponse with STATUS "TXN_FAILURE" (a failed
 * transaction, which the app reports to its server); it never reports a success.
 */
package com.paytm.pgsdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class PaytmPGService {

    static final String NO_GATEWAY = "No payment gateway is available here: the payment was not made";
    /** The response code of that failure. */
    static final String NO_GATEWAY_CODE = "501";

    private PaytmOrder order;

    private PaytmPGService() {
    }

    public static PaytmPGService getStagingService() {
        return new PaytmPGService();
    }

    public static PaytmPGService getProductionService() {
        return new PaytmPGService();
    }

    public synchronized void initialize(PaytmOrder order, PaytmClientCertificate certificate) {
        this.order = order;
    }

    /** Makes no payment: the callback is told, on the main looper, that the transaction failed. */
    public synchronized void startPaymentTransaction(Context context, boolean hideHeader,
            boolean sendAllChecksumResponseParamsToPG, final PaytmPaymentTransactionCallback callback) {
        final Bundle response = new Bundle();
        response.putString("STATUS", "TXN_FAILURE");
        response.putString("RESPCODE", NO_GATEWAY_CODE);
        response.putString("RESPMSG", NO_GATEWAY);
        if (order != null) {
            putIfPresent(response, "ORDERID", order.params.get("ORDER_ID"));
            putIfPresent(response, "TXNAMOUNT", order.params.get("TXN_AMOUNT"));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onTransactionResponse(response);
            }
        });
    }

    private static void putIfPresent(Bundle bundle, String key, String value) {
        if (value != null) {
            bundle.putString(key, value);
        }
    }
}
