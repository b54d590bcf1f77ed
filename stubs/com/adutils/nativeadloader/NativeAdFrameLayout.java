// Stand-in for the maker's unpublished native-ad container (com.adutils.nativeadloader), with the
// members the app calls. Loads never fill: the failure (no fill) reaches the
// listener asynchronously on the main looper.
package com.adutils.nativeadloader;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;

public class NativeAdFrameLayout extends FrameLayout {
    private Runnable pendingLoad;

    public NativeAdFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Loads a native ad for the ad unit into this container. */
    public void loadAd(String adUnitId, final AdLoadListener listener) {
        destroy();
        pendingLoad = new Runnable() {
            @Override
            public void run() {
                pendingLoad = null;
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        };
        post(pendingLoad);
    }

    /** Drops the ad and any load in progress. */
    public void destroy() {
        if (pendingLoad != null) {
            removeCallbacks(pendingLoad);
            pendingLoad = null;
        }
    }

    /** The load listener: loaded, or failed with an error code. */
    public interface AdLoadListener {
        void onAdLoaded(NativeAd nativeAd);

        void onAdFailedToLoad(int errorCode);
    }
}
