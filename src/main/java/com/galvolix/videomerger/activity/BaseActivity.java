/*
 * Base screen that installs the layout's toolbar as the action bar on each setContentView call and
 * routes options-menu creation through the buildOptionsMenu hook.
 */
package com.galvolix.videomerger.activity;

import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.galvolix.videomerger.R;

import base.PurchaseRequest;

public class BaseActivity extends PurchaseRequest {
    Toolbar toolbar;
    private Menu menu;

    private void setupToolbar() {
        toolbar.setTitle(getString(R.string.app_name));
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
    }

    public boolean buildOptionsMenu(Menu menu) {
        return  false;
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        boolean retVal = buildOptionsMenu(menu);
        this.menu = menu;
        return retVal;
    }

    @Override
    public void setContentView(int resId) {
        super.setContentView(resId);
        // The layout passed in must contain R.id.toolbar, or toolbar is null and setupToolbar
        // throws.
        toolbar = findViewById(R.id.toolbar);
        setupToolbar();
    }
}
