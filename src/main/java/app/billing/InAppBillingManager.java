/*
 * Keeps a stored ad-free flag in default SharedPreferences in step with purchases of one in-app
 * product, whose id is also stored there. A lazily created singleton builds the billing client,
 * and connect starts setup. The setup, purchase-update and acknowledge callbacks read the result
 * code, acknowledge a matching purchase when super__2() is false, and write the flag through
 * setAdFree. Outcomes go out as EventBus events, and a preference listener posts
 * AdFreeChangedEvent when the flag becomes true.
 */
package app.billing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.android.billingclient.api.COm9;
import com.android.billingclient.api.LPT9;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.aUX;
import com.android.billingclient.api.lpt3;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import dispatch.EventPoster;
import events.AdFreeChangedEvent;
import events.BillingSetupFailedEvent;
import events.BillingUnavailableEvent;
import events.PurchaseEvent;
import base.PurchaseRequest;
import logging.AppLog;
import store.AcknowledgePurchaseParams;
import store.BillingSetupCallback;
import store.PurchaseAcknowledgeCallback;
import store.PurchaseUpdateCallback;
import store.SkuDetailsCallback;

public class InAppBillingManager {
    /**
     * Created on the first getInstance call; later calls return it and ignore their productId
     * argument.
     */
    private static InAppBillingManager instance;
    private final SharedPreferences preferences;
    /**
     * Stays null when the constructor finds no product id, so connect, queryPurchases,
     * launchPurchaseFlow, canPurchase and isBillingReady return early or false.
     */
    private lpt3 billingClient;
    /**
     * Set before a connection attempt and cleared by both setup callbacks, so connect and
     * isBillingReady do not start a second attempt while one is pending.
     */
    private boolean connecting = false;

    private SharedPreferences.OnSharedPreferenceChangeListener adFreeListener;

    /**
     * Only the first purchase whose return__2() equals the stored product id is handled; any other
     * purchase is ignored.
     */
    private final PurchaseUpdateCallback purchaseUpdateListener = new PurchaseUpdateCallback() {
        @Override
        public void onPurchasesUpdated(aUX billingResult
                , List<Purchase> purchases) {
            // A null list ends handling with no event and no change to the flag.
            if (purchases == null) {
                return;
            }
            final int responseCode = billingResult.finally__2();
            AppLog.log("InAppBillingManager", "onPurchasesUpdated: " + responseCode);
            Purchase selectedPurchase = null;
            String productId = getProductId(preferences);
            for (Purchase purchase : purchases) {
                if (!TextUtils.isEmpty(productId) && TextUtils.equals(productId, purchase.return__2())) {
                    selectedPurchase = purchase;
                    break;
                }
            }
            if (selectedPurchase == null) {
                return;
            }
            // Codes 0 and 7 set the flag true and code 1 clears it. Any other code leaves the flag
            // alone but still posts a PurchaseEvent with that code.
            if (responseCode == 0 || responseCode == 7) {
                if (!selectedPurchase.super__2()) {
                    // Returns before posting so that the PurchaseEvent comes from the acknowledge
                    // callback once that call completes.
                    InAppBillingManager.this.acknowledgePurchase(selectedPurchase.volatile__2());
                    return;
                }
                setAdFree(true);
            } else if (responseCode == 1) {
                setAdFree(false);
            }
            EventBus.getDefault().post(new PurchaseEvent(responseCode));
        }
    };

    /**
     * Codes 0 and 7 set the flag true, and every other code sets it false; the code is posted as a
     * PurchaseEvent in both cases.
     */
    private final PurchaseAcknowledgeCallback purchaseAcknowledgeListener = new PurchaseAcknowledgeCallback() {
        @Override
        public void onAcknowledgePurchaseResponse(aUX billingResult) {
            final int responseCode = billingResult.finally__2();
            AppLog.log("InAppBillingManager", "onAcknowledgePurchaseResponse: " + responseCode);
            if (responseCode == 0 || responseCode == 7) {
                setAdFree(true);
            } else {
                setAdFree(false);
            }
            EventBus.getDefault().post(new PurchaseEvent(responseCode));
        }
    };

    private final BillingSetupCallback billingSetupListener
            = new BillingSetupCallback() {
        @Override
        public void onBillingSetupFinished(aUX result) {
            final int responseCode = result.finally__2();
            AppLog.log("InAppBillingManager", "onBillingSetupFinished: " + responseCode);
            connecting = false;
            // Code -1 posts BillingUnavailableEvent without querying. Any other code, 0 included,
            // posts BillingSetupFailedEvent carrying that code and then re-reads owned purchases.
            if (responseCode == -1) {
                EventBus.getDefault().post(new BillingUnavailableEvent());
            } else {
                EventBus.getDefault().post(new BillingSetupFailedEvent(responseCode));
                queryPurchases();
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            // Clearing the flag lets the next connect or isBillingReady(true) call start a new
            // attempt.
            connecting = false;
            EventBus.getDefault().post(new BillingUnavailableEvent());
        }
    };

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Rewrites the flag from owned purchases: with stored id p and a returned list holding only q,
     * adFree stays false and false is stored.
     */
    private void queryPurchases() {
        AppLog.log("InAppBillingManager", "queryPurchases");
        final String productId = getProductId(preferences);
        if (TextUtils.isEmpty(productId) || billingClient == null || !billingClient.volatile__2()) {
            return;
        }
        boolean adFree = false;
        // A null result leaves the flag untouched, while an empty list stores false.
        List<Purchase> purchases = billingClient.super__2("inapp").finally__2();
        if (purchases == null) {
            return;
        }
        AppLog.log("InAppBillingManager", "queryPurchases: purchaseIsEmpty= " + purchases.isEmpty());
        if (!purchases.isEmpty()) {
            for (Purchase purchase : purchases) {
                AppLog.log("InAppBillingManager", "queryPurchases: purchase= " + purchase.return__2());
                if (!TextUtils.isEmpty(productId) && productId.equals(purchase.return__2())) {
                    if (!purchase.super__2()) {
                        // Returns without writing the flag; the acknowledge callback writes it
                        // after the acknowledgement finishes.
                        acknowledgePurchase(purchase.volatile__2());
                        return;
                    }
                    adFree = true;
                    break;
                }
            }
        }
        AppLog.log("InAppBillingManager", "queryPurchases: adFree= " + adFree);
        setAdFree(adFree);
    }

    private static String getProductId(SharedPreferences preferences) {
        return preferences.getString("inapp_product_id", null);
    }

    /**
     * Uses the application context for the preferences and the client, so the long-lived singleton
     * keeps no passed Activity. An empty productId falls back to the stored id. If that is empty
     * too, construction stops before the listener and the client exist.
     */
    @SuppressLint("ApplySharedPref")
    private InAppBillingManager(Context context, String productId) {
        final Context application = context.getApplicationContext();
        preferences = getPreferences(application);
        if (TextUtils.isEmpty(productId)) {
            productId = preferences.getString("inapp_product_id", null);
            if (TextUtils.isEmpty(productId)) {
                return;
            }
        }
        preferences.edit()
                .putString("inapp_product_id", productId)
                .commit();

        // SharedPreferences holds its listeners weakly, so this one is kept in a field.
        adFreeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                // Only a change to true posts an event; setting the flag to false posts nothing.
                if ("inapp_is_ad_free".equals(key) && preferences.getBoolean(key, false)) {
                    EventBus.getDefault().post(new AdFreeChangedEvent(true));
                }
            }
        };
        preferences.registerOnSharedPreferenceChangeListener(adFreeListener);

        billingClient = lpt3
                .return__2(application)
                .volatile__2()
                .abstract__2(purchaseUpdateListener)
                .finally__2();
    }

    /**
     * The first caller's productId decides the stored id: getInstance(ctx, "a") followed by
     * getInstance(ctx, "b") keeps "a".
     */
    public static InAppBillingManager getInstance(Context context, String productId) {
        if (instance == null) {
            instance = new InAppBillingManager(context, productId);
        }
        return instance;
    }

    /**
     * The isRegistered check makes repeated calls no-ops, since EventBus rejects registering the
     * same subscriber twice.
     */
    public static void registerSubscriber(Object obj) {
        if (!EventBus.getDefault().isRegistered(obj)) {
            EventBus.getDefault().register(obj);
        }
    }

    public static void unregisterSubscriber(Object obj) {
        if (EventBus.getDefault().isRegistered(obj)) {
            EventBus.getDefault().unregister(obj);
        }
    }

    /**
     * Returns false when there is no active network; a network that is still connecting counts as
     * available.
     */
    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    /**
     * Passing null returns the existing instance, or builds one from the stored product id.
     */
    public static InAppBillingManager getDefaultInstance(Context context) {
        return getInstance(context, null);
    }

    /**
     * commit writes synchronously, so getAdFreeStatus reads the new value as soon as this returns.
     */
    @SuppressLint("ApplySharedPref")
    private void setAdFree(boolean isFree) {
        preferences.edit()
                .putBoolean("inapp_is_ad_free", isFree)
                .commit();
    }

    /**
     * Builds the singleton if needed and begins connecting; the setup callback then decides
     * whether to query purchases.
     */
    public static void start(Context context, String productId) {
        getInstance(context, productId).connect();
    }

    /**
     * Uses the client without a null check; it is reached from queryPurchases after its null check
     * and from the purchase-update callback that the client was built with.
     */
    private void acknowledgePurchase(String purchaseToken) {
        AcknowledgePurchaseParams params =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
        billingClient.finally__2(params, purchaseAcknowledgeListener);
    }

    /**
     * Starts setup only when volatile__2() on the client returns false and no attempt is flagged;
     * otherwise it does nothing.
     */
    public void connect() {
        if (billingClient != null && !connecting) {
            if (!billingClient.volatile__2()) {
                connecting = true;
                billingClient.default__2(billingSetupListener);
            }
        }
    }

    /**
     * Only posts a PurchaseRequestEvent through EventPoster; no billing call happens here.
     */
    public void requestPurchase(final PurchaseRequest request, PurchaseRequestEvent.PurchaseListener listener) {
        EventPoster.post(new PurchaseRequestEvent(request, listener));
    }

    /**
     * Asks the client for details of the stored product id and launches the flow on host for the
     * matching entry. If nothing matches, a null list included, PurchaseEvent(4) is posted
     * instead.
     */
    void launchPurchaseFlow(final Activity host) {
        if (billingClient == null) {
            return;
        }
        List<String> skuList = new ArrayList<>();
        skuList.add(getProductId(preferences));
        LPT9 params = LPT9.abstract__2()
                .volatile__2(skuList)
                .abstract__2("inapp")
                .finally__2();

        billingClient.class__2(params
                , new SkuDetailsCallback() {
                    @Override
                    public void onSkuDetailsResponse(aUX billingResult, List<SkuDetails> skuDetailsList) {
                        if (skuDetailsList == null) {
                            skuDetailsList = new ArrayList<>();
                        }
                        final String productId = getProductId(preferences);
                        SkuDetails selectedSkuDetails = null;
                        for (SkuDetails details : skuDetailsList) {
                            if (TextUtils.equals(productId, details.volatile__2())) {
                                selectedSkuDetails = details;
                                break;
                            }
                        }

                        if (selectedSkuDetails != null) {
                            final COm9 flowParams = COm9.super__2()
                                    .volatile__2(selectedSkuDetails)
                                    .finally__2();
                            billingClient.abstract__2(host, flowParams);
                        } else {
                            EventBus.getDefault().post(new PurchaseEvent(4));
                        }
                    }
                });
    }

    /**
     * True whenever the flag is not stored as true, that is for statuses -1 and 1.
     */
    public boolean hasAdFreeState() {
        return getAdFreeStatus() != 0;
    }

    /**
     * Needs a client, an active network and a stored false flag, so a never-stored flag (-1) also
     * returns false.
     */
    public boolean canPurchase(Context appContext) {
        return billingClient != null
                && isNetworkAvailable(appContext)
                && getAdFreeStatus() == 1;
    }

    /**
     * With volatile__2() false, no attempt pending and connectLater true, it calls connect and
     * returns false; with connectLater false it returns false without connecting.
     */
    public boolean isBillingReady(boolean connectLater) {
        if (billingClient == null) {
            return false;
        }
        boolean ready = billingClient.volatile__2();
        if (!ready && !connecting && connectLater) {
            connect();
            return false;
        }
        return ready;
    }

    // -1 when the state was never stored, 0 when ad-free, 1 otherwise
    public int getAdFreeStatus() {
        if (preferences.contains("inapp_is_ad_free")) {
            return !preferences.getBoolean("inapp_is_ad_free", false)
                    ? 1 : 0;
        }

        return -1;
    }
}
