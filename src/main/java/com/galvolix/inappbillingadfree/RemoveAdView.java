package com.galvolix.inappbillingadfree;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.galvolix.videomerger.R;

/**
 * The remove-ads button. Its owner shows it while the ad-free purchase can be bought and hides it
 * otherwise.
 */
public class RemoveAdView extends AppCompatButton {
    public RemoveAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText(R.string.remove_ads);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
