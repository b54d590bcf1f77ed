// Stand-in for the Play Billing library's Purchase (com.android.billingclient.api) with the obfuscated
// member names the app calls.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String sku;
    private final String purchaseToken;
    boolean acknowledged;

    Purchase(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    /** The product id (getSku). */
    public String return__2() {
        return sku;
    }

    /** isAcknowledged. */
    public boolean super__2() {
        return acknowledged;
    }

    /** getPurchaseToken. */
    public String volatile__2() {
        return purchaseToken;
    }

    /** Stand-in for Purchase.PurchasesResult. */
    public static class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        /** getPurchasesList. */
        public List<Purchase> finally__2() {
            return purchases;
        }
    }
}
