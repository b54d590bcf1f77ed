// Stand-in for the Play Billing library's BillingResult (com.android.billingclient.api), obfuscated name aUX.
package com.android.billingclient.api;

public class aUX {
    private final int responseCode;

    aUX(int responseCode) {
        this.responseCode = responseCode;
    }

    /** The response code (getResponseCode). */
    public int finally__2() {
        return responseCode;
    }
}
