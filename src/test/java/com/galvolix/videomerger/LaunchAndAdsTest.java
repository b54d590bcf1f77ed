/*
 * Drives the app's launch path under Robolectric: splash, main screen and the remove-ads flow,
 * checked through views, started intents, shared preferences and debug log lines. Every screen
 * opened through start is tracked, so tearDown can pause, stop and destroy it and then clear
 * InAppBillingManager's static instance by reflection. Billing answers arrive as messages on the
 * main looper, so each test places its idle calls to decide whether billing has answered before a
 * screen opens. The ad-free flag lives in the "inapp_is_ad_free" preference, which tests either
 * write directly or let a recorded purchase set.
 */
package com.galvolix.videomerger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.lpt3;
import com.galvolix.videomerger.activity.MainActivity;
import com.galvolix.videomerger.activity.MergeActivity;
import com.galvolix.videomerger.activity.SplashActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.billing.InAppBillingManager;
import helpers.AdConfig;

/**
 * Launch, splash, main screen and removing ads, through the app's own wiring and the billing and ad
 * stand-ins. MyApp has already started billing when each test begins; its answer waits on the main
 * looper until the test lets the looper run.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchAndAdsTest {
    /**
     * JUnit builds a new test instance per test, so these fields always point at the current
     * test's application and its default preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    /** Robolectric makes a new application per test, but the billing singleton is static. */
    @BeforeClass
    public static void resetBilling() throws Exception {
        // Clears the static field so no manager created for an earlier test's application is left
        // behind.
        Field instance = InAppBillingManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> controller : controllers) {
            // Screens were left resumed by setup(), so each is walked down through pause and stop
            // before destroy.
            controller.pause().stop().destroy();
        }
        // The @BeforeClass call only covers the first test; repeating it here gives every later
        // test an empty singleton too.
        resetBilling();
    }

    /**
     * As the first test relies on, setup() also lets pending main-looper work run, so billing's
     * queued answer can arrive while the screen starts.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        controllers.add(controller);
        return controller.setup().get();
    }

    /**
     * Runs every main-looper task that is due now without moving the clock, so delayed tasks such
     * as the splash timer stay queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets billing answer first, then stores the given ad-free state and opens the main screen. */
    private MainActivity startMain(boolean adFree) {
        idle();
        // Written after the idle so the value the test picks is the one in place when MainActivity
        // reads it; commit writes synchronously.
        prefs.edit().putBoolean("inapp_is_ad_free", adFree).commit();
        return start(MainActivity.class, null);
    }

    /**
     * Matches only DEBUG entries whose whole message equals msg, so the "0" and "1" response lines
     * never match each other.
     */
    private static boolean logged(String tag, String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.type == Log.DEBUG && msg.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }

    private static void assertAdsShown(MainActivity main, boolean shown) {
        // Ad area and bottom frame are checked as opposites, and the hidden one must be INVISIBLE,
        // not GONE.
        assertEquals(shown ? View.VISIBLE : View.INVISIBLE, main.findViewById(R.id.native_content).getVisibility());
        assertEquals(shown ? View.INVISIBLE : View.VISIBLE,
                main.findViewById(R.id.background_bottom_frame).getVisibility());
    }

    private static boolean removeAdShown(MainActivity main) {
        return main.findViewById(R.id.remove_ad).getVisibility() == View.VISIBLE;
    }

    @Test
    public void firstRunShowsSplashUntilBillingAnswersThenOpensMain() {
        assertEquals("video_merger", prefs.getString("inapp_product_id", null));
        assertNotNull(AdConfig.getAdUnitId());

        SplashActivity splash = start(SplashActivity.class, null);

        // setup() let billing answer: no purchase is held, so the app is stored as not ad-free.
        assertTrue(logged("InAppBillingManager", "onBillingSetupFinished: 0"));
        assertNotNull(splash.findViewById(R.id.toolbar));
        assertTrue(splash.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // With no purchase held the manager reports status 1; the held-purchase test expects 0
        // once the purchase is acknowledged.
        assertEquals(1, InAppBillingManager.getDefaultInstance(app).getAdFreeStatus());
    }

    @Test
    public void splashMovesOnAfterFiveSecondsWhenBillingNeverAnswers() {
        // Drop billing's pending setup answer, as if the connection never reported.
        shadowOf(Looper.getMainLooper().getQueue()).reset();
        SplashActivity splash = start(SplashActivity.class, null);
        // 4900 ms leaves nothing started; the next 100 ms reaches 5000 ms, where the delayed task
        // starts MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(4900, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void laterRunGoesStraightToMain() {
        prefs.edit().putBoolean("inapp_is_ad_free", false).commit();
        // Only create() is run and the controller is not tracked; once a flag is stored, the
        // splash skips its layout (no toolbar) and starts MainActivity from onCreate.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();

        assertNull(splash.findViewById(R.id.toolbar));
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void mainScreenFollowsStoredStateAndNetwork() {
        MainActivity notPaid = startMain(false);
        // Lets work MainActivity posted during setup run before the ad views are checked.
        idle();
        assertAdsShown(notPaid, true);
        assertTrue(removeAdShown(notPaid));
        assertEquals("Remove ads", ((android.widget.TextView) notPaid.findViewById(R.id.remove_ad)).getText().toString());

        MainActivity adFree = startMain(true);
        assertAdsShown(adFree, false);
        assertFalse(removeAdShown(adFree));

        prefs.edit().putBoolean("inapp_is_ad_free", false).commit();
        // With no active network the ads and the remove-ads button are both hidden, even though
        // the stored flag says not ad-free.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity offline = start(MainActivity.class, null);
        assertAdsShown(offline, false);
        assertFalse(removeAdShown(offline));
    }

    @Test
    public void selectFileOpensMergeScreenAndPolicyOpensBrowser() {
        MainActivity main = startMain(false);

        main.findViewById(R.id.select_file).performClick();
        assertEquals(MergeActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // clickMenuItem returns true only if the activity handled the item.
        assertTrue(shadowOf(main).clickMenuItem(R.id.policy));
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.vendor.example/privacy-policy", view.getDataString());
    }

    @Test
    public void backAsksToExitAndCancelStays() {
        MainActivity main = startMain(false);

        // Back does not finish directly; it shows a confirmation dialog.
        main.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The negative button only dismisses; idle lets the dismissal be processed before the
        // checks.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void removeAdsAnswersUnpaidUntilAPurchaseIsRecorded() {
        MainActivity main = startMain(false);

        main.findViewById(R.id.remove_ad).performClick();
        idle();
        // The stand-in's flow ends cancelled: nothing changes and the listener waits.
        assertTrue(logged("InAppBillingManager", "onPurchasesUpdated: 1"));
        assertEquals(1, InAppBillingManager.getDefaultInstance(app).getAdFreeStatus());
        assertAdsShown(main, true);
        assertTrue(removeAdShown(main));
        // No "Purchase Finished: 0" line yet shows MainActivity's listener has not been called.
        assertFalse(logged("MainActivity", "Purchase Finished: 0"));

        // The ad-free change must still reach the screen after a collection.
        System.gc();
        lpt3.recordPurchase("video_merger");
        // Idling delivers the recorded purchase: it is acknowledged, stored as ad-free, reported
        // to MainActivity, and the ads disappear.
        idle();
        assertTrue(logged("InAppBillingManager", "onAcknowledgePurchaseResponse: 0"));
        assertTrue(prefs.getBoolean("inapp_is_ad_free", false));
        assertTrue(logged("MainActivity", "Purchase Finished: 0"));
        assertAdsShown(main, false);
        assertFalse(removeAdShown(main));
    }

    @Test
    public void purchaseHeldAtStartIsAcknowledgedAndMakesTheAppAdFree() {
        // Recorded before the splash opens, so the purchase is already held when billing answers
        // during startup.
        lpt3.recordPurchase("video_merger");
        SplashActivity splash = start(SplashActivity.class, null);
        idle();

        assertTrue(logged("InAppBillingManager", "onAcknowledgePurchaseResponse: 0"));
        assertEquals(0, InAppBillingManager.getDefaultInstance(app).getAdFreeStatus());
        // Reuses the intent the splash sent, so MainActivity gets the same extras as in a real
        // launch.
        MainActivity main = start(MainActivity.class, shadowOf(splash).getNextStartedActivity());
        assertAdsShown(main, false);
        assertFalse(removeAdShown(main));
    }
}
