// Stand-in for Google Mobile Ads' banner AdView: an empty view whose loads never fill; the failure
// (no fill) reaches the listener asynchronously on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener adListener;
    private final Runnable noFill = new Runnable() {
        @Override
        public void run() {
            if (adListener != null) {
                adListener.onAdFailedToLoad(new LoadAdError());
            }
        }
    };

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        post(noFill);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        removeCallbacks(noFill);
    }
}
