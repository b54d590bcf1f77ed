// Stand-in for the Play Billing library's BillingClient (com.android.billingclient.api), obfuscated name lpt3.
// A local client with no store behind it: setup succeeds, no purchase is held, the requested product's
// details come back, and the purchase flow ends without payment (user cancelled). Answers arrive
// asynchronously on the main looper, as with the real client. Only tests call recordPurchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import store.AcknowledgePurchaseParams;
import store.BillingSetupCallback;
import store.PurchaseAcknowledgeCallback;
import store.PurchaseUpdateCallback;
import store.SkuDetailsCallback;

public class lpt3 {
    private static lpt3 current;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchaseUpdateCallback listener;
    private final List<Purchase> purchases = new ArrayList<>();
    private boolean ready;

    private lpt3(PurchaseUpdateCallback listener) {
        this.listener = listener;
    }

    /** newBuilder. */
    public static Builder return__2(Context context) {
        return new Builder();
    }

    /**
     * For tests only: records a purchase of the product on the latest client, as if it had been bought
     * in the store. A connected client reports it to its listener like a purchase made outside the app.
     */
    public static void recordPurchase(String sku) {
        final lpt3 client = current;
        final Purchase purchase = new Purchase(sku, "token-" + sku);
        client.purchases.add(purchase);
        if (client.ready) {
            client.handler.post(new Runnable() {
                @Override
                public void run() {
                    client.listener.onPurchasesUpdated(new aUX(0), Collections.singletonList(purchase));
                }
            });
        }
    }

    /** isReady. */
    public boolean volatile__2() {
        return ready;
    }

    /** startConnection: the setup succeeds. */
    public void default__2(final BillingSetupCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                callback.onBillingSetupFinished(new aUX(0));
            }
        });
    }

    /** queryPurchases: the purchases recorded on this client. */
    public Purchase.PurchasesResult super__2(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(purchases));
    }

    /** querySkuDetailsAsync: details for each requested product. */
    public void class__2(LPT9 params, final SkuDetailsCallback callback) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            details.add(new SkuDetails(sku));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSkuDetailsResponse(new aUX(0), details);
            }
        });
    }

    /** launchBillingFlow: no payment is taken, the answer is USER_CANCELED (1) with no purchases. */
    public void abstract__2(Activity activity, COm9 params) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(new aUX(1), new ArrayList<Purchase>());
            }
        });
    }

    /** acknowledgePurchase. */
    public void finally__2(AcknowledgePurchaseParams params, final PurchaseAcknowledgeCallback callback) {
        for (Purchase purchase : purchases) {
            if (purchase.volatile__2().equals(params.getPurchaseToken())) {
                purchase.acknowledged = true;
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onAcknowledgePurchaseResponse(new aUX(0));
            }
        });
    }

    public static class Builder {
        private PurchaseUpdateCallback listener;

        /** enablePendingPurchases. */
        public Builder volatile__2() {
            return this;
        }

        /** setListener. */
        public Builder abstract__2(PurchaseUpdateCallback listener) {
            this.listener = listener;
            return this;
        }

        /** build. */
        public lpt3 finally__2() {
            current = new lpt3(listener);
            return current;
        }
    }
}
