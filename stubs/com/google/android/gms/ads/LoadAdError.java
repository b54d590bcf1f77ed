// Stand-in for Google Mobile Ads' LoadAdError. The stand-in loaders only ever report no fill.
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {
}
