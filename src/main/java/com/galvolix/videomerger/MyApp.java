/*
 * Runs once when the application process starts: starts the in-app billing manager under the name
 * "video_merger", then initializes the ad configuration.
 */
package com.galvolix.videomerger;

import android.app.Application;

import app.billing.InAppBillingManager;
import helpers.AdConfig;

public class MyApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        InAppBillingManager.start(this, "video_merger");
        AdConfig.init(this);
    }
}
