// Stand-in for the Play Billing library's SkuDetails (com.android.billingclient.api).
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    /** The product id (getSku). */
    public String volatile__2() {
        return sku;
    }
}
