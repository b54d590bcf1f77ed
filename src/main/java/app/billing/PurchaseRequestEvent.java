package app.billing;

import base.PurchaseRequest;

/**
 * Asks the activity that made the request to launch billing's purchase flow. Posted by
 * InAppBillingManager.requestPurchase and received by base.PurchaseRequest.
 */
public class PurchaseRequestEvent {
    private final PurchaseRequest request;
    private final PurchaseListener listener;

    public PurchaseRequestEvent(PurchaseRequest request, PurchaseListener listener) {
        this.request = request;
        this.listener = listener;
    }

    /**
     * Launches the purchase flow when host is the requesting activity, and returns the listener that
     * hears billing's answer; returns null for any other activity.
     */
    public PurchaseListener launchFrom(PurchaseRequest host) {
        if (host != request) {
            return null;
        }
        InAppBillingManager.getDefaultInstance(host).launchPurchaseFlow(host);
        return listener;
    }

    /**
     * Hears billing's answer to the purchase: onSuccess with the response code when the purchase went
     * through (0, or 7 for an item already owned), onError otherwise.
     */
    public interface PurchaseListener {
        void onSuccess(int responseCode);

        void onError(Exception exception);
    }
}
