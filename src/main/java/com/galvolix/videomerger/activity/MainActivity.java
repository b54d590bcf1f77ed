/*
 * Home screen with a native ad area or a fallback background, a remove-ads button tied to in-app
 * billing, an exit confirmation on Back, and a button that opens MergeActivity. onCreate binds
 * views, subscribes to billing events and sets the initial ad and button state. AdFreeChangedEvent
 * refreshes both later, and onDestroy releases the ad and unsubscribes.
 */
package com.galvolix.videomerger.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.adutils.nativeadloader.NativeAdFrameLayout;
import com.galvolix.inappbillingadfree.RemoveAdView;
import com.galvolix.videomerger.R;
import com.google.android.gms.ads.nativead.NativeAd;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.billing.InAppBillingManager;
import app.billing.PurchaseRequestEvent;
import helpers.AdConfig;
import util.MediaPaths;
import common.BaseClickListener;
import utils.DimensionUtils;
import utils.FileUtils;
import events.AdFreeChangedEvent;
import events.BillingSetupFailedEvent;
import events.BillingUnavailableEvent;
import events.PurchaseEvent;
import logging.AppLog;

public class MainActivity extends BaseActivity {
    @BindView(R.id.native_content)
    NativeAdFrameLayout nativeAd;
    @BindView(R.id.remove_ad)
    RemoveAdView removeAdView;

    /**
     * Picks one of two states. When hasAdFreeState() is true and a network is available, it hides
     * the background frame, reserves 250 dp and loads the native ad. Otherwise it destroys any ad,
     * clears its views and shows the background at a 230 dp minimum height. Both branches run
     * again on every AdFreeChangedEvent, so they must be safe to repeat.
     */
    private void updateNativeAd() {
        if (InAppBillingManager.getDefaultInstance(this).hasAdFreeState() &&
                FileUtils.isNetworkAvailable(this)) {
            findViewById(R.id.background_bottom_frame).setVisibility(View.INVISIBLE);
            nativeAd.setMinimumHeight(DimensionUtils.dpToPx(this, 250));
            nativeAd.setVisibility(View.VISIBLE);

            // Load results are ignored, so the frame stays visible whether or not an ad arrives.
            nativeAd.loadAd(AdConfig.getAdUnitId(),
                    new NativeAdFrameLayout.AdLoadListener() {
                        @Override
                        public void onAdLoaded(NativeAd nativeAd) {
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                        }
                    });

        } else {
            nativeAd.destroy();
            nativeAd.removeAllViews();
            nativeAd.setVisibility(View.INVISIBLE);
            findViewById(R.id.background_bottom_frame).setVisibility(View.VISIBLE);
            nativeAd.setMinimumHeight(DimensionUtils.dpToPx(this, 230));
        }
    }

    /**
     * Success logs the purchase state and re-evaluates the remove-ads button; errors are only
     * logged.
     */
    private void startPurchaseFlow() {
        InAppBillingManager.getDefaultInstance(this).requestPurchase(this, new PurchaseRequestEvent.PurchaseListener() {
            @Override
            public void onSuccess(int purchaseState) {
                AppLog.log("MainActivity", "Purchase Finished: " + purchaseState);
                updateRemoveAdView();
            }

            @Override
            public void onError(Exception exception) {
                AppLog.log("MainActivity", "Purchase Error: " + exception.getMessage());
            }
        });
    }

    /**
     * Cancelable dialog: the positive button finishes this activity, and the negative button only
     * closes the dialog.
     */
    private void showExitDialog() {
        Dialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.exit_msg)
                .setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.this.finish();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setCancelable(true)
                .create();
        // Not shown while finishing, since a dialog needs a live activity window.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Back opens the exit dialog instead of closing the screen.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this,
                    R.color.mainScreenColorPrimary));
        }
        setContentView(R.layout.activity_main);
        // Must follow setContentView so the bound views exist before the updates below use them.
        ButterKnife.bind(this);
        // Subscribed before the first update so later billing events reach this screen; onDestroy
        // unsubscribes.
        InAppBillingManager.registerSubscriber(this);
        updateRemoveAdView();
        updateNativeAd();
        removeAdView.setOnClickListener(new BaseClickListener() {
            @Override
            public void onViewClick(View v) {
                startPurchaseFlow();
            }
        });

        findViewById(R.id.select_file).setOnClickListener(new BaseClickListener() {
            @Override
            public void onViewClick(View v) {
                startActivity(new Intent(MainActivity.this, MergeActivity.class));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the native ad and stops event delivery to the destroyed activity.
        nativeAd.destroy();
        InAppBillingManager.unregisterSubscriber(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BillingSetupFailedEvent event) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BillingUnavailableEvent event) {
        AppLog.log("MainActivity", "onEvent: InAppBillingServiceDisConnected");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PurchaseEvent event) {
        AppLog.log("MainActivity", "onEvent: InAppBillingPurchaseUpdate: " + event.getPurchase());
    }

    /**
     * The ad-free status changed, so both the ad area and the remove-ads button are recomputed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AdFreeChangedEvent event) {
        updateNativeAd();
        updateRemoveAdView();
    }

    /**
     * The remove-ads view is visible only while canPurchase allows a purchase.
     */
    private void updateRemoveAdView() {
        if (InAppBillingManager.getDefaultInstance(this).canPurchase(this)) {
            removeAdView.show();
        } else {
            removeAdView.hide();
        }
    }

    /**
     * Inflates the privacy policy menu; returning true makes BaseActivity's onCreateOptionsMenu
     * show it.
     */
    @Override
    public boolean buildOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.privacy_policy_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The policy item opens its page through MediaPaths.openUrl; other items get the default
        // handling.
        if (item.getItemId() == R.id.policy) {
            MediaPaths.openUrl(this, "http://www.vendor.example/privacy-policy");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
