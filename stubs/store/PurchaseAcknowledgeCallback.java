// Stand-in for the Play Billing library's AcknowledgePurchaseResponseListener, as the billing code names it.
package store;

import com.android.billingclient.api.aUX;

public interface PurchaseAcknowledgeCallback {
    void onAcknowledgePurchaseResponse(aUX billingResult);
}
