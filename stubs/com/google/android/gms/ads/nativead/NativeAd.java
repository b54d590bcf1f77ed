// Stand-in for Google Mobile Ads' NativeAd. The stand-in loaders never fill, so none is created.
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {
}
