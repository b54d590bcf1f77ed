// Stand-in for the Play Billing library's SkuDetailsResponseListener, as the billing code names it.
package store;

import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.aUX;

import java.util.List;

public interface SkuDetailsCallback {
    void onSkuDetailsResponse(aUX billingResult, List<SkuDetails> skuDetailsList);
}
