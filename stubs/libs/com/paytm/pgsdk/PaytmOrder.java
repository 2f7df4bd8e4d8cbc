/*
 * Stand-in for Paytm PG SDK's PaytmOrder (com.paytm.pgsdk, not served by any registry here): the
 * order's parameters (MID, ORDER_ID, TXN_AMOUNT, CHECKSUMHASH, ...), kept as given.
 */
package com.paytm.pgsdk;

import java.util.HashMap;

public class PaytmOrder {

    final HashMap<String, String> params;

    public PaytmOrder(HashMap<String, String> orderParams) {
        this.params = orderParams == null ? new HashMap<String, String>() : new HashMap<String, String>(orderParams);
    }
}
