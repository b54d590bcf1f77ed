// Stand-in for the Play Billing library's SkuDetailsParams (com.android.billingclient.api), obfuscated name LPT9.
package com.android.billingclient.api;

import java.util.List;

public class LPT9 {
    final List<String> skus;

    private LPT9(List<String> skus) {
        this.skus = skus;
    }

    /** newBuilder. */
    public static Builder abstract__2() {
        return new Builder();
    }

    public static class Builder {
        private List<String> skus;

        /** setSkusList. */
        public Builder volatile__2(List<String> skus) {
            this.skus = skus;
            return this;
        }

        /** setType; only "inapp" products exist here. */
        public Builder abstract__2(String type) {
            return this;
        }

        /** build. */
        public LPT9 finally__2() {
            return new LPT9(skus);
        }
    }
}
