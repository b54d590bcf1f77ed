/*
 * Runs a queue of FFmpeg conversion tasks inside an Android service, one task at a time, on a
 * worker thread that has its own Looper, while a main-thread handler passes events to registered
 * listeners and updates a single notification. Intents enter through onStartCommand and
 * handleIntent. handleIntent fills the static lists (all, pending, finished) and, on the first
 * batch of a run, starts the worker through startConversion. For each WORKER_MSG_NEXT, the
 * worker's ConversionHandler takes the next pending task, may move its output path into
 * MediaStore, and runs FFmpeg; the FfmpegCallback parses progress lines and, on exit, marks the
 * task succeeded or failed. Those outcomes become messages on serviceHandler, whose
 * MSG_TASK_FINISHED case requests the next task, so the worker and the main thread alternate
 * through the shared lock object. MSG_FINISHED ends a run through stopWithError, which shuts down
 * the worker, shows the finish notification and stops the service.
 */
package com.galvolix.fmpegmediaconverter.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.galvolix.mediapicker.view.activity.PermissionsRequestActivity;
import com.galvolix.fmpegmediaconverter.activity.ConvertReportActivity;
import com.galvolix.fmpegmediaconverter.activity.EvnoMexActivity;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import storage.DeviceCompat;
import files.FileExtensions;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import command.CommandBuilder;
import engine.FfmpegCallback;
import engine.FfmpegRunner;

import logging.AppLog;

import model.ConvertTask;
import model.VideoTask;

import utils.CacheManager;
import utils.FileUtils;

/**
 * A started, not bound, service: onBind returns null, so callers drive it only through intents,
 * the static helpers and the static listener list.
 */
public class EvnoMexService extends Service {

    //Intent Action
    public static final String ACTION_CONVERT = "EvnoMexService.ACTION_CONVERT";
    /**
     * Marks the whole run as cancelled, cancels every pending task and the running one, and from
     * then on the worker and the FFmpeg callbacks ignore further work.
     */
    public static final String ACTION_CANCEL_ALL = "EvnoMexService.ACTION_CANCEL_ALL";
    /**
     * Cancels one task, matched by ARG_MULTI_PROCESS_ID against either the running task or a
     * pending one.
     */
    public static final String ACTION_CANCEL_PROCESS = "EvnoMexService.ACTION_CANCEL_PROCESS";

    //Intent Args
    public static final String ARG_MULTI_PROCESS_LIST = "ARG_MULTI_PROCESS_LIST";
    /**
     * The id to match is the UUID that handleIntent gives each task when it queues it, not any id
     * the caller set on the task beforehand.
     */
    public static final String ARG_MULTI_PROCESS_ID = "ARG_MULTI_PROCESS_ID";
    /**
     * Read back from sharedArgs as a String and handed to ConvertReportActivity when the finish
     * notification is built.
     */
    public static final String ARG_BANNER_ID = "ARG_BANNER_ID";
    /**
     * Only the first convert intent that arrives while parentClass is null supplies this value;
     * later intents do not replace it.
     */
    public static final String ARG_MULTI_PARENT_CLASS = "ARG_MULTI_PARENT_CLASS";
    /**
     * Small icon used by the progress and finish notifications; it reads as 0 when the intent does
     * not carry it.
     */
    public static final String ARG_MULTI_NOTIF_ICON_ID = "ARG_MULTI_NOTIF_ICON_ID";
    /**
     * Stored by handleIntent so that showFinishNotification can fall back to it when its own
     * resource lookup gave 0.
     */
    public static final String ARG_LAUNCHER_ICON = "ARG_LAUNCHER_ICON";

    /**
     * Lower-cased once so that onOutput can compare it with a lower-cased log line, which makes
     * the match independent of case.
     */
    private static final String noSpaceMessage = "No space left on device".toLowerCase();

    /**
     * Static, so registrations outlive a single service instance; stopWithError and the idle
     * branch of onDestroy clear them.
     */
    private static final List<ConvertListener> listeners = new ArrayList<>();
    /**
     * Every task accepted in the current run, in queue order and capped at MAX_TASKS;
     * onTasksQueued receives the tail of this list, and it is not cleared when a run ends, so
     * getAllTasks still shows the last run.
     */
    private static final List<ConvertTask> allTasks = new ArrayList<>();
    /**
     * Tasks not yet started. The worker removes them from the head, and the cancel paths remove
     * them wherever they sit.
     */
    private static final List<ConvertTask> pendingTasks = new ArrayList<>();
    /**
     * Results of the run: copies of tasks that succeeded, failed or were cancelled. Its last entry
     * serves as the "old" task in onTaskChanged.
     */
    private static final List<ConvertTask> finishedTasks = new ArrayList<>();


    /**
     * Created lazily. On a fresh run it receives all extras of the convert intent, and putAll
     * overwrites existing keys without removing older ones.
     */
    private static Bundle sharedArgs;

    /**
     * True from startConversion until stopWithError. It decides whether a convert intent starts a
     * new run or appends to the active one, and whether stray intents stop the service.
     */
    private static boolean serviceActive = false;
    /**
     * When false, configureCache returns at once and no cache cleanup runs at the end of a queue.
     */
    private static boolean cacheEnabled = true;
    /**
     * The task the worker is running, or null between tasks. Listeners receive ConvertTask.copyOf
     * snapshots of it, never this object.
     */
    private static ConvertTask currentTask;

    private NotificationCompat.Builder notificationBuilder;
    /**
     * Single monitor that guards the task lists, currentTask and the flags. It is also used for
     * the wait/notify handshake between startConversion and the worker, and for the worker's wait
     * on queued main-thread messages.
     */
    private final Object lock = new Object();
    private RemoteViews notificationView;
    /**
     * Bound to the worker thread's Looper. It stays null until the worker finishes its setup, and
     * stopWithError sets it back to null.
     */
    private Handler workerHandler;
    private PowerManager.WakeLock wakeLock;
    private FfmpegRunner ffmpeg;
    private NotificationManager notificationManager;
    private Thread worker;
    /**
     * Set in onProcessStarted so that cancelCurrentTask and stopWithError can destroy the running
     * FFmpeg process.
     */
    private Process ffmpegProcess;
    private CacheManager cache;
    private Class<?> parentClass;
    private int notifIconId;
    private int launcherIcon;
    /**
     * Set by ACTION_CANCEL_ALL and reset by startConversion. While it is set, the worker takes no
     * new task and completion, failure and output callbacks return early.
     */
    private boolean cancelled;
    /**
     * Reset before each task. onOutput sets it when FFmpeg prints the no-space message, and
     * failCurrentTask then records NO_LEFT_SPACE_ERROR instead of FAIL.
     */
    private boolean noSpaceLeft;

    /**
     * A null context gives a null intent. A null bundle becomes an empty one, which handleIntent
     * treats as an invalid command list because ARG_MULTI_PROCESS_LIST is missing.
     */
    public static Intent createConvertIntent(Context context, Bundle bundle) {
        return context == null ? null : new Intent(context, EvnoMexService.class)
                .setAction(EvnoMexService.ACTION_CONVERT)
                .putExtras(bundle == null ? new Bundle() : bundle);
    }

    /**
     * The processId must be the UUID assigned at queue time, for example one read from getAllTasks
     * or from a listener callback.
     */
    public static Intent createCancelIntent(Context context, String processId) {
        return context == null ? null : new Intent(context, EvnoMexService.class)
                .setAction(EvnoMexService.ACTION_CANCEL_PROCESS)
                .putExtra(EvnoMexService.ARG_MULTI_PROCESS_ID, processId);
    }

    /**
     * Creates sharedArgs on first use. Values added here are kept when a new run copies the
     * convert intent's extras, unless those extras use the same key.
     */
    public static void putSharedArg(String key, String value) {
        if (sharedArgs == null) {
            sharedArgs = new Bundle();
        }
        sharedArgs.putString(key, value);
    }

    /**
     * Returns null before any shared argument or convert intent has been stored.
     */
    public static Object getSharedArg(String key) {
        return sharedArgs == null ? null : sharedArgs.get(key);
    }

    /**
     * Membership is tested by identity through hasListener, so the same object is never registered
     * twice, while two distinct but equal objects both are.
     */
    public static void addListener(ConvertListener listener) {
        if (!EvnoMexService.hasListener(listener)) {
            listeners.add(listener);
        }
    }

    public static boolean hasListener(ConvertListener listener) {
        for (ConvertListener convertListener : listeners) {
            if (convertListener == listener) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks with an explicit iterator so that it can remove every entry identical to the argument
     * without a ConcurrentModificationException.
     */
    public static void removeListener(ConvertListener listener) {
        Iterator<ConvertListener> listenerIterator = listeners.iterator();
        while (listenerIterator.hasNext()) {
            ConvertListener convertListener = listenerIterator.next();
            if (convertListener == listener) {
                listenerIterator.remove();
            }
        }
    }

    public static void setCacheEnabled(boolean cacheEnabled) {
        EvnoMexService.cacheEnabled = cacheEnabled;
    }

    /**
     * Returns the live static list rather than a copy, so callers see later additions and must not
     * change it while the worker runs.
     */
    public static List<ConvertTask> getAllTasks() {
        return allTasks;
    }

    /**
     * Reflects serviceActive, which is true only between startConversion and stopWithError.
     */
    public static boolean isRunning() {
        return serviceActive;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // getIdentifier returns 0 when no such mipmap exists. handleIntent retries the lookup, and
        // showFinishNotification then falls back to the stored ARG_LAUNCHER_ICON.
        this.launcherIcon = getResources().getIdentifier(
                "ic_launcher",
                "mipmap",
                this.getPackageName()
        );


        // On Android O and later, foregroundRunnable runs 4 seconds after creation and posts the
        // preparing notification if nothing has put the service in the foreground by then.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mainHandler.postDelayed(foregroundRunnable, 4000L);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every command, including a null intent, goes through handleIntent. START_NOT_STICKY
        // tells the system not to recreate the service after it is killed.
        handleIntent(intent);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // With no active run it only resets fields and clears the static lists and listeners. With
        // an active run it drops queued events and cancels pending and running tasks, which
        // notifies listeners, and it leaves the lists populated.
        if (!serviceActive) {
            serviceActive = false;
            this.foregroundStarted = false;
            this.workerHandler = null;
            this.worker = null;
            listeners.clear();
            pendingTasks.clear();
            allTasks.clear();
            finishedTasks.clear();
            currentTask = null;
            return;
        }

        // Removed first so that stale progress or finish events cannot reach listeners after the
        // cancellations below.
        serviceHandler.removeMessages(MSG_PROGRESS);
        serviceHandler.removeMessages(MSG_TASK_CHANGED);
        serviceHandler.removeMessages(MSG_TASK_FINISHED);
        serviceHandler.removeMessages(MSG_TASK_CANCELLED);
        if (this.workerHandler != null) {
            this.workerHandler.removeMessages(WORKER_MSG_NEXT);
        }

        // Each pending task is marked CANCEL, moved to finishedTasks and reported. Null entries
        // are skipped and stay in the list.
        Iterator<ConvertTask> iterator = pendingTasks.iterator();
        while (iterator.hasNext()) {
            ConvertTask task = iterator.next();
            if (task == null) {
                continue;
            }
            task.status = ConvertTask.TaskStatus.CANCEL;
            iterator.remove();
            finishedTasks.add(task);
            dispatchTaskCancelled(task);
        }
        // Destroys the FFmpeg process of a RUNNING task and deletes its partial output. It does
        // nothing when no task is running.
        cancelCurrentTask();

    }

    /**
     * Builds the completion notification on the finish channel. Tapping it opens
     * ConvertReportActivity with a snapshot of every task. Any exception is swallowed, so a
     * failure here never disturbs shutdown.
     */
    public void showFinishNotification() {
        synchronized (lock) {
            try {
                if (notificationView == null) {
                    notificationView = new RemoteViews(getPackageName(), LayoutIds.notification);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The channel must exist on Android O and later before a notification can be
                    // posted to it; createNotificationChannel creates it only once.
                    createNotificationChannel("com.galvolix.fmpegmediaconverter.FINISH_CHANNEL_ID");
                }

                notificationBuilder = new NotificationCompat.Builder(this, "com.galvolix.fmpegmediaconverter.FINISH_CHANNEL_ID")
                        .setCustomContentView(notificationView)
                        .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                        .setSmallIcon(this.notifIconId);

                // Clones each task so that the intent carries a snapshot that later changes to
                // allTasks do not alter.
                final List<ConvertTask> clonedList = new ArrayList<>();

                for (ConvertTask task : allTasks) {
                    clonedList.add(task.clone());
                }

                final Intent showOutputFileIntent = ConvertReportActivity.createIntent(
                        this,
                        clonedList.toArray(new ConvertTask[0]),
                        (String) getSharedArg(EvnoMexService.ARG_BANNER_ID));


                final TaskStackBuilder stackBuilder =
                        TaskStackBuilder.create(this);
                stackBuilder.addNextIntent(showOutputFileIntent);
                // With request code 0 and FLAG_UPDATE_CURRENT, a later finish notification
                // replaces the extras of the existing PendingIntent instead of creating a second
                // one.
                PendingIntent pendingIntent =
                        stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);


                // The shared RemoteViews layout holds both a progress section and a finish
                // section; here the finish section is made the visible one.
                notificationView.setViewVisibility(ViewIds.progressLayout, View.INVISIBLE);
                notificationView.setViewVisibility(ViewIds.finishLayout, View.VISIBLE);
                // A launcherIcon of 0 means the resource lookup failed, so the value stored in
                // sharedArgs by handleIntent is used instead.
                if (this.launcherIcon == 0) {
                    this.launcherIcon = EvnoMexService.sharedArgs.getInt(EvnoMexService.ARG_LAUNCHER_ICON);
                }
                notificationView.setImageViewResource(ViewIds.icon, this.launcherIcon);
                notificationView.setTextViewText(ViewIds.title, getString(StringIds.finishTitle));
                notificationView.setTextViewText(ViewIds.subtitle, getString(StringIds.finishSubtitle));
                notificationView.setTextViewText(ViewIds.time, DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));
                notificationView.setTextViewText(ViewIds.secondaryTime, DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));
                notificationBuilder.setContentTitle(getString(StringIds.finishContentTitle));
                notificationBuilder.setContentIntent(pendingIntent);
                notificationBuilder.setAutoCancel(true);
                Notification notification = notificationBuilder.build();
                // Uses the same NOTIF_ID as the progress and preparing notifications, so it
                // replaces whichever of those is still shown.
                getNotificationManager().notify(NOTIF_ID, notification);

            } catch (Throwable ignore) { }
        }
    }



    /**
     * Called on the main thread for every start command. It ensures a foreground notification
     * exists, then dispatches on the action under lock. Idle states with nothing to do stop the
     * service.
     */
    private void handleIntent(Intent intent) {
        if (this.launcherIcon == 0) {
            this.launcherIcon = getResources().getIdentifier(
                    "ic_launcher",
                    "mipmap",
                    this.getPackageName()
            );
        }

        // Puts the service in the foreground with the preparing notification before any other work
        // when it is not there yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !this.foregroundStarted) {
            showForegroundNotification();
        }

        // Holds the lock for the whole dispatch so that the worker never sees the task lists
        // half-updated.
        synchronized (lock) {

            // A null intent stops the service only when no run is active; an active run continues.
            if (intent == null) {
                if (!serviceActive) {
                    releaseWakeLock();
                    mainHandler.removeCallbacks(foregroundRunnable);
                    stopForeground(true);
                    this.foregroundStarted = false;
                    stopSelf();
                }
                return;
            }
            if (EvnoMexService.sharedArgs == null) {
                EvnoMexService.sharedArgs = new Bundle();
            }
            String action = intent.getAction();

            if (EvnoMexService.ACTION_CONVERT.equals(action)) {
                /* ACTION_CONVERT */
                Parcelable[] list = intent.getParcelableArrayExtra(EvnoMexService.ARG_MULTI_PROCESS_LIST);
                // With an empty list, an idle service sends MSG_FINISHED carrying an exception,
                // which ends it through stopWithError. An active run keeps going and only shows a
                // toast.
                if (list == null || list.length == 0) {
                    if (!serviceActive) {
                        Message message = Message.obtain();
                        message.what = MSG_FINISHED;
                        message.obj = new IllegalArgumentException("Invalid command list");
                        serviceHandler.sendMessage(message);
                    } else {
                        showToast(getString(StringIds.noTasksAdded));
                    }
                    return;
                }
                if (EvnoMexService.sharedArgs == null) {
                    EvnoMexService.sharedArgs = new Bundle();
                }
                int addedCount = 0;
                boolean tasksAdded = false;
                // A fresh run copies all extras and empties the three lists. An active run
                // remembers the current size instead, so that the later subList covers only this
                // batch: with 3 tasks queued and 2 accepted, addedCount 3 gives subList(3, 5).
                if (!serviceActive) {
                    EvnoMexService.sharedArgs.putAll(intent.getExtras());
                    EvnoMexService.allTasks.clear();
                    EvnoMexService.pendingTasks.clear();
                    EvnoMexService.finishedTasks.clear();
                } else {
                    addedCount = EvnoMexService.allTasks.size();
                }
                for (Parcelable task : list) {
                    try {
                        final List<ConvertTask> all = EvnoMexService.allTasks;
                        // The cap counts every task of the run, finished ones included. With 8
                        // tasks already queued and 4 offered, 2 are accepted, then a toast is
                        // shown and the rest are dropped.
                        if (all.size() == MAX_TASKS) {
                            showToast(
                                    getString(
                                            StringIds.maxTasksReached,
                                            MAX_TASKS));
                            break;
                        }
                        // Entries that are not ConvertTask fall into the ClassCastException
                        // handler and are skipped. Null tasks and tasks whose duration is not
                        // positive are also ignored, because parseProgress divides by that
                        // duration.
                        ConvertTask convertTask = (ConvertTask) task;
                        if (convertTask != null && convertTask.duration > 0) {
                            tasksAdded = true;
                            // Any incoming processId is replaced by a fresh UUID, and status and
                            // position are reset, so a task starts clean even if it was sent
                            // again.
                            convertTask.processId = UUID.randomUUID().toString();
                            AppLog.d("EvnoMexService:", "New ProcessId: " + convertTask.processId);
                            convertTask.status = ConvertTask.TaskStatus.PENDING;
                            convertTask.position = 0;
                            all.add(convertTask);
                            EvnoMexService.pendingTasks.add(convertTask);
                        }
                    } catch (ClassCastException ignored) {
                    }
                }
                // Every entry was filtered out on a fresh run, so the run ends at once with an
                // error instead of starting the worker.
                if (EvnoMexService.allTasks.isEmpty()) {
                    Message message = Message.obtain();
                    message.what = MSG_FINISHED;
                    message.obj = new IllegalArgumentException("Invalid command list");
                    serviceHandler.sendMessage(message);
                    return;
                }
                // The launcher icon is looked up in the app's resources, and the parent class and
                // notification icon are taken from the first intent that supplies them; each is
                // stored in sharedArgs. showFinishNotification can fall back to the stored icon.
                if (this.launcherIcon == 0) {
                    this.launcherIcon = getResources().getIdentifier(
                            "ic_launcher",
                            "mipmap",
                            this.getPackageName()
                    );
                    EvnoMexService.sharedArgs.putInt(EvnoMexService.ARG_LAUNCHER_ICON, this.launcherIcon);
                }
                if (this.parentClass == null) {
                    this.parentClass = (Class<?>) intent.getSerializableExtra(EvnoMexService.ARG_MULTI_PARENT_CLASS);
                    EvnoMexService.sharedArgs.putSerializable(EvnoMexService.ARG_MULTI_PARENT_CLASS, this.parentClass);
                }
                if (this.notifIconId == 0) {
                    this.notifIconId = intent.getIntExtra(EvnoMexService.ARG_MULTI_NOTIF_ICON_ID, 0);
                    EvnoMexService.sharedArgs.putInt(EvnoMexService.ARG_MULTI_NOTIF_ICON_ID, this.notifIconId);
                }
                // A fresh run clears currentTask and starts the worker; startConversion releases
                // this lock while it waits. In an active run, only listeners learn of the new
                // tasks, and the worker reaches them when it next polls pendingTasks. If every
                // entry was rejected, tasksAdded stays false and nobody is notified.
                if (!serviceActive) {
                    EvnoMexService.currentTask = null;
                    startConversion();
                } else if (tasksAdded) {
                    for (ConvertListener listener : EvnoMexService.listeners) {
                        if (listener != null) {
                            listener.onTasksQueued(EvnoMexService.allTasks.subList(addedCount, EvnoMexService.allTasks.size()));
                        }
                    }
                }
            } else if (EvnoMexService.ACTION_CANCEL_PROCESS.equals(action)) {
                //Cancel only specific processId
                if (!serviceActive) {
                    releaseWakeLock();
                    mainHandler.removeCallbacks(foregroundRunnable);
                    stopForeground(true);
                    this.foregroundStarted = false;
                    stopSelf();
                    return;
                }
                // After a cancel-all, single cancels are ignored, because everything is already
                // being torn down.
                if (cancelled) {
                    return;
                }
                final String processId = intent.getStringExtra(EvnoMexService.ARG_MULTI_PROCESS_ID);
                if (processId != null) {
                    // The running task is cancelled only while its progress is below 100 and no
                    // finish message is queued, so that a task that is already completing is not
                    // turned into a cancellation.
                    if (EvnoMexService.currentTask != null
                            && TextUtils.equals(EvnoMexService.currentTask.processId, processId)) {
                        if (lastProgress != 100 && !serviceHandler.hasMessages(MSG_TASK_FINISHED)) {
                            serviceHandler.removeMessages(MSG_PROGRESS);
                            cancelCurrentTask();
                        }
                    } else {
                        // Only the first pending task with this id is removed, marked CANCEL and
                        // reported. An unknown id changes nothing.
                        Iterator<ConvertTask> iterator = EvnoMexService.pendingTasks.iterator();
                        while (iterator.hasNext()) {
                            ConvertTask task = iterator.next();
                            if (task != null && TextUtils.equals(task.processId, processId)) {
                                task.status = ConvertTask.TaskStatus.CANCEL;
                                iterator.remove();
                                finishedTasks.add(task);
                                dispatchTaskCancelled(task);
                                break;
                            }
                        }
                    }
                }
            } else if (EvnoMexService.ACTION_CANCEL_ALL.equals(action)) {
                // Set before any other step so that the worker loop and the FFmpeg callbacks stop
                // acting even while the rest of this branch runs.
                cancelled = true;
                if (!serviceActive) {
                    releaseWakeLock();
                    mainHandler.removeCallbacks(foregroundRunnable);
                    stopForeground(true);
                    this.foregroundStarted = false;
                    stopSelf();
                    return;
                }
                // Dropping queued worker and main-thread messages prevents the next task from
                // starting and keeps stale events from reaching listeners.
                if (this.workerHandler != null) {
                    this.workerHandler.removeMessages(WORKER_MSG_NEXT);
                }
                serviceHandler.removeMessages(MSG_PROGRESS);
                serviceHandler.removeMessages(MSG_TASK_CHANGED);
                serviceHandler.removeMessages(MSG_TASK_CANCELLED);
                serviceHandler.removeMessages(MSG_TASK_FINISHED);
                Iterator<ConvertTask> iterator = EvnoMexService.pendingTasks.iterator();
                while (iterator.hasNext()) {
                    ConvertTask task = iterator.next();
                    if (task == null) {
                        continue;
                    }
                    task.status = ConvertTask.TaskStatus.CANCEL;
                    iterator.remove();
                    finishedTasks.add(task);
                    dispatchTaskCancelled(task);
                }
                // When a task is running, this destroys its process. Because pendingTasks is empty
                // by now, it then schedules MSG_FINISHED after 200 ms, which ends the run.
                cancelCurrentTask();
            } else {
                // An intent with an unknown action only stops an idle service.
                if (!serviceActive) {
                    releaseWakeLock();
                    mainHandler.removeCallbacks(foregroundRunnable);
                    stopForeground(true);
                    this.foregroundStarted = false;
                    stopSelf();
                }
            }

        }

    }

    /**
     * Starts the worker thread and blocks until it has built its Looper and handler or has failed
     * to create FfmpegRunner. This is called from handleIntent inside synchronized (lock);
     * lock.wait() releases that monitor, so the worker can enter it to notifyAll. The loop on
     * workerStarting also absorbs spurious wakeups.
     */
    private void startConversion() {
        // The wake lock is taken before the worker starts so the CPU keeps running while the
        // screen is off. cancelled is reset here because a new run begins.
        acquireWakeLock();
        serviceActive = true;
        cancelled = false;
        this.workerStarting = true;
        this.worker = new Thread(workerLoop);
        this.worker.start();
        synchronized (lock) {
            while (this.workerStarting) {
                try {
                    lock.wait();
                } catch (InterruptedException ignored) {
                }
            }
        }
        // Listeners receive the live allTasks list. A null workerHandler means FfmpegRunner.create
        // failed in the worker, and the run then ends through reportPrepareError.
        for (ConvertListener listener : listeners) {
            if (listener != null) {
                listener.onStarted(allTasks);
            }
        }
        if (this.workerHandler != null) {
            this.workerHandler.sendEmptyMessage(WORKER_MSG_NEXT);
        } else {
            reportPrepareError();
        }
    }

    // On scoped storage, reserves the output path through MediaStore and points the task's command at it.
    @SuppressLint("NewApi")
    private boolean publishToMediaStore(ConvertTask task) {
        // Leaves the task unchanged and returns false when the device does not use scoped storage
        // or the task is not a VideoTask.
        if (!DeviceCompat.isScopedStorage()) return false;
        if (!(task instanceof VideoTask)) return false;

        final ContentResolver resolver = getContentResolver();
        Uri pendingUri;
        int attempts;

        try {
            VideoTask vt = (VideoTask) task;
            String outPath = vt.outputPath;
            String fileName = FileExtensions.getFileName(outPath);
            // The relative path is the media directory chosen from the file name, followed by the
            // task's subFolder.
            String relativePath = FileUtils.getMediaDirectory(fileName) + "/" + vt.subFolder;
            String mimeType = FileExtensions.getMimeType(new File(outPath));
            int mediaType = FileExtensions.getMediaType(outPath);
            attempts = 3;
            boolean isVideo = mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
            boolean isAudio = mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;

            if (fileName.endsWith(".3gp")) {
                mimeType = "video/3gpp";
            }
            if (mimeType == null) {
                mimeType = "";
            }
            if (!mimeType.startsWith("video/")
                    && !mimeType.startsWith("audio/")
                    && !mimeType.startsWith("image/")) {
                mimeType = isVideo ? "video/*" : (isAudio ? "audio/*" : "image/*");
            }

            ContentValues cv = new ContentValues();
            cv.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            cv.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            cv.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            cv.put(MediaStore.MediaColumns.IS_PENDING, 0);

            // The collection follows the final MIME prefix, so the wildcard chosen above decides
            // between the audio, video and image tables.
            Uri collection;
            if (mimeType.startsWith("audio")) {
                collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
            } else if (mimeType.startsWith("video")) {
                collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
            } else {
                collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
            }

            // An IllegalArgumentException from insert leaves pendingUri null, and the method
            // returns false with the path unchanged.
            pendingUri = null;
            try {
                pendingUri = resolver.insert(collection, cv);
            } catch (IllegalArgumentException ignored) {
            }
        } catch (Throwable ignore) {
            return false;
        }

        if (pendingUri == null) {
            return false;
        }

        // Reads the DATA column to learn the filesystem path that MediaStore gave the new entry.
        // Only this path is kept.
        try {
            Cursor c = resolver.query(pendingUri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null, null);
            try {
                if (c != null && c.moveToFirst()) {
                    String newPath = c.getString(0);
                    if (TextUtils.isEmpty(newPath)) {
                        resolver.delete(pendingUri, null, null);
                        return false;
                    }
                    // Deletes the row and any file at newPath so that FFmpeg can create the file
                    // there, re-querying up to the number of attempts. With attempts 3 and a row
                    // that never goes away, attempts drops 3, 2, 1, 0; the next pass has remaining
                    // -1 and returns false. If the first delete succeeds, remaining is 2 and the
                    // path is applied.
                    while (true) {
                        int remaining = attempts - 1;
                        if (attempts > 0) {
                            resolver.delete(pendingUri, null, null);
                            FileExtensions.delete(newPath);
                            Cursor check = resolver.query(pendingUri, null, null, null, null, null);
                            if (check != null) {
                                int count;
                                try {
                                    count = check.getCount();
                                } catch (Throwable e) {
                                    FileExtensions.closeQuietly(check);
                                    throw e;
                                }
                                if (count != 0) {
                                    // The entry is still there, try removing it again
                                    FileExtensions.closeQuietly(check);
                                    attempts = remaining;
                                    continue;
                                }
                            }
                            FileExtensions.closeQuietly(check);
                        }
                        if (remaining <= 0) {
                            return false;
                        }
                        // The last command argument is taken as the output path and replaced. Then
                        // every list entry with the same processId is given the new path and
                        // command, which covers entries that are separate objects from this task.
                        task.outputPath = newPath;
                        CommandBuilder.Editor editor = task.command.edit();
                        editor.get(editor.size() - 1).setValue(task.outputPath);
                        task.command = editor.build();

                        for (ConvertTask t : allTasks) {
                            if (TextUtils.equals(task.processId, t.processId)) {
                                t.outputPath = task.outputPath;
                                t.command = task.command;
                                break;
                            }
                        }
                        for (ConvertTask t : pendingTasks) {
                            if (TextUtils.equals(task.processId, t.processId)) {
                                t.outputPath = task.outputPath;
                                t.command = task.command;
                                break;
                            }
                        }
                        for (ConvertTask t : finishedTasks) {
                            if (TextUtils.equals(task.processId, t.processId)) {
                                t.outputPath = task.outputPath;
                                t.command = task.command;
                                break;
                            }
                        }
                        return true;
                    }
                }
                // The query returned no row, so the inserted entry is removed and the path stays
                // as it was.
                resolver.delete(pendingUri, null, null);
            } finally {
                FileExtensions.closeQuietly(c);
            }
            return false;
        } catch (Throwable ignore) {
        }
        // Any exception while handling the cursor ends here: the entry is deleted and the task
        // keeps its original path.
        resolver.delete(pendingUri, null, null);
        return false;
    }

    /**
     * Removes entries from the head of the queue, skipping nulls, and returns the first real task,
     * or null when the queue runs dry.
     */
    private ConvertTask pollPendingTask() {
        synchronized (lock) {
            List<ConvertTask> tasks = EvnoMexService.pendingTasks;
            while (!tasks.isEmpty()) {
                ConvertTask task = tasks.remove(0);
                if (task != null) {
                    return task;
                }
            }
        }
        return null;
    }

    /**
     * Converts FFmpeg's H:M:S time to milliseconds. "00:01:02.50" gives (0 + 60 + 2.5) × 1000 =
     * 62500. Fewer than three fields or a non-numeric field gives -1, which callers treat as "no
     * time".
     */
    private double parseTimeToMillis(String time) {
        if (time == null) {
            time = "";
        }
        String[] parts = time.split(":");
        if (parts.length < 3) {
            return -1.0;
        }
        try {
            double hours = Double.parseDouble(parts[0]) * 60.0 * 60.0;
            double minutes = Double.parseDouble(parts[1]) * 60.0;
            double seconds = Double.parseDouble(parts[2]);
            return (hours + minutes + seconds) * 1000.0;
        } catch (NumberFormatException ignore) {
        }
        return -1.0;
    }

    /**
     * Returns true when the parent directory already exists or mkdirs creates it. An empty path or
     * a path with no parent returns false, and the worker then fails the task.
     */
    private boolean ensureParentDirectory (String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File parent = new File(path).getParentFile();
        if (parent == null) {
            return false;
        }
        boolean created = (parent.exists() && parent.isDirectory()) || parent.mkdirs();
        if (!created && !parent.exists()) {
            return false;
        }
        return true;
    }

    /**
     * Reuses a lock that is already held. The partial wake lock has no timeout and stays held
     * until releaseWakeLock runs at shutdown.
     */
    private void acquireWakeLock() {
        if (this.wakeLock != null && this.wakeLock.isHeld()) {
            return;
        }
        PowerManager manager = (PowerManager) getSystemService(POWER_SERVICE);
        if (manager == null) {
            return;
        }
        this.wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeLock: EvnoMexService");
        this.wakeLock.acquire();
    }

    /**
     * The field is cleared only after a held lock is released; a lock that is not held keeps its
     * reference.
     */
    private void releaseWakeLock() {
        if (this.wakeLock != null) {
            if (this.wakeLock.isHeld()) {
                this.wakeLock.release();
                this.wakeLock = null;
            }

        }
    }


    /**
     * Acts only on a RUNNING current task. Under the lock it marks the task CANCEL, drops queued
     * messages, stores a copy in finishedTasks, kills FFmpeg, deletes the partial output and
     * reports the cancellation. Outside the lock it schedules the next task, or cleanup and
     * MSG_FINISHED.
     */
    private void cancelCurrentTask() {
        synchronized (lock) {
            if (EvnoMexService.currentTask != null && EvnoMexService.currentTask.status == ConvertTask.TaskStatus.RUNNING) {
                ConvertTask.TaskStatus status = EvnoMexService.currentTask.status = ConvertTask.TaskStatus.CANCEL;
                if (this.workerHandler != null) {
                    this.workerHandler.removeMessages(WORKER_MSG_NEXT);
                }
                serviceHandler.removeMessages(MSG_PROGRESS);
                serviceHandler.removeMessages(MSG_TASK_CHANGED);
                serviceHandler.removeMessages(MSG_TASK_FINISHED);
                ConvertTask task = ConvertTask.copyOf(EvnoMexService.currentTask);
                task.status = status;
                EvnoMexService.currentTask = null;
                finishedTasks.add(task);
                // destroy is repeated until exitValue becomes available, so the process has ended
                // before its output file is deleted.
                while (isProcessRunning(ffmpegProcess)) {
                    ffmpegProcess.destroy();
                }
                ffmpegProcess = null;
                FileExtensions.delete(task.outputPath);
                dispatchTaskCancelled(task);
            } else {
                return;
            }
        }
        // Reached only after a real cancellation, because the else branch above returns first.
        if (this.workerHandler != null) {
            this.workerHandler.removeMessages(WORKER_MSG_NEXT);
        }
        EvnoMexService.currentTask = null;

        if (this.workerHandler != null) {
            if (!pendingTasks.isEmpty()) {
                // The 200 ms delay gives the main thread time to deliver the cancellation before
                // the worker polls the next task.
                workerHandler.sendEmptyMessageDelayed(WORKER_MSG_NEXT, 200);
                return;
            }
        }
        // Nothing is left to run, so temporary files are cleaned and the run ends with a null
        // error.
        configureCache();
        serviceHandler.sendEmptyMessageDelayed(MSG_FINISHED, 200);
    }

    /**
     * Uses the application context and centres the toast, since a service has no window of its
     * own.
     */
    private void showToast(String message) {
        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    private void ensureCache() {
        if (this.cache == null) {
            this.cache = new CacheManager(this);
        }
    }

    /**
     * When enabled, marks temporary, log and cache files for removal, then collects and cleans
     * them. It runs whenever the queue empties.
     */
    private void configureCache() {
        if (!cacheEnabled) {
            return;
        }
        ensureCache();
        this.cache.setClearTempFiles(true);
        this.cache.setClearLogFiles(true);
        this.cache.setClearCacheFiles(true);
        this.cache.collect();
        this.cache.clean();
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel(String channelId) {
        NotificationManager manager = getNotificationManager();
        String channelName = getString(PROGRESS_CHANNEL_ID.equals(channelId) ? StringIds.progressChannelName : StringIds.finishChannelName);

        NotificationChannel channel = manager.getNotificationChannel(channelId);
        if (channel == null) {
            final int importance = PROGRESS_CHANNEL_ID.equals(channelId) ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT;
            channel = new NotificationChannel(channelId, channelName, importance);
            channel.enableLights(false);
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Runs on the main thread from MSG_PROGRESS. It skips a repeat of the same percent and any
     * call without a RUNNING task. The first post while not in the foreground uses
     * startForeground; later posts replace the notification with the same id.
     */
    private void showProgressNotification(int progress) {
        if (!EvnoMexService.serviceActive) {
            return;
        }

        synchronized (lock) {
            if (lastProgress == progress ||
                    currentTask == null ||
                    currentTask.status != ConvertTask.TaskStatus.RUNNING) {
                return;
            }
            String contentTitle = EvnoMexService.currentTask.title;
            lastProgress = progress;
            if (notificationView == null) {
                notificationView = new RemoteViews(getPackageName(), LayoutIds.notification);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel(EvnoMexService.PROGRESS_CHANNEL_ID);
            }
            // The builder is rebuilt only when the service is not yet in the foreground. Resetting
            // foregroundStarted makes the post below go through startForeground.
            if (!this.foregroundStarted || this.notificationBuilder == null) {
                notificationBuilder = new NotificationCompat.Builder(this, PROGRESS_CHANNEL_ID)
                        .setCustomContentView(notificationView)
                        .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                        .setOngoing(true)
                        .setContentTitle(contentTitle);

                this.foregroundStarted = false;
            }
            notificationBuilder.setSmallIcon(this.notifIconId);

            final Intent intent = new Intent(this, EvnoMexActivity.class);
            intent.putExtra("fromNotification", true);
            final TaskStackBuilder stackBuilder =
                    TaskStackBuilder.create(this);
            stackBuilder.addParentStack(EvnoMexActivity.class);
            stackBuilder.addNextIntent(intent);
            PendingIntent pendingIntent =
                    stackBuilder.getPendingIntent(1, PendingIntent.FLAG_UPDATE_CURRENT);

            notificationView.setViewVisibility(ViewIds.progressLayout, View.VISIBLE);
            notificationView.setViewVisibility(ViewIds.finishLayout, View.INVISIBLE);

            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setOnlyAlertOnce(true);
            notificationView.setTextViewText(ViewIds.time, DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));
            notificationView.setTextViewText(ViewIds.secondaryTime, DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));
            notificationView.setTextViewText(ViewIds.title, contentTitle);
            notificationView.setTextViewText(ViewIds.subtitle, getString(StringIds.progressSubtitle));
            notificationView.setImageViewResource(ViewIds.icon, this.launcherIcon);
            notificationView.setTextViewText(ViewIds.percent, progress + "%");
            notificationView.setProgressBar(ViewIds.progressBar, 100, progress, false);
            notificationView.setTextViewText(ViewIds.progressMax, "100%");
            notificationView.setTextViewText(ViewIds.progressTitle, contentTitle);
            try {
                Notification notification = notificationBuilder.build();
                if (!this.foregroundStarted) {
                    startForeground(NOTIF_ID, notification);
                    this.foregroundStarted = true;
                } else {
                    getNotificationManager().notify(NOTIF_ID, notification);
                }
                // Exceptions while posting are swallowed, so a notification failure never stops
                // the conversion.
                lastProgressTime = now();
            } catch (Throwable ignore) { }
        }
    }

    /**
     * Shows the "preparing" notification before any progress exists. handleIntent calls it, and so
     * does the delayed foregroundRunnable. If startForeground throws, foregroundStarted stays
     * false and a later call tries again.
     */
    public void showForegroundNotification() {
        if (notificationView == null) {
            notificationView = new RemoteViews(getPackageName(), LayoutIds.notification);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(EvnoMexService.PROGRESS_CHANNEL_ID);
        }
        if (!this.foregroundStarted || this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this, PROGRESS_CHANNEL_ID)
                    .setCustomContentView(this.notificationView)
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setSmallIcon(this.launcherIcon)
                    .setContentTitle(getString(StringIds.preparingTitle))
                    .setOngoing(true);

            this.foregroundStarted = false;
        }
        notificationView.setViewVisibility(ViewIds.progressLayout, View.INVISIBLE);
        notificationView.setViewVisibility(ViewIds.finishLayout, View.VISIBLE);
        notificationView.setImageViewResource(ViewIds.icon, this.launcherIcon);
        notificationView.setTextViewText(ViewIds.title, getString(StringIds.preparingTitle));
        notificationView.setTextViewText(ViewIds.subtitle, getString(StringIds.preparingSubtitle));

        try {
            startForeground(NOTIF_ID, notificationBuilder.build());
            this.foregroundStarted = true;
        } catch (Throwable ignore) { }
    }

    /**
     * On the main thread, listeners are called directly. From other threads, the event goes to the
     * front of serviceHandler's queue so that it comes before queued progress; the
     * MSG_TASK_CANCELLED case then calls this method again on the main thread.
     */
    private void dispatchTaskCancelled(ConvertTask task) {
        if (Looper.myLooper() == serviceHandler.getLooper()) {
            for (ConvertListener listener : listeners) {
                if (listener != null) {
                    listener.onTaskCancelled(task);
                }
            }
            return;
        }
        Message message = Message.obtain();
        message.what = MSG_TASK_CANCELLED;
        message.obj = task;
        serviceHandler.sendMessageAtFrontOfQueue(message);
    }

    /**
     * Resetting lastProgressTime lets the next task's first progress line through the one-second
     * throttle at once.
     */
    private void notifyTaskFinished(ConvertTask task) {
        lastProgressTime = -1;

        if (Looper.myLooper() == serviceHandler.getLooper()) {
            for (ConvertListener listener : listeners) {
                if (listener != null) {
                    listener.onTaskFinished(task);
                }
            }
            return;
        }
        Message message = Message.obtain();
        message.what = MSG_TASK_FINISHED;
        message.obj = task;
        serviceHandler.sendMessage(message);
    }

    // A process whose exit value is not yet available is still running
    private boolean isProcessRunning(Process process) {
        // No process has been started yet, which counts as not running.
        if (process == null) {
            return false;
        }
        try {
            process.exitValue();
            return false;
        } catch (IllegalThreadStateException e) {
            return true;
        }
    }

    private long now() {
        return System.currentTimeMillis();
    }

    private long lastProgressTime = -1;

    /**
     * Accepts only FFmpeg status lines that begin with frame= or size=, and reads the time after
     * "time=". With a duration of 120000 ms and time=00:01:00.00, the position is 60000 ms and the
     * percent is 50. Values above 100 are clamped, and the time is replaced by the formatted
     * duration.
     */
    private void parseProgress(String log) {
        synchronized (lock) {
            if (log == null) {
                return;
            }
            log = log.toLowerCase().trim();
            if (!(log.startsWith("frame=") || log.startsWith("size="))) {
                return;
            }
            Pattern pattern = Pattern.compile("(?<=time=)[ ]*[\\d:.]*");
            Matcher matcher = pattern.matcher(log);
            if (!matcher.find()) {
                return;
            }

            String timeStr = matcher.group().trim();
            double currentMillis = parseTimeToMillis(timeStr);
            if (currentMillis < 0) {
                return;
            }
            if (currentTask != null) {
                int totalDuration = currentTask.duration;
                // currentMillis is a double, so the division does not truncate; the percent is cut
                // to an int only when it is placed in arg1.
                double percent = (currentMillis / totalDuration) * 100;
                if (percent > 100) {
                    percent = 100;
                    timeStr = FileUtils.formatDuration("HH:mm:ss.SS", totalDuration);
                }
                long currentTime = now();
                // Progress is reported at most once per second, except when it reaches 100%
                if (percent < 0 || (!(percent == 100) && (currentTime - lastProgressTime) < 1000)) {
                    return;
                }
                lastProgressTime = currentTime;
                // Parsed again from timeStr so that a clamped time gives a position equal to the
                // task's duration.
                currentTask.position = (int) parseTimeToMillis(timeStr);
                // Listeners get a copy, so the worker can keep updating currentTask while the
                // message waits in the queue.
                final ConvertTask task = ConvertTask.copyOf(EvnoMexService.currentTask);
                Message message = Message.obtain();
                message.what = MSG_PROGRESS;
                message.obj = task;
                message.arg1 = (int) percent;
                serviceHandler.sendMessage(message);
            }
        }
    }

    /**
     * True between starting the worker thread and the end of its setup; startConversion waits on
     * lock until it turns false.
     */
    private boolean workerStarting;
    /**
     * Ignored after a cancel-all or when no task is RUNNING. Otherwise it marks the task SUCCESS
     * at full position, asks for a media scan of the output, records a copy and posts
     * MSG_TASK_FINISHED, whose handler then requests the next task.
     */
    private void completeCurrentTask() {
        synchronized (lock) {
            if (cancelled ||
                    currentTask == null || currentTask.status != ConvertTask.TaskStatus.RUNNING) {
                return;
            }
            //Remove Progress
            serviceHandler.removeMessages(MSG_PROGRESS);

            currentTask.position = currentTask.duration;
            currentTask.status = ConvertTask.TaskStatus.SUCCESS;

            FileUtils.scanFile(this, EvnoMexService.currentTask.outputPath);

            final ConvertTask task = ConvertTask.copyOf(EvnoMexService.currentTask);
            task.status = ConvertTask.TaskStatus.SUCCESS;
            finishedTasks.add(task);
            Message message = Message.obtain();
            message.obj = task;
            message.what = MSG_TASK_FINISHED;
            serviceHandler.sendMessage(message);
        }
    }

    /**
     * Records FAIL, or NO_LEFT_SPACE_ERROR when the no-space message was seen, deletes the partial
     * output and posts MSG_TASK_FINISHED, so that the queue moves on just as it does after a
     * success.
     */
    private void failCurrentTask() {
        if (this.cancelled) {
            return;
        }
        synchronized (lock) {
            if (currentTask != null && currentTask.status == ConvertTask.TaskStatus.RUNNING) {
                EvnoMexService.currentTask.status =
                        this.noSpaceLeft ?
                                ConvertTask.TaskStatus.NO_LEFT_SPACE_ERROR :
                                ConvertTask.TaskStatus.FAIL;
                FileExtensions.delete(EvnoMexService.currentTask.outputPath);
                final ConvertTask task = ConvertTask.copyOf(EvnoMexService.currentTask);
                task.status = this.noSpaceLeft ?
                        ConvertTask.TaskStatus.NO_LEFT_SPACE_ERROR :
                        ConvertTask.TaskStatus.FAIL;

                finishedTasks.add(task);
                //Remove Progress Msg
                serviceHandler.removeMessages(MSG_PROGRESS);
                Message message = serviceHandler.obtainMessage();
                message.what = MSG_TASK_FINISHED;
                message.obj = task;
                serviceHandler.sendMessage(message);
            }

        }
    }

    /**
     * Used when the worker could not create FfmpegRunner. The MSG_FINISHED handler turns the
     * exception into onConversionFailed.
     */
    private void reportPrepareError() {
        synchronized (lock) {
            Message message = Message.obtain();
            message.obj = new RuntimeException("Preparing ffmpeg error");
            message.what = MSG_FINISHED;
            serviceHandler.sendMessage(message);
        }
    }

    /**
     * Ends every run, whether it failed or completed. A normal finish sends MSG_FINISHED with no
     * obj, so error is null then. It quits the worker Looper, waits at most 300 ms for the thread,
     * leaves the foreground, shows the finish notification, reports to listeners with a copy of
     * allTasks, clears state and stops the service.
     */
    private void stopWithError(final Exception error) {
        synchronized (lock) {
            if (this.workerHandler != null) {
                if (pendingTasks != null) {
                    EvnoMexService.pendingTasks.clear();
                }
                if (isProcessRunning(ffmpegProcess)) {
                    ffmpegProcess.destroy();
                }
                ffmpegProcess = null;
                Looper workerLooper = workerHandler.getLooper();
                if (workerLooper != null) {
                    workerLooper.quit();
                }
            }
            if (this.worker != null) {
                try {
                    this.worker.join(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Cleared before the finish notification and listener calls, so any intent handled
            // afterwards treats the service as idle.
            serviceActive = false;
            releaseWakeLock();
            mainHandler.removeCallbacks(foregroundRunnable);
            stopForeground(true);
            this.foregroundStarted = false;

            showFinishNotification();
            for (ConvertListener listener : listeners) {
                final List<ConvertTask> clonedList = new ArrayList<>(EvnoMexService.allTasks);
                if (listener != null) {
                    listener.onConversionFailed(error, clonedList);
                }
            }
            EvnoMexService.serviceActive = false;
            this.foregroundStarted = false;
            workerHandler = null;
            worker = null;
            listeners.clear();
            EvnoMexService.pendingTasks.clear();
            EvnoMexService.finishedTasks.clear();
            this.stopSelf();
        }
    }

    /**
     * Runs on the worker thread. Each WORKER_MSG_NEXT starts at most one task, and the next
     * request arrives from the main thread once that task has finished.
     */
    private class ConversionHandler extends Handler {
        private ConversionHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            if (message.what == WORKER_MSG_NEXT) {
                // The worker waits for the main thread to drain cancel, progress, changed and
                // finished messages. Each task therefore starts only after listeners have seen the
                // previous task's last events.
                synchronized (lock) {
                    // Wait until the main thread has delivered all pending task messages; wait
                    // releases the lock, which the main thread takes to handle them.
                    while (serviceHandler.hasMessages(MSG_TASK_CANCELLED)
                            || serviceHandler.hasMessages(MSG_PROGRESS)
                            || serviceHandler.hasMessages(MSG_TASK_CHANGED)
                            || serviceHandler.hasMessages(MSG_TASK_FINISHED)) {
                        try {
                            lock.wait(10);
                        } catch (InterruptedException ignore) {
                        }
                    }

                    // After a cancel-all, no further task starts; the cancel path already
                    // scheduled the end of the run.
                    if (cancelled) {
                        return;
                    }

                    // An empty queue means the run is over, so the cache is cleaned and
                    // MSG_FINISHED is sent with no error.
                    EvnoMexService.currentTask = pollPendingTask();
                    if (EvnoMexService.currentTask == null) {
                        configureCache();
                        serviceHandler.sendEmptyMessage(MSG_FINISHED);
                        return;
                    }
                    // Without storage permission, the run ends at once: MSG_FINISHED with an
                    // IOException goes to the front of the main queue, and the polled task is then
                    // failed by that handler.
                    if (!PermissionsRequestActivity.hasStoragePermissions(EvnoMexService.this)) {
                        removeMessages(WORKER_MSG_NEXT);
                        Message errorMessage = Message.obtain();
                        errorMessage.obj = new IOException("Storage permission not granted");
                        errorMessage.what = MSG_FINISHED;
                        serviceHandler.sendMessageAtFrontOfQueue(errorMessage);
                    } else {
                        try {
                            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                        } catch (Throwable ignore) {
                        }
                        // Per-task state is reset so that the first percent is always shown and an
                        // earlier no-space error does not carry over.
                        lastProgress = -1;
                        noSpaceLeft = false;

                        try {
                            currentTask.status = ConvertTask.TaskStatus.RUNNING;
                            // Runs before the directory check because it may change outputPath to
                            // the path that MediaStore assigned.
                            boolean updated = publishToMediaStore(currentTask);
                            AppLog.d(
                                    "EvnoMexService",
                                    updated ?
                                            "changePathIfRequired: SUCCESS: " + currentTask.outputPath :
                                            "changePathIfRequired: FAILED: " + currentTask.outputPath
                            );
                            if (!ensureParentDirectory(currentTask.outputPath)) {
                                failCurrentTask();
                                return;
                            }

                        } catch (Throwable e) {
                            // An exception in the preparation step fails the task, or moves on to
                            // the next poll if currentTask has already been cleared.
                            if (currentTask == null) {
                                sendEmptyMessage(WORKER_MSG_NEXT);
                            } else {
                                failCurrentTask();
                            }
                            return;
                        }
                        // FFmpeg starts in a separate message on the worker thread, after the lock
                        // is released. The status is checked again because a cancel may arrive
                        // before the message runs.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (currentTask == null ||
                                            currentTask.status != ConvertTask.TaskStatus.RUNNING) {
                                        sendEmptyMessage(WORKER_MSG_NEXT);
                                        return;
                                    }
                                    // Completion is signalled through ffmpegCallback.onExit. An
                                    // exception here cancels the task if a process is already
                                    // running, and fails it otherwise.
                                    ffmpeg.execute(currentTask.command, ffmpegCallback);
                                }  catch (Throwable e) {
                                    if (isProcessRunning(ffmpegProcess)) {
                                        cancelCurrentTask();
                                    } else {
                                        failCurrentTask();
                                    }
                                }
                            }
                        });
                    }
                }
            }

        }

    }

    /**
     * Callbacks run on the main thread: onStarted and onTasksQueued come from handleIntent, and
     * the other callbacks come from serviceHandler or from a direct call made on the main looper.
     */
    public interface ConvertListener {
        void onStarted(List<ConvertTask> taskList);
        void onTaskChanged(ConvertTask oldTask, ConvertTask newTask);
        void onTaskProgress(ConvertTask task, int taskProgress);
        void onTaskFinished(ConvertTask task);
        void onTaskCancelled(ConvertTask task);
        void onTaskSkipped(ConvertTask task);
        void onTaskStarted(ConvertTask task);
        void onConversionFailed(Exception error, List<ConvertTask> allTask);
        void onTasksQueued(List<ConvertTask> newTasks);
    }

    private static final String PROGRESS_CHANNEL_ID = "com.galvolix.fmpegmediaconverter.PROGRESS_CHANNEL_ID";

    /**
     * Upper bound on tasks in one run, counting tasks already finished.
     */
    private static final int MAX_TASKS = 10;
    /**
     * Shares the value 1 with MSG_TASK_CHANGED, but it is only sent to workerHandler, a different
     * queue from serviceHandler's, so the two never mix.
     */
    private static final int WORKER_MSG_NEXT = 1;
    private static final int MSG_TASK_CHANGED = 1;
    private static final int MSG_PROGRESS = 2;
    private static final int MSG_TASK_FINISHED = 4;
    private static final int MSG_TASK_STARTED = 5;
    private static final int MSG_TASK_CANCELLED = 3;
    private static final int MSG_TASK_SKIPPED = 6;
    private static final int MSG_FINISHED = 7;


    /**
     * One id for the preparing, progress and finish notifications, so each of them replaces the
     * one before.
     */
    private static final int NOTIF_ID = 1;

    /**
     * Last percent shown, reset to -1 for each task. The single-task cancel compares it with 100
     * to leave a task that is about to complete alone.
     */
    private int lastProgress = -1;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean foregroundStarted = false;
    /**
     * Fallback for the 4-second timer set in onCreate; handleIntent and stopWithError remove it
     * once the foreground state is settled.
     */
    private final Runnable foregroundRunnable = new Runnable() {
        @Override
        public void run() {
            if (!foregroundStarted) {
                showForegroundNotification();
            }
        }
    };



    /**
     * Runs on the worker thread. It gives the thread a Looper, creates FfmpegRunner once and then
     * releases startConversion. If FfmpegRunner.create fails, workerStarting is still cleared so
     * startConversion does not wait forever.
     */
    Runnable workerLoop = new Runnable() {
        @Override
        public void run() {
            // The Looper must be prepared before a Handler can be bound to this thread.
            Looper.prepare();

            // FfmpegRunner is created once per service instance. On failure, workerHandler stays
            // null, which startConversion detects after the handshake.
            if (ffmpeg == null) {
                try {
                    ffmpeg = FfmpegRunner.create(EvnoMexService.this);
                } catch (Throwable throwable) {
                    workerStarting = false;
                    try {
                        synchronized (lock) {
                            lock.notifyAll();
                        }
                    } catch (IllegalMonitorStateException ignore) { }
                    ffmpeg = null;
                    return;
                }
            }
            workerHandler = new ConversionHandler(Looper.myLooper());
            workerStarting = false;

            try {
                synchronized (lock) {
                    lock.notifyAll();
                }
            } catch (IllegalMonitorStateException ignore) { }

            // Blocks and processes WORKER_MSG_NEXT and posted runnables until stopWithError quits
            // this Looper.
            Looper.loop();
        }
    };


    /**
     * Main-thread handler that turns worker and callback events into listener calls, notification
     * updates and queue steps.
     */
    private final Handler serviceHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                // A new FFmpeg process has started. Listeners get the most recent finished task,
                // or null for the first task, together with the new one.
                case MSG_TASK_CHANGED: {
                    final ConvertTask task = (ConvertTask) message.obj;
                    for (ConvertListener listener : EvnoMexService.listeners) {
                        if (listener != null) {
                            listener.onTaskChanged(EvnoMexService.finishedTasks.size() > 0
                                    ? EvnoMexService.finishedTasks.get(EvnoMexService.finishedTasks.size() - 1)
                                    : null, task);
                        }
                    }
                }
                break;
                case MSG_PROGRESS: {
                    final ConvertTask task = (ConvertTask) message.obj;
                    int progress = message.arg1;
                    showProgressNotification(progress);
                    for (ConvertListener listener : EvnoMexService.listeners) {
                        if (listener != null) {
                            listener.onTaskProgress(task, progress);
                        }
                    }
                }
                break;
                // Moves the queue forward: the next task is requested while pending tasks remain;
                // otherwise the cache is cleaned and the run finishes with no error.
                case MSG_TASK_FINISHED: {
                    final ConvertTask task = (ConvertTask) message.obj;
                    if (task != null) {
                        notifyTaskFinished(task);
                        if (!EvnoMexService.pendingTasks.isEmpty()) {
                            EvnoMexService.this.workerHandler.sendEmptyMessage(WORKER_MSG_NEXT);
                        } else {
                            configureCache();
                            EvnoMexService.this.workerHandler.removeMessages(WORKER_MSG_NEXT);
                            serviceHandler.sendEmptyMessage(MSG_FINISHED);
                        }
                    }
                }
                break;
                case MSG_TASK_STARTED: {
                    final ConvertTask task = (ConvertTask) message.obj;
                    for (ConvertListener listener : EvnoMexService.listeners) {
                        if (listener != null) {
                            listener.onTaskStarted(task);
                        }
                    }
                }
                break;
                case MSG_TASK_SKIPPED: {
                    final ConvertTask task = (ConvertTask) message.obj;
                    for (ConvertListener listener : EvnoMexService.listeners) {
                        if (listener != null) {
                            listener.onTaskSkipped(task);
                        }
                    }
                }
                break;
                // Reaches dispatchTaskCancelled on the main looper, so the listeners are called
                // directly this time.
                case MSG_TASK_CANCELLED: {
                    final ConvertTask task = (ConvertTask) message.obj;
                    dispatchTaskCancelled(task);
                }
                break;
                // Ends the run: queued events are dropped, remaining pending tasks and a RUNNING
                // task are reported as FAIL, and stopWithError receives obj, which is null after a
                // normal finish.
                case MSG_FINISHED: {
                    serviceHandler.removeMessages(MSG_PROGRESS);
                    serviceHandler.removeMessages(MSG_TASK_FINISHED);
                    serviceHandler.removeMessages(MSG_TASK_CANCELLED);
                    serviceHandler.removeMessages(MSG_TASK_CHANGED);

                    for (ConvertTask task : pendingTasks) {
                        if (task == null) {
                            continue;
                        }
                        task.status = ConvertTask.TaskStatus.FAIL;
                        notifyTaskFinished(task);
                    }

                    if (currentTask != null && currentTask.status == ConvertTask.TaskStatus.RUNNING) {
                        ConvertTask.TaskStatus status = currentTask.status = ConvertTask.TaskStatus.FAIL;
                        ConvertTask task = ConvertTask.copyOf(EvnoMexService.currentTask);
                        task.status = status;
                        EvnoMexService.finishedTasks.add(task);

                        notifyTaskFinished(task);
                    }

                    // Pending tasks go into finishedTasks as the original objects, already marked
                    // FAIL above, not as copies.
                    finishedTasks.addAll(pendingTasks);
                    EvnoMexService.pendingTasks.clear();
                    EvnoMexService.currentTask = null;
                    stopWithError((Exception) message.obj);

                }
                break;
            }
        }
    };

    /**
     * Hooks that FfmpegRunner.execute calls with the process, each output line and the exit code.
     * Each hook returns early when the current task is not RUNNING or the run was cancelled.
     */
    private final FfmpegCallback ffmpegCallback = new FfmpegCallback() {

        @Override
        public void onProcessStarted(Process process) {
            lastProgressTime = -1;

            if (EvnoMexService.currentTask == null ||
                    EvnoMexService.currentTask.status != ConvertTask.TaskStatus.RUNNING) {
                return;
            }

            if (cancelled) {
                return;
            }

            // The process is kept so that a cancel can destroy it. MSG_TASK_CHANGED tells
            // listeners that this task is now running.
            ffmpegProcess = process;
            ConvertTask task = ConvertTask.copyOf(EvnoMexService.currentTask);

            Message message = Message.obtain();
            message.what = EvnoMexService.MSG_TASK_CHANGED;
            message.obj = task;
            serviceHandler.sendMessage(message);
        }

        @Override
        public void onExit(int exitCode) {
            lastProgressTime = -1;

            if (EvnoMexService.currentTask == null
                    || currentTask.status != ConvertTask.TaskStatus.RUNNING) {
                return;
            }

            if (cancelled) {
                return;
            }

            // Exit code 0 counts as success; any other code fails the task, and noSpaceLeft
            // decides which failure status is used.
            if (exitCode == 0) {
                completeCurrentTask();
            } else {
                failCurrentTask();
            }
        }

        @Override
        public void onOutput(String log) {
            AppLog.d("FFmpegShell", log);
            if (EvnoMexService.currentTask == null
                    || currentTask.status != ConvertTask.TaskStatus.RUNNING) {
                //Nothing To Do
                return;
            }

            if (cancelled) {
                return;
            }

            if (log == null || TextUtils.isEmpty(log) || TextUtils.isEmpty(log.trim())) {
                return;
            }

            // Only sets the flag; the failure itself is decided by the exit code in onExit.
            if (log.toLowerCase().contains(noSpaceMessage)) {
                noSpaceLeft = true;
            }

            parseProgress(log);
        }
    };

}
