// Stand-in for the Play Billing library's BillingClientStateListener, as the billing code names it.
package store;

import com.android.billingclient.api.aUX;

public interface BillingSetupCallback {
    void onBillingSetupFinished(aUX billingResult);

    void onBillingServiceDisconnected();
}
