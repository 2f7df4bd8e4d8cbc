/*
 * Stand-in for Paytm PG SDK's PaytmClientCertificate (com.paytm.pgsdk, not served by any registry
 * here): only the type PaytmPGService.initialize takes; apps pass null. Nothing reads it.
 */
package com.paytm.pgsdk;

public class PaytmClientCertificate {
}
