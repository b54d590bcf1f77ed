// Stand-in for the Play Billing library's BillingFlowParams (com.android.billingclient.api), obfuscated name COm9.
package com.android.billingclient.api;

public class COm9 {
    private COm9() {
    }

    /** newBuilder. */
    public static Builder super__2() {
        return new Builder();
    }

    public static class Builder {
        /** setSkuDetails. */
        public Builder volatile__2(SkuDetails skuDetails) {
            return this;
        }

        /** build. */
        public COm9 finally__2() {
            return new COm9();
        }
    }
}
