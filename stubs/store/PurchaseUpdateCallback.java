// Stand-in for the Play Billing library's PurchasesUpdatedListener, as the billing code names it.
package store;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.aUX;

import java.util.List;

public interface PurchaseUpdateCallback {
    void onPurchasesUpdated(aUX billingResult, List<Purchase> purchases);
}
