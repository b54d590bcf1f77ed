/*
 * Launch screen that waits for billing status before it opens MainActivity. If getAdFreeStatus is
 * already known (not -1), it moves on at once. Otherwise it shows the splash layout, subscribes to
 * billing events and connects. It leaves on the first setup failure, unavailability or ad-free
 * change, or after a 5-second timeout, whichever comes first.
 */
package com.galvolix.videomerger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.galvolix.videomerger.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.billing.InAppBillingManager;
import events.AdFreeChangedEvent;
import events.BillingSetupFailedEvent;
import events.BillingUnavailableEvent;
import events.PurchaseEvent;

public class SplashActivity extends BaseActivity {
    private final Handler splashHandler = new Handler(Looper.getMainLooper());
    private final Runnable navigateRunnable = new Runnable() {
        @Override
        public void run() {
            navigateToMain();
        }
    };

    /**
     * The isFinishing and isDestroyed guard makes sure the timeout and a billing event arriving
     * close together start MainActivity only once. It also unsubscribes and cancels the pending
     * timeout before leaving.
     */
    private void navigateToMain() {
        if (!isFinishing() && !isDestroyed()) {
            InAppBillingManager.unregisterSubscriber(this);
            splashHandler.removeCallbacks(navigateRunnable);
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InAppBillingManager billingManager =
                InAppBillingManager.getInstance(this, "video_merger");
        if (billingManager.getAdFreeStatus() != -1) {
            navigateToMain();
        } else {
            setContentView(R.layout.activity_splash);
            // Subscribed before connect() so events raised while connecting are not missed; the
            // 5000 ms timer covers a connection that never answers.
            InAppBillingManager.registerSubscriber(this);
            splashHandler.postDelayed(navigateRunnable, 5000L);
            billingManager.connect();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the timer and unsubscribes, which covers exits that bypass navigateToMain.
        splashHandler.removeCallbacks(navigateRunnable);
        InAppBillingManager.unregisterSubscriber(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BillingSetupFailedEvent event) {
        splashHandler.removeCallbacks(navigateRunnable);
        navigateToMain();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BillingUnavailableEvent event) {
        splashHandler.removeCallbacks(navigateRunnable);
        navigateToMain();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PurchaseEvent event) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AdFreeChangedEvent event) {
        splashHandler.removeCallbacks(navigateRunnable);
        navigateToMain();
    }
}
