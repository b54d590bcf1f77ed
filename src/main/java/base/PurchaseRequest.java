package base;

import androidx.appcompat.app.AppCompatActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.billing.PurchaseRequestEvent;
import events.PurchaseEvent;

/**
 * The activity base that can ask billing for a purchase. While the activity is registered through
 * InAppBillingManager.registerSubscriber it launches the flow it requested and hands billing's next
 * purchase answer to the request's listener.
 */
public class PurchaseRequest extends AppCompatActivity {
    private PurchaseRequestEvent.PurchaseListener purchaseListener;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPurchaseRequest(PurchaseRequestEvent event) {
        PurchaseRequestEvent.PurchaseListener listener = event.launchFrom(this);
        if (listener != null) {
            purchaseListener = listener;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPurchaseAnswer(PurchaseEvent event) {
        PurchaseRequestEvent.PurchaseListener listener = purchaseListener;
        if (listener == null) {
            return;
        }
        purchaseListener = null;
        int responseCode = event.getPurchase();
        if (responseCode == 0 || responseCode == 7) {
            listener.onSuccess(responseCode);
        } else {
            listener.onError(new Exception("Purchase failed: " + responseCode));
        }
    }
}
