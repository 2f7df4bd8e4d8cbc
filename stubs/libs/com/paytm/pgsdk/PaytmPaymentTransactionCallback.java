/*
 * Stand-in for Paytm PG SDK's PaytmPaymentTransactionCallback (com.paytm.pgsdk, not served by any
 * registry here): how a payment's outcome comes back. The stand-in's PaytmPGService only ever
 * calls onTransactionResponse with a failed STATUS: no payment is made here.
 */
package com.paytm.pgsdk;

import android.os.Bundle;

public interface PaytmPaymentTransactionCallback {

    void someUIErrorOccurred(String inErrorMessage);

    void onTransactionResponse(Bundle inResponse);

    void networkNotAvailable();

    void onErrorLoadingWebPage(int iniErrorCode, String inErrorMessage, String inFailingUrl);

    void onBackPressedCancelTransaction();

    void onTransactionCancel(String inErrorMessage, Bundle inResponse);
}
