/*
 * Sets MainActivity's native ad frame and remove-ads view by id when ButterKnife.bind runs; each
 * lookup throws if the view is missing or has another type.
 */
package com.galvolix.videomerger.activity;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.adutils.nativeadloader.NativeAdFrameLayout;
import com.galvolix.inappbillingadfree.RemoveAdView;
import com.galvolix.videomerger.R;

public class MainActivity_ViewBinding implements Unbinder {

    public MainActivity_ViewBinding(MainActivity target, View source) {
        target.nativeAd = Utils.findRequiredViewAsType(source, R.id.native_content, "field 'nativeAd'", NativeAdFrameLayout.class);
        target.removeAdView = Utils.findRequiredViewAsType(source, R.id.remove_ad, "field 'removeAdView'", RemoveAdView.class);

    }

    /**
     * Releases nothing, so the fields keep their views.
     */
    @Override
    public void unbind() {

    }
}
