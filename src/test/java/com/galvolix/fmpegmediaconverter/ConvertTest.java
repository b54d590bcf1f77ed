/*
 * Runs real conversions under Robolectric and checks what each stage reports. A clip made once by
 * the host's ffmpeg feeds the tasks, a Recorder registered with EvnoMexService collects the
 * callbacks, and waitFor pumps the main looper until the run ends. Some tests start the progress
 * screen and then start the service with the intent the screen sent; others start the service with
 * tasks directly. The runner and report tests drive FfmpegRunner and ConvertReportActivity alone.
 * The clip and all outputs share one temp folder for the whole class.
 */
package com.galvolix.fmpegmediaconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.galvolix.fmpegmediaconverter.activity.ConvertReportActivity;
import com.galvolix.fmpegmediaconverter.activity.EvnoMexActivity;
import com.galvolix.fmpegmediaconverter.service.EvnoMexService;
import com.galvolix.videomerger.R;
import com.galvolix.videomerger.activity.MainActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import command.CommandBuilder;
import engine.FfmpegCallback;
import engine.FfmpegRunner;
import model.ConvertTask;
import model.VideoTask;
import res.ViewIds;

/**
 * Conversion end to end: the progress screen, EvnoMexService running Debian's ffmpeg, FfmpegRunner
 * and the report screen. Clips are made with ffmpeg.
 */
@RunWith(RobolectricTestRunner.class)
public class ConvertTest {
    /**
     * Shared by all tests; made in makeClip before any test runs and removed in removeClips.
     */
    private static File dir;
    private static File clip;

    private Application app;
    /**
     * JUnit builds a new instance for each test, so each test gets an empty Recorder.
     */
    private final Recorder recorder = new Recorder();

    @BeforeClass
    public static void makeClip() throws Exception {
        dir = Files.createTempDirectory("convert").toFile();
        clip = new File(dir, "clip.mp4");
        // Makes one second of 320x240 test pattern at 25 fps with a sine tone. -shortest stops at
        // the shorter stream, and ffmpeg's output goes to make.log in the same folder.
        Process p = new ProcessBuilder("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25",
                "-f", "lavfi", "-i", "sine", "-t", "1", "-shortest", "-pix_fmt", "yuv420p", clip.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "make.log")).start();
        // A non-zero exit means ffmpeg is missing or failed, and then every test that uses the
        // clip would prove nothing.
        assertEquals(0, p.waitFor());
    }

    @AfterClass
    public static void removeClips() {
        // Deletes only the folder's direct entries, then the folder itself.
        for (File file : dir.listFiles()) {
            file.delete();
        }
        dir.delete();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted for each test; the queue test denies write access again.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // addListener is static, so the recorder is registered before any service instance exists.
        EvnoMexService.addListener(recorder);
    }

    @Test
    public void progressScreenRunsTheTaskAndOpensTheReport() throws Exception {
        File out = new File(dir, "Merged/small.mp4");
        EvnoMexActivity activity = startScreen(command("-i", clip.getPath(), "-vf", "scale=160:120", out), out, 1000);
        EvnoMexService service = startService();

        // ended is set only in onConversionFailed, so the end of the run is reported there; a null
        // error at that point means success.
        waitFor(() -> recorder.ended);
        assertNull(recorder.error);
        assertEquals(ConvertTask.TaskStatus.SUCCESS, recorder.finished.get(0).status);
        // A finished task's position equals its duration, 1000 ms.
        assertEquals(1000, recorder.finished.get(0).position);
        assertTrue(new File(recorder.finished.get(0).outputPath).length() > 0);
        // Progress comes from ffmpeg's time= lines (the first one, e.g. time=00:00:00.04, gives 4 %).
        assertTrue(recorder.progress.get(0) > 0 && recorder.progress.get(0) <= 100);
        // When done, the service is no longer running but has left a notification behind.
        assertFalse(EvnoMexService.isRunning());
        assertFalse(shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().isEmpty());

        // On finish, the progress screen starts the report and finishes itself.
        Intent report = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConvertReportActivity.class.getName(), report.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The report is built from the same intent the progress screen started.
        ConvertReportActivity reportScreen = Robolectric.buildActivity(ConvertReportActivity.class, report).setup().get();
        View row = row(reportScreen, 0);
        // Report rows show the name of the output file.
        assertEquals(new File(recorder.finished.get(0).outputPath).getName(), ((TextView) row.findViewById(ViewIds.fileName)).getText().toString());
    }

    @Test
    public void stopButtonCancelsTheRunningTaskAndBackReturnsToTheParent() throws Exception {
        File out = new File(dir, "long.mp4");
        // -re makes ffmpeg read the synthetic source at its real rate, so the 60 s job keeps
        // running long enough to be cancelled.
        EvnoMexActivity activity = startScreen(command("-re", "-f", "lavfi", "-i", "testsrc=rate=25", "-t", "60", out), out, 60000);
        EvnoMexService service = startService();
        // The first progress report shows that ffmpeg is running and has opened the output.
        waitFor(() -> !recorder.progress.isEmpty());
        File output = new File(EvnoMexService.getAllTasks().get(0).outputPath);
        assertTrue(output.exists());
        ListView list = activity.findViewById(ViewIds.listView);
        assertEquals(1, list.getAdapter().getCount());
        // The status line shows the task title, here the output's name as passed by startScreen.
        assertEquals("long.mp4", ((TextView) activity.findViewById(ViewIds.statusTextView)).getText().toString());
        // Rebuilding the menu and idling the looper let the toolbar's toggle show the running
        // state.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        TextView toggle = (TextView) toolbar.getMenu().findItem(ViewIds.toggle).getActionView();
        assertEquals(app.getString(R.string.stop_conversion), toggle.getText().toString());

        activity.findViewById(ViewIds.startButton).performClick();
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(EvnoMexService.ACTION_CANCEL_PROCESS, cancel.getAction());
        // Robolectric records started services instead of delivering them, so the test passes the
        // cancel intent to onStartCommand itself. It uses start id 2, after the first start's 1.
        service.onStartCommand(cancel, 0, 2);

        waitFor(() -> recorder.ended);
        assertEquals(ConvertTask.TaskStatus.CANCEL, recorder.cancelled.get(0).status);
        // Cancelling deletes the partial output.
        assertFalse(output.exists());
        // The screen's list item shows the cancel too.
        assertEquals(ConvertTask.TaskStatus.CANCEL, ((ConvertTask) list.getAdapter().getItem(0)).status);

        activity.onBackPressed();
        // Back goes to the parent class given to createIntent, MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failingCommandFailsDeletesItsOutputAndCleansTheCache() throws Exception {
        File out = new File(dir, "broken.mp4");
        // A one-byte file sits where the failing task writes, so the test can see that it gets
        // deleted.
        Files.write(out.toPath(), new byte[]{1});
        // The name matches CacheManager's temp-file rule, and the file must be gone once the run
        // ends with the cache option on.
        File temp = new File(app.getCacheDir(), "concat.tmp");
        Files.write(temp.toPath(), new byte[]{1});
        EvnoMexService.setCacheEnabled(true);

        File ok = new File(dir, "ok.mp4");
        // The first task succeeds; the second reads a file that does not exist, so ffmpeg fails.
        startService(ConvertTask.fromCommand(command("-i", clip.getPath(), ok), ok.getPath(), 1000),
                ConvertTask.fromCommand(command("-i", new File(dir, "missing.mp4").getPath(), out), out.getPath(), 1000));
        waitFor(() -> recorder.ended);
        // finished holds both tasks in order, and index 1 is the failing one.
        assertEquals(ConvertTask.TaskStatus.FAIL, recorder.finished.get(1).status);
        // The second task's change names the first, finished one as the task it replaces.
        assertEquals(Arrays.asList(null, ConvertTask.TaskStatus.SUCCESS), recorder.replacedStatus);
        assertFalse(out.exists());
        assertFalse(temp.exists());
    }

    @Test
    public void queueSkipsTasksWithoutDurationCapsAtTenAndNeedsStoragePermission() throws Exception {
        // Denied before starting so that the run stops at the permission check.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ConvertTask[] tasks = new ConvertTask[12];
        for (int i = 0; i < tasks.length; i++) {
            File out = new File(dir, "q" + i + ".mp4");
            // q0 gets duration 0 and the rest get 1000, so q0 is the one dropped for lacking a
            // duration.
            tasks[i] = VideoTask.create(command("-i", clip.getPath(), out), out.getPath(), i == 0 ? 0 : 1000, "q" + i);
        }
        startService(tasks);
        List<ConvertTask> queued = new ArrayList<>(EvnoMexService.getAllTasks());
        // Of the eleven tasks with a duration only ten are kept, starting with q1.
        assertEquals(10, queued.size());
        assertEquals("q1", queued.get(0).title);
        // The toast text is filled with the limit, 10.
        assertEquals(app.getString(R.string.max_tasks_reached, 10), ShadowToast.getTextOfLatestToast());

        waitFor(() -> recorder.ended);
        // The permission failure is reported as the run's error.
        assertEquals("Storage permission not granted", recorder.error.getMessage());
        // The run ends before the first task; the nine still pending are reported as failed.
        assertEquals(9, recorder.finished.size());
        for (ConvertTask task : recorder.finished) {
            assertEquals(ConvertTask.TaskStatus.FAIL, task.status);
        }
    }

    @Test
    public void runnerSplitsOutputLinesAndReportsTheExitCode() throws Exception {
        final List<String> lines = new ArrayList<>();
        // MIN_VALUE marks that onExit has not been called yet.
        final int[] exit = {Integer.MIN_VALUE};
        final Process[] started = new Process[1];
        CommandBuilder.Builder builder = new CommandBuilder.Builder();
        // The shell prints frame=1, a carriage return, frame=2 and err on stderr, then exits with
        // 3. Getting three lines back means both \r and \n end a line.
        builder.addArg("-c", "printf 'frame=1\\rframe=2\\nerr\\n' >&2; exit 3");
        // Points the runner at /bin/sh instead of ffmpeg. It is cleared in finally so that later
        // tests use ffmpeg again.
        System.setProperty("ffmpeg.path", "/bin/sh");
        try {
            FfmpegRunner.create(app).execute(builder.build(), new FfmpegCallback() {
                @Override
                public void onProcessStarted(Process process) {
                    started[0] = process;
                }

                @Override
                public void onOutput(String log) {
                    lines.add(log);
                }

                @Override
                public void onExit(int exitCode) {
                    exit[0] = exitCode;
                }
            });
        } finally {
            System.clearProperty("ffmpeg.path");
        }
        // The exit code arrives through the callback, so the test polls for it.
        waitFor(() -> exit[0] != Integer.MIN_VALUE);
        assertNotNull(started[0]);
        assertEquals(3, exit[0]);
        assertEquals("[frame=1, frame=2, err]", lines.toString());
    }

    @Test
    public void reportShowsResultsOpensAndSharesFiles() throws Exception {
        File gone = new File(dir, "gone.mp4");
        // ok's output is the clip itself, which exists; missing's output, gone.mp4, never exists.
        ConvertTask ok = ConvertTask.fromCommand(command("-i", clip.getPath(), clip), clip.getPath(), 1000);
        ConvertTask missing = ConvertTask.fromCommand(command("-i", clip.getPath(), gone), gone.getPath(), 1000);
        // Both are marked SUCCESS, so any difference between the rows comes from the files on
        // disk.
        ok.status = missing.status = ConvertTask.TaskStatus.SUCCESS;
        ConvertReportActivity report = Robolectric.buildActivity(ConvertReportActivity.class,
                ConvertReportActivity.createIntent(app, new ConvertTask[]{ok, missing}, null)).setup().get();

        View first = row(report, 0);
        assertEquals(View.VISIBLE, first.findViewById(ViewIds.openArea).getVisibility());
        // The info text is filled in for the existing file.
        assertTrue(((TextView) first.findViewById(ViewIds.info)).getText().length() > 0);
        View second = row(report, 1);
        assertEquals(app.getString(R.string.file_not_found), ((TextView) second.findViewById(ViewIds.errorText)).getText().toString());
        assertEquals(View.GONE, second.findViewById(ViewIds.openArea).getVisibility());

        // open: a video goes to the video player
        first.findViewById(ViewIds.openButton).performClick();
        // Open starts a chooser, and the intent it wraps is in EXTRA_INTENT.
        Intent open = shadowOf(report).getNextStartedActivity();
        Intent view = open.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());

        // share: the file goes out through the FileProvider
        ComponentName sharer = new ComponentName("org.example.share", "org.example.share.Share");
        // A fake activity that accepts ACTION_SEND of any type gives the share a target to resolve
        // to.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(sharer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(sharer, filter);
        // In report rows, the share action sits on the view with the cancelButton id.
        first.findViewById(ViewIds.cancelButton).performClick();
        Intent share = shadowOf(report).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.galvolix.videomerger.fileprovider", stream.getAuthority());
        // The FileProvider URI's path ends with the clip's absolute path.
        assertTrue(stream.getPath().endsWith(clip.getPath()));
    }

    /**
     * Every argument except the last is a plain value added with a null key. The last must be a
     * File, and it becomes the output.
     */
    private static CommandBuilder command(Object... args) {
        CommandBuilder.Builder builder = new CommandBuilder.Builder();
        for (int i = 0; i < args.length - 1; i++) {
            builder.addArg(null, (String) args[i]);
        }
        builder.addOutputFile(((File) args[args.length - 1]).getPath(), true);
        return builder.build();
    }

    private EvnoMexActivity startScreen(CommandBuilder command, File out, int duration) {
        // MainActivity is the parent that back returns to. The process list holds one task, titled
        // with the output's name.
        Intent intent = EvnoMexActivity.createIntent(app, MainActivity.class, R.drawable.video_merger_notification, null, null,
                EvnoMexActivity.ProcessListBuilder.create().addProcess(command, out.getPath(), duration, out.getName()));
        // setup takes the activity through create, start and resume; by then it has sent its start
        // intent to the service.
        ActivityController<EvnoMexActivity> controller = Robolectric.buildActivity(EvnoMexActivity.class, intent).setup();
        return controller.get();
    }

    /** Starts the service with what the progress screen sent, or with the given tasks. */
    private EvnoMexService startService(ConvertTask... tasks) {
        Intent intent = tasks.length > 0
                ? new Intent(app, EvnoMexService.class).setAction(EvnoMexService.ACTION_CONVERT)
                        .putExtra(EvnoMexService.ARG_MULTI_PROCESS_LIST, tasks)
                : shadowOf(app).getNextStartedService();
        // Uses start id 1; a later manual onStartCommand uses 2.
        return Robolectric.buildService(EvnoMexService.class, intent).create().startCommand(0, 1).get();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 30 s.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advancing the main looper by 50 ms runs posted callbacks and timers, and the real
            // sleep gives worker threads time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // One last idle runs the callbacks posted with the final change.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(ConvertReportActivity report, int position) {
        RecyclerView list = report.findViewById(R.id.report_list);
        // Needs the row to be laid out, which setup has done for these rows.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static class Recorder implements EvnoMexService.ConvertListener {
        final List<Integer> progress = new ArrayList<>();
        final List<ConvertTask> finished = new ArrayList<>();
        final List<ConvertTask> cancelled = new ArrayList<>();
        final List<ConvertTask.TaskStatus> replacedStatus = new ArrayList<>();
        /**
         * volatile so that the polling loop sees the write from whichever thread reports the end.
         */
        volatile boolean ended;
        Exception error;

        public void onStarted(List<ConvertTask> taskList) { }
        public void onTaskChanged(ConvertTask oldTask, ConvertTask newTask) {
            // Records the replaced task's status, or null when there is none.
            replacedStatus.add(oldTask == null ? null : oldTask.status);
        }
        public void onTaskProgress(ConvertTask task, int taskProgress) { progress.add(taskProgress); }
        public void onTaskFinished(ConvertTask task) { finished.add(task); }
        public void onTaskCancelled(ConvertTask task) { cancelled.add(task); }
        public void onTaskSkipped(ConvertTask task) { }
        public void onTaskStarted(ConvertTask task) { }
        public void onTasksQueued(List<ConvertTask> newTasks) { }

        public void onConversionFailed(Exception e, List<ConvertTask> allTask) {
            error = e;
            ended = true;
        }
    }
}
