/*
 * Starts ad loads with Google Mobile Ads, each with a fresh default AdRequest.
 */
package utils;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public final class AdHelper {
    private AdHelper() {
    }

    public static void loadBanner(AdView adView, AdListener listener) {
        // The listener is set before loadAd so that it hears the outcome of that load.
        adView.setAdListener(listener);
        adView.loadAd(new AdRequest.Builder().build());
    }

    public static void loadInterstitial(Context context, String adUnitId, InterstitialAdLoadCallback callback) {
        // The loaded ad or the error arrives through the callback, not as a return value.
        InterstitialAd.load(context, adUnitId, new AdRequest.Builder().build(), callback);
    }
}
