/*
 * Shows a list of media conversion tasks run by EvnoMexService and mirrors the service's callbacks
 * into a list adapter, a progress bar and a status line. Callers build a launch Intent with
 * createIntent or createIntentWithProcesses. onCreate binds the views, then handleIntent either
 * attaches serviceListener to a running service and/or starts the service with the intent's
 * extras, or leaves for the parent screen when there is nothing to show. Ad unit ids are copied
 * into the service's shared args, so a later visit while the service runs can recover them without
 * extras. When the service reports an end with no error and at least one successful task, an
 * interstitial may be shown before ConvertReportActivity replaces this screen.
 */
package com.galvolix.fmpegmediaconverter.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;

import com.galvolix.fmpegmediaconverter.service.EvnoMexService;
import com.galvolix.inappbillingadfree.RemoveAdView;
import com.galvolix.videoplayer.player.VideoPlayer;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import app.evnomex.ui.ConvertListAdapter;

import com.galvolix.videomerger.activity.BaseActivity;

import app.billing.PurchaseRequestEvent;
import app.billing.InAppBillingManager;

import command.CommandBuilder;

import events.AdFreeChangedEvent;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import logging.AppLog;

import files.FileExtensions;

import model.ConvertTask;
import model.VideoTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import res.DimenIds;
import res.LayoutIds;
import res.MenuIds;
import res.StringIds;
import res.ViewIds;

import utils.AdHelper;
import common.BaseClickListener;
import utils.DimensionUtils;
import utils.FileUtils;

import viewer.FileOpener;

public class EvnoMexActivity extends BaseActivity
{

    /**
     * Holds the same string as KEY_PROCESS_LIST, so the hasExtra checks in handleIntent find the
     * array that createIntentWithProcesses writes.
     */
    private static final String EXTRA_PROCESS_LIST = "ARG_MULTI_PROCESS_LIST";

    private static final String KEY_PROCESS_LIST = "ARG_MULTI_PROCESS_LIST";

    /**
     * The parent activity class is written as a Serializable extra and read back with
     * getSerializableExtra in returnToParent, after the service's shared args are checked.
     */
    private static final String KEY_PARENT_CLASS = "ARG_MULTI_PARENT_CLASS";

    private static final String KEY_NOTIF_ICON_ID = "ARG_MULTI_NOTIF_ICON_ID";

    private static final String KEY_BANNER_ID = "ARG_BANNER_ID";

    private static final String KEY_INTERSTITIAL_ID = "ARG_INTERSTITIAL_ID";

    /**
     * Collects tasks in the order addProcess is called; build copies them into an array, so later
     * adds only affect later builds.
     */
    public static class ProcessListBuilder
    {

        private List<ConvertTask> processes;

        public ProcessListBuilder()
        {
            super();
            processes = new ArrayList<ConvertTask>();
        }

        public static ProcessListBuilder create()
        {
            return new ProcessListBuilder();
        }

        public ProcessListBuilder addProcess(final CommandBuilder builder, final String outputFilePath,
                                             final int duration, final String title)
        {
            ConvertTask process;
            // On API 29 (Q) and above each entry is a VideoTask that also keeps the title; on
            // older versions ConvertTask.fromCommand is used and the title is dropped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                process = VideoTask.create(builder, outputFilePath, duration, title);
            }
            else
            {
                process = ConvertTask.fromCommand(builder, outputFilePath, duration);
            }
            processes.add(process);
            // Returning this lets callers chain several addProcess calls before build.
            return this;
        }

        public ConvertTask[] build()
        {
            return processes.toArray(new ConvertTask[processes.size()]);
        }
    }

    /**
     * A null builder is rejected here; an empty builder still passes and gives an empty array,
     * which createIntentWithProcesses accepts because it only rejects null.
     */
    public static Intent createIntent(final Context context, final Class<?> parentActivity, final int notificationIconId,
                                      final String adViewId, final String interstitialId, final ProcessListBuilder processBuilder)
    {
        if (processBuilder == null)
        {
            throw new IllegalArgumentException("EvnoMexActivity:processBuilder=null");
        }
        return createIntentWithProcesses(context, parentActivity, notificationIconId, adViewId, interstitialId,
            processBuilder.build());
    }

    /**
     * Only context and processes are checked; parentActivity and both ad ids may be null and are
     * stored as given. The intent always names this activity explicitly.
     */
    public static Intent createIntentWithProcesses(final Context context, final Class parentActivity,
                                                   final int notificationIconId, final String adViewId, final String interstitialId,
                                                   final ConvertTask... processes)
    {
        if (context == null)
        {
            throw new IllegalArgumentException("EvnoMexActivity:context=null");
        }
        if (processes == null)
        {
            throw new IllegalArgumentException("EvnoMexActivity:processes=null");
        }
        return new Intent(context, EvnoMexActivity.class)
                   .putExtra(KEY_PROCESS_LIST, processes)
                   .putExtra(KEY_PARENT_CLASS, parentActivity)
                   .putExtra(KEY_BANNER_ID, adViewId)
                   .putExtra(KEY_INTERSTITIAL_ID, interstitialId)
                   .putExtra(KEY_NOTIF_ICON_ID, notificationIconId);
    }

    /**
     * Routes the cancel, share and open buttons of each list row to the service or to this
     * activity's file helpers.
     */
    private ConvertListAdapter.ItemActionListener adapterListener;

    /**
     * Registered with the service in handleIntent and removed in onDestroy, so callbacks only
     * arrive while this instance may still touch its views.
     */
    private EvnoMexService.ConvertListener serviceListener;

    private ConvertListAdapter adapter;

    private ProgressBar loadingSpinner;

    private AppCompatTextView statusText;

    private AppCompatTextView progressText;

    private ProgressBar progressBar;

    private LinearLayout bottomContainer;

    private Button startButton;

    private FrameLayout adContainer;

    private RemoveAdView removeAdView;

    private AdView bannerAd;

    private InterstitialAd interstitialAd;

    /**
     * True from the moment a load request is sent until its load or failure callback runs.
     */
    private boolean interstitialLoading;

    /**
     * The last resolved banner id, passed on to ConvertReportActivity so the report screen can
     * show the same ad unit.
     */
    private String bannerId;

    /**
     * True between onStop and onStart; while it is set the interstitial is not shown and the
     * report opens directly.
     */
    private boolean paused;

    /**
     * Mirrors whether FLAG_KEEP_SCREEN_ON is currently set on the window, so keepScreenOn and
     * releaseScreenOn change the flag only once each.
     */
    private boolean keepScreenOn;

    /**
     * Both listeners are built here because they capture the activity; the views they use are
     * assigned in onCreate, so their callbacks rely on onCreate having run first.
     */
    public EvnoMexActivity()
    {
        super();
        paused = false;
        this.adapterListener = new ConvertListAdapter.ItemActionListener()
        {

            // Cancelling goes through the service as a foreground start carrying the task's
            // processId; the row itself is updated later by onTaskCancelled.
            @Override
            public void onCancel(final ConvertTask item)
            {
                if (item != null)
                {
                    ContextCompat.startForegroundService(EvnoMexActivity.this, EvnoMexService.createCancelIntent(
                        EvnoMexActivity.this, item.processId));
                }
            }

            @Override
            public void onShare(final ConvertTask item)
            {
                if (item != null)
                {
                    shareFile(item.outputPath);
                }
            }

            @Override
            public void onOpen(final ConvertTask item)
            {
                if (item != null)
                {
                    openResultFile(item.outputPath);
                }
            }
        };
        this.serviceListener = new EvnoMexService.ConvertListener()
        {

            // Called both on failure and at the end of a run; a null error is treated as a normal
            // finish below. The list is replaced with the service's final task list and the bottom
            // panel is hidden.
            @Override
            public void onConversionFailed(final Exception error, List<ConvertTask> tasks)
            {
                adapter.setTasks(tasks);
                keepScreenOn();
                loadingSpinner.setVisibility(View.INVISIBLE);
                bottomContainer.setVisibility(View.INVISIBLE);
                updateBottomPadding();
                startButton.setEnabled(false);
                if (adapter.getCount() > 0)
                {
                    // A null task resets the bar and text to 0% but leaves the status text
                    // unchanged.
                    updateProgress(null);
                }
                // An "Invalid command list" error while the service is no longer running means
                // there is nothing to watch, so the screen leaves the same way handleIntent does
                // when it has no work.
                if (error != null && "Invalid command list".equals(error.getMessage()) && !EvnoMexService.isRunning())
                {
                    if (!isTaskRoot())
                    {
                        Toast.makeText(getApplicationContext(), getString(StringIds.BACK_TO_APP_MESSAGE), Toast.LENGTH_LONG).show();
                    }
                    returnToParent();
                    return;
                }
                // With no error, the rows are scanned for the first SUCCESS task. The whole list,
                // not just that task, goes to the report, and the break stops the scan so the
                // report starts once. If no task succeeded, the activity stays open.
                if (error == null && adapter != null)
                {
                    final int taskCount = adapter.getCount();
                    for (int i = 0; i < taskCount; ++i)
                    {
                        final ConvertTask task = adapter.getItem(i);
                        if (task != null && task.status == ConvertTask.TaskStatus.SUCCESS)
                        {
                            // The interstitial is only used when one has loaded and the activity
                            // is visible. The report then opens after the ad is dismissed or fails
                            // to show, so it starts on either path.
                            if (interstitialAd != null && !paused)
                            {
                                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback()
                                {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        final Intent intent = ConvertReportActivity.createIntent(EvnoMexActivity.this, tasks.toArray(new ConvertTask[0]), bannerId);
                                        EvnoMexActivity.this.startActivity(intent);
                                        EvnoMexActivity.this.finish();
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        final Intent intent = ConvertReportActivity.createIntent(EvnoMexActivity.this, tasks.toArray(new ConvertTask[0]), bannerId);
                                        EvnoMexActivity.this.startActivity(intent);
                                        EvnoMexActivity.this.finish();
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        super.onAdShowedFullScreenContent();

                                    }
                                });
                                interstitialAd.show(EvnoMexActivity.this);
                            }
                            else
                            {
                                // start results with the first successful task
                                final Intent intent = ConvertReportActivity.createIntent(EvnoMexActivity.this,
                                        tasks.toArray(new ConvertTask[0]), EvnoMexActivity.this.bannerId);
                                EvnoMexActivity.this.startActivity(intent);
                                EvnoMexActivity.this.finish();
                            }
                            break;
                        }
                    }
                }
            }

            @Override
            public void onStarted(final List<ConvertTask> tasks)
            {
                // Replaces the list with the full task list the service starts with, then resizes
                // the bottom panel and the ad area for the new row count.
                loadingSpinner.setVisibility(View.INVISIBLE);
                keepScreenOn();
                if (adapter != null)
                {
                    adapter.setTasks(tasks);
                    updateBottomPadding();
                    updateAdContainerHeight();
                }
            }

            @Override
            public void onTaskCancelled(final ConvertTask task)
            {
                // The adapter matches the task to its row and refreshes only that row.
                if (adapter != null)
                {
                    adapter.updateTask(task);
                }
            }

            @Override
            public void onTaskStarted(final ConvertTask task)
            {
                loadingSpinner.setVisibility(View.INVISIBLE);
                // This disable is overridden on the next line: updateProgress enables the button
                // again whenever progress is below 100.
                startButton.setEnabled(false);
                updateProgress(task);
                updateBottomPadding();
                bottomContainer.setVisibility(View.VISIBLE);
                // Rows are only updated once the list has been filled by onStarted, onTasksQueued
                // or handleIntent.
                if (adapter != null && !adapter.isEmpty())
                {
                    adapter.updateTask(task);
                }
            }

            @Override
            public void onTaskFinished(final ConvertTask task)
            {
                updateProgress(task);
                updateBottomPadding();
                bottomContainer.setVisibility(View.VISIBLE);
                if (adapter != null)
                {
                    adapter.updateTask(task);
                }
            }

            // New tasks are appended to the rows already shown rather than replacing them, unlike
            // onStarted.
            @Override
            public void onTasksQueued(final List<ConvertTask> tasks)
            {
                keepScreenOn();
                if (adapter != null)
                {
                    adapter.appendTasks(tasks);
                    updateBottomPadding();
                    updateAdContainerHeight();
                }
            }

            // Both rows are refreshed so the previous task shows its end state and the next one
            // shows as current, while the bar follows the new task.
            @Override
            public void onTaskChanged(final ConvertTask oldTask, final ConvertTask newTask)
            {
                loadingSpinner.setVisibility(View.INVISIBLE);
                updateProgress(newTask);
                updateBottomPadding();
                bottomContainer.setVisibility(View.VISIBLE);
                if (adapter != null && !adapter.isEmpty())
                {
                    adapter.updateTask(oldTask);
                    adapter.updateTask(newTask);
                }
            }
            // Only the bar, percent text and status change here; rows are left as they are, since
            // the callback does not touch the adapter.
            @Override
            public void onTaskProgress(final ConvertTask task, final int progress)
            {
                loadingSpinner.setVisibility(View.INVISIBLE);
                updateProgress(task);
                updateBottomPadding();
                bottomContainer.setVisibility(View.VISIBLE);
            }


            // Unlike onTaskStarted, the start button is enabled before updateProgress runs.
            @Override
            public void onTaskSkipped(final ConvertTask task)
            {
                loadingSpinner.setVisibility(View.INVISIBLE);
                startButton.setEnabled(true);
                updateProgress(task);
                updateBottomPadding();
                bottomContainer.setVisibility(View.VISIBLE);
                if (adapter != null && !adapter.isEmpty())
                {
                    adapter.updateTask(task);
                }
            }


        };
    }

    /**
     * Set when the activity is reopened from the recent-apps list. handleIntent uses it so the
     * process list saved in that old intent is not sent to the service again.
     */
    private boolean isLaunchedFromHistory()
    {
        return (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
    }

    /**
     * Restarts this package's launch activity with CLEAR_TOP; if the package has no launch intent,
     * or it doesn't resolve, nothing is started.
     */
    private void startLauncherApp()
    {
        final PackageManager packageManager = getPackageManager();
        final Intent launcherIntent = packageManager.getLaunchIntentForPackage(getPackageName());
        if (launcherIntent != null && launcherIntent.resolveActivity(packageManager) != null)
        {
            launcherIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(launcherIntent);
        }
    }

    /**
     * When hasAdFreeState returns true, the ad area is shown and both ads load; otherwise the
     * interstitial is dropped, the banner is destroyed and the area is removed from layout. The
     * remove-ad view is refreshed in both cases.
     */
    private void refreshAds()
    {
        final boolean adsEnabled = InAppBillingManager.getDefaultInstance(this).hasAdFreeState();
        if (adsEnabled)
        {
            adContainer.setVisibility(View.VISIBLE);
            loadBannerAd();
            loadInterstitialAd();
        }
        else
        {
            interstitialAd = null;
            if (bannerAd != null)
            {
                bannerAd.destroy();
            }
            adContainer.setVisibility(View.GONE);
        }
        updateRemoveAdView();
    }

    /**
     * Resets progress, ads and status first, so a new intent from onNewIntent starts from a clean
     * screen before the service state is applied.
     */
    private void handleIntent(Intent intent)
    {
        updateProgress(null); // clear stats
        refreshAds();
        statusText.setText("");
        loadingSpinner.setVisibility(View.VISIBLE);
        bottomContainer.setVisibility(View.INVISIBLE);

        if (intent == null)
        {
            intent = new Intent();
        }
        // && binds tighter than ||, so this reads: service running, or (process list present and
        // not opened from recents). For example, a recents relaunch with the list present and the
        // service stopped goes to the else branch and leaves.
        if (EvnoMexService.isRunning() || intent.hasExtra(EXTRA_PROCESS_LIST) && !isLaunchedFromHistory())
        {
            EvnoMexService.addListener(serviceListener);
            if (EvnoMexService.isRunning())
            {
                loadingSpinner.setVisibility(View.INVISIBLE);
                // While the service runs, the rows come from its current snapshot and the bar
                // follows whichever task the adapter reports as running.
                final List<ConvertTask> items = EvnoMexService.getAllTasks();
                adapter.setTasks(items);
                if (!adapter.isEmpty())
                {
                    ConvertTask runningTask = adapter.findRunningTask();
                    updateProgress(runningTask);
                    updateBottomPadding();
                    updateAdContainerHeight();
                }
            }
            if (intent.hasExtra(EXTRA_PROCESS_LIST) && !isLaunchedFromHistory())
            {
                // All extras are forwarded, so the service also receives the parent class,
                // notification icon and ad ids written by createIntentWithProcesses.
                ContextCompat.startForegroundService(this, EvnoMexService.createConvertIntent(this, intent.getExtras()));
            }
        }
        else
        {
            // The toast is shown only when other activities sit below this one in the task.
            if (!isTaskRoot())
            {
                Toast.makeText(getApplicationContext(), getString(StringIds.BACK_TO_APP_MESSAGE), Toast.LENGTH_LONG).show();
            }
            returnToParent();
        }
    }

    /**
     * The banner id is taken from the service's shared args while the service runs, otherwise from
     * the intent, and an intent value is stored back into the shared args. For example, reopening
     * while converting with no extras still finds the id stored on the first launch.
     */
    private void loadBannerAd()
    {
        String bannerId;
        if (EvnoMexService.isRunning())
        {
            bannerId = (String)EvnoMexService.getSharedArg(KEY_BANNER_ID);
        }
        else
        {
            bannerId = "";
        }
        if (TextUtils.isEmpty(bannerId))
        {
            bannerId = getIntent().getStringExtra(KEY_BANNER_ID);
            EvnoMexService.putSharedArg(KEY_BANNER_ID, bannerId);
        }

        this.bannerId = bannerId;

        // FileUtils.isAdsEnabled is a second gate on top of the billing check in refreshAds;
        // either an empty id or a false result hides the container.
        if (TextUtils.isEmpty(bannerId) || !FileUtils.isAdsEnabled(this))
        {
            adContainer.setVisibility(View.GONE);
            return;
        }
        // Only one banner lives in the container: the old view is destroyed and removeAllViews
        // clears it before the new one is added.
        if (bannerAd != null)
        {
            bannerAd.destroy();
        }
        bannerAd = new AdView(this);
        bannerAd.setAdSize(AdSize.MEDIUM_RECTANGLE);
        bannerAd.setAdUnitId(bannerId);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        adContainer.removeAllViews();
        adContainer.addView(bannerAd, params);
        adContainer.setVisibility(View.VISIBLE);

        // The view is added and made visible before the load request, so the container already has
        // its size when the ad arrives.
        AdHelper.loadBanner(bannerAd, new AdListener()
        {

            @Override
            public void onAdFailedToLoad(LoadAdError error)
            {
                // After a failed load the view is destroyed and the field is null, so pause,
                // resume and destroy calls skip this view.
                if (bannerAd != null)
                {
                    bannerAd.destroy();
                }
                bannerAd = null;
            }

            @Override
            public void onAdLoaded()
            {
                if (bannerAd != null)
                {
                    bannerAd.setVisibility(View.VISIBLE);
                }
            }

        });
    }

    /**
     * A new load is skipped only when an ad object exists and a load is also marked in progress;
     * in every other state a fresh request is sent.
     */
    private void loadInterstitialAd()
    {
        if (interstitialAd != null && interstitialLoading)
        {
            // keep current ad
        }
        else
        {
            String interstitialId;
            if (EvnoMexService.isRunning())
            {
                interstitialId = (String)EvnoMexService.getSharedArg(KEY_INTERSTITIAL_ID);
            }
            else
            {
                interstitialId = "";
            }
            // The id is resolved the same way as in loadBannerAd: shared args while the service
            // runs, then the intent, which is written back to the shared args.
            if (TextUtils.isEmpty(interstitialId))
            {
                interstitialId = getIntent().getStringExtra(KEY_INTERSTITIAL_ID);
                EvnoMexService.putSharedArg(KEY_INTERSTITIAL_ID, interstitialId);
            }

            // With no id or ads turned off, nothing is requested and interstitialAd keeps whatever
            // value it already had.
            if (TextUtils.isEmpty(interstitialId) || !FileUtils.isAdsEnabled(this))
            {
            }
            else
            {
                interstitialLoading = true;

                AdHelper.loadInterstitial(this, interstitialId, new InterstitialAdLoadCallback()
                {
                    @Override
                    public void onAdLoaded(InterstitialAd ad)
                    {
                        interstitialLoading = false;
                        interstitialAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error)
                    {
                        interstitialLoading = false;
                        interstitialAd = null;
                    }
                });
            }
        }
    }

    /**
     * The button works as a cancel for the running task; when a cancel is sent it disables itself
     * until a service callback calls updateProgress again.
     */
    private void setupConvertButton()
    {
        startButton.setOnClickListener(new BaseClickListener()
        {

            @Override
            public void onViewClick(final View view)
            {
                // findRunningTask returning null means nothing is running, so the click only
                // re-enables the button.
                final ConvertTask task = adapter.findRunningTask();
                if (task != null)
                {
                    view.setEnabled(false);
                    ContextCompat.startForegroundService(EvnoMexActivity.this, EvnoMexService.createCancelIntent(
                        EvnoMexActivity.this, task.processId));
                }
                else
                {
                    view.setEnabled(true);
                }
            }
        });
    }

    /**
     * Must run before any update method, since those dereference these fields; onCreate calls it
     * before updateBottomPadding and handleIntent.
     */
    private void bindViews()
    {
        removeAdView = (RemoveAdView)findViewById(ViewIds.removeAdView);
        removeAdView.setOnClickListener(new BaseClickListener()
        {

            @Override
            public void onViewClick(final View v)
            {
                requestAdConsent();
            }
        });
        loadingSpinner = findViewById(ViewIds.loadingSpinner);
        statusText = findViewById(ViewIds.statusTextView);
        progressText = findViewById(ViewIds.progressTextView);
        progressBar = findViewById(ViewIds.progressBar);
        bottomContainer = findViewById(ViewIds.bottomContainer);
        startButton = findViewById(ViewIds.startButton);
        adContainer = findViewById(ViewIds.adViewContainer);
    }

    /**
     * On success only the remove-ad view is refreshed here; the ad layout itself changes through
     * onEvent when an AdFreeChangedEvent arrives. Errors are ignored.
     */
    private void requestAdConsent()
    {
        InAppBillingManager.getDefaultInstance(this).requestPurchase(this, new PurchaseRequestEvent.PurchaseListener()
        {

            @Override
            public void onSuccess(final int responseCode)
            {
                updateRemoveAdView();
            }

            @Override
            public void onError(final Exception error)
            {
            }
        });
    }

    /**
     * The GIF check uses the MIME type and runs before the media-type switch, so GIF files always
     * open in GifPlayerActivity.
     */
    private void openResultFile(final String filePath)
    {
        final File file = new File(filePath);
        final String mimeType = FileExtensions.getMimeType(file);
        if ("image/gif".equalsIgnoreCase(mimeType))
        {
            GifPlayerActivity.play(this, new File(filePath));
            return;
        }
        final int mediaType = FileExtensions.getMediaType(filePath);
        // Only audio and video get dedicated viewers. Any other value goes to a generic open intent.
        switch (mediaType)
        {
            case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO:
                FileOpener.openFile(this, filePath);
                return;
            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                // The same path is passed as both arguments to VideoPlayer.play.
                VideoPlayer.play(this, filePath, filePath);
                return;
            default:
                Intent intent = FileUtils.createOpenIntent(this, filePath);
                startActivity(intent);
                return;
        }
    }

    /**
     * Called from onStop, so the screen can dim while the activity is not visible.
     */
    private void releaseScreenOn()
    {
        if (keepScreenOn)
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            keepScreenOn = false;
        }
    }

    /**
     * The chooser opens only when the share intent is non-null and some activity can handle it;
     * otherwise a short toast is shown in the middle of the screen.
     */
    private void shareFile(final String filePath)
    {
        final Intent intent = FileUtils.createShareIntent(this, filePath);
        if (intent != null && intent.resolveActivity(getPackageManager()) != null) // check if app exists
        {
            startActivity(Intent.createChooser(intent, getString(StringIds.SHARE_CHOOSER_TITLE)));
        }
        else
        {
            final Toast toast = Toast.makeText(getApplicationContext(), getString(StringIds.NO_APP_FOUND), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Percent is position / duration * 100, truncated. For example, 4500 of 9000 gives 50,
     * and 8999 of 9000 gives 99, not 100. A null task or a duration of 0 or less gives 0, which
     * avoids dividing by zero.
     */
    private void updateProgress(ConvertTask task)
    {
        int progressValue;
        if (task != null && task.duration > 0)
        {
            progressValue = (int)((float)task.position / task.duration * 100);
        }
        else
        {
            progressValue = 0;
        }

        if (task != null)
        {
            statusText.setText(task.title);
        }
        progressBar.setProgress(progressValue);
        // The text uses the bar's own value, which ProgressBar keeps within 0 and its max.
        progressText.setText(String.format(Locale.getDefault(), "%d%%", progressBar.getProgress()));
        // The button stays enabled while the current task is below 100%, so a finished task can no
        // longer be cancelled from it.
        startButton.setEnabled(progressValue < 100);
    }

    /**
     * The purchase offer is shown only while the billing manager reports that a purchase is
     * possible for this activity.
     */
    private void updateRemoveAdView()
    {
        final Activity activity = this;
        if (InAppBillingManager.getDefaultInstance(this).canPurchase(activity))
        {
            removeAdView.show();
        }
        else
        {
            removeAdView.hide();
        }
    }

    /**
     * Called from onStart and from several service callbacks; the field check makes repeated calls
     * cost nothing.
     */
    private void keepScreenOn()
    {
        if (!keepScreenOn)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            keepScreenOn = true;
        }
    }

    /**
     * Sizes, in dp, for the bottom progress panel: ONE is used when the list has at most one row,
     * and OTHER for more rows or before the adapter exists.
     */
    enum ListLayoutSize
    {
        ONE(200,  32),
        OTHER(150, 16);

        int heightDp;

        int paddingDp;

        ListLayoutSize(int heightDp, int paddingDp)
        {
            this.heightDp = heightDp;
            this.paddingDp = paddingDp;
        }
    }

    /**
     * The single-task minimum height is used when there are at most one row or
     * FileUtils.isAdsEnabled is true; the multi-task height only applies to several rows with ads
     * off by that check.
     */
    private void updateAdContainerHeight()
    {
        int heightRes;
        if (adapter.getCount() <= 1 || FileUtils.isAdsEnabled(this))
        {
            heightRes = DimenIds.CONTAINER_HEIGHT_SINGLE;
        }
        else
        {
            heightRes = DimenIds.CONTAINER_HEIGHT_MULTI;
        }
        adContainer.setMinimumHeight(getResources().getDimensionPixelSize(heightRes));
    }

    /**
     * The height is pad plus heightDp and the top padding is pad plus paddingDp. For example, 3
     * rows with hasAdFreeState false gives pad 0 and OTHER, so a 16dp top padding and a 150dp
     * height. onCreate calls this before the adapter exists, so OTHER is used then.
     */
    private void updateBottomPadding()
    {
        boolean adsEnabled = InAppBillingManager.getDefaultInstance(this).hasAdFreeState();
        final ListLayoutSize layout = (adapter == null || adapter.getCount() > 1) ? ListLayoutSize.OTHER : ListLayoutSize.ONE;
        int pad = (adsEnabled ? getResources().getDimensionPixelSize(DimenIds.AD_PADDING) : 0);
        bottomContainer.setPadding(bottomContainer.getPaddingLeft(), pad + DimensionUtils.dpToPx(this, layout.paddingDp),
            bottomContainer.getPaddingRight(), bottomContainer.getPaddingBottom());
        bottomContainer.getLayoutParams().height = pad + DimensionUtils.dpToPx(this, layout.heightDp);
    }

    /**
     * The parent class comes from the service's shared args first, then from the intent; a value
     * of the wrong type is ignored and leaves parent null.
     */
    public void returnToParent()
    {
        Class<?> parent = (Class<?>)EvnoMexService.getSharedArg(EvnoMexService.ARG_MULTI_PARENT_CLASS);
        if (parent == null)
        {
            try
            {
                parent = (Class<?>)getIntent().getSerializableExtra(KEY_PARENT_CLASS);
            }
            catch (ClassCastException e)
            {
            }
        }

        boolean launchParent = false;
        // Only when this is the last activity in its task is another screen started; otherwise
        // finish simply reveals the activity below it.
        if (isTaskRoot())
        {
            launchParent = true;
        }

        if (launchParent)
        {
            boolean parentLaunched = false;

            if (parent != null)
            {
                try
                {
                    final Intent intent = new Intent(this, parent);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    parentLaunched = true;
                }
                catch (ActivityNotFoundException e)
                {
                }
            }
            // If no parent is known or it can't be started, the app's launcher activity is opened
            // instead.
            if (!parentLaunched)
            {
                startLauncherApp();
            }
        }
        finish();
    }

    @Override
    public boolean buildOptionsMenu(final Menu menu)
    {
        getMenuInflater().inflate(MenuIds.multi_convert, menu);
        return true;
    }

    /**
     * Both branches return to the parent, and no cancel intent is sent to the service.
     */
    @Override
    public void onBackPressed()
    {
        if (EvnoMexService.isRunning())
        {
            returnToParent();
        }
        else
        {
            returnToParent();
        }
    }

    /**
     * Registration with the billing manager comes before handleIntent so AdFreeChangedEvent
     * reaches onEvent. The adapter starts with no data, and handleIntent or the service callbacks
     * fill it.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_multi_convert);
        setTitle(StringIds.ACTIVITY_TITLE);
        InAppBillingManager.registerSubscriber(this);
        bindViews();
        setupConvertButton();
        updateBottomPadding();
        ListView listView = findViewById(ViewIds.listView);
        adapter = new ConvertListAdapter(this, null);
        adapter.setListener(adapterListener);
        listView.setAdapter(adapter);
        final Intent intent = getIntent();
        handleIntent(intent);
    }

    /**
     * Removing the listener stops the service from calling into this instance's views after it is
     * gone; the banner is destroyed last.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        EvnoMexService.removeListener(serviceListener);
        InAppBillingManager.unregisterSubscriber(this);
        if (bannerAd != null)
        {
            bannerAd.destroy();
        }
    }

    /**
     * Delivered on the main thread because both calls change views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final AdFreeChangedEvent event)
    {
        updateBottomPadding();
        refreshAds();
    }

    /**
     * setIntent comes first so that getIntent in the ad loaders, isLaunchedFromHistory and
     * returnToParent reads the new intent.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void onPause()
    {
        super.onPause();
        AppLog.log("LifeCycle:", "onPause");
        if (bannerAd != null)
        {
            bannerAd.pause();
        }
    }

    /**
     * The toggle label follows the service state each time the menu is prepared. While converting,
     * a click opens the home screen and leaves this activity in place; when nothing runs, or no
     * home activity resolves, it calls returnToParent.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        MenuItem toggleItem = menu.findItem(ViewIds.toggle);
        TextView toggleView = (TextView)toggleItem.getActionView();
        final int resId = EvnoMexService.isRunning() ? StringIds.STOP_CONVERSION : StringIds.START_CONVERSION;
        toggleView.setText(resId);
        toggleView.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(final View view)
            {
    
                if (EvnoMexService.isRunning())
                {
                    // while converting, only leave to the home screen
                    Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                    homeIntent.addCategory(Intent.CATEGORY_HOME);
                    homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (homeIntent.resolveActivity(getPackageManager()) != null)
                    {
                        startActivity(homeIntent);
                        return;
                    }
                }
                returnToParent();
            }
        });
        return true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AppLog.log("LifeCycle:", "onResume");
        if (bannerAd != null)
        {
            bannerAd.resume();
        }
    }

    /**
     * The service cache is turned off while this screen is visible and turned back on in onStop;
     * paused is cleared so the interstitial can show again.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        AppLog.log("LifeCycle:", "onStart");
        paused = false;
        EvnoMexService.setCacheEnabled(false);
        keepScreenOn();
    }

    /**
     * Mirrors onStart: paused is set, so a finish that arrives now opens the report without an
     * interstitial, and the keep-screen-on flag is cleared.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        AppLog.log("LifeCycle:", "onStop");
        paused = true;
        EvnoMexService.setCacheEnabled(true);
        releaseScreenOn();
    }
}
