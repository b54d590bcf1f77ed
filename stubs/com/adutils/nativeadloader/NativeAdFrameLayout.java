// Stand-in for the maker's unpublished native-ad container (com.adutils.nativeadloader), with the
// obfuscated member names the app calls. Loads never fill: the failure (no fill) reaches the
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

    /** Loads a native ad for the ad unit into this container (loadAd). */
    public void class__2(String adUnitId, final COm9 listener) {
        super__2();
        pendingLoad = new Runnable() {
            @Override
            public void run() {
                pendingLoad = null;
                listener.finally__2(AdRequest.ERROR_CODE_NO_FILL);
            }
        };
        post(pendingLoad);
    }

    /** Drops the ad and any load in progress (destroy). */
    public void super__2() {
        if (pendingLoad != null) {
            removeCallbacks(pendingLoad);
            pendingLoad = null;
        }
    }

    /** The load listener: volatile__2 = loaded, finally__2 = failed with an error code. */
    public interface COm9 {
        void volatile__2(NativeAd nativeAd);

        void finally__2(int errorCode);
    }
}
