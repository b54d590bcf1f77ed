/*
 * These Robolectric tests drive clip picking, clip reading and the merge screen end to end. Before
 * any test runs, the ffmpeg binary builds real clips and a text file in a temp directory. Their
 * paths live in static fields that FakeMediaStore and every test read. Each test gets activities
 * by building them from the intents that shadows captured, and it forwards results between them by
 * hand. Wherever an answer arrives later (loaded rows, dialogs), the test polls the main looper
 * for up to 400 × 50 ms = 20 s before it asserts.
 */
package com.galvolix.videomerger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galvolix.mediapicker.view.activity.MediaPickActivity;
import com.galvolix.mediapicker.view.activity.PermissionsRequestActivity;
import com.galvolix.videomerger.activity.MergeActivity;
import com.galvolix.videomerger.adapter.MergerListAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import files.FileExtensions;
import loader.MediaInfoLoader;
import model.PresetConfig;
import utils.FileUtils;

/**
 * Picking clips, reading them with ffmpeg, the merge list and remote merge.
 */
@RunWith(RobolectricTestRunner.class)
public class MergeListTest {
    /**
     * Temp directory for the generated clips; the big.mp4 and copy.mp4 made during tests are
     * written here too.
     */
    private static File dir;
    /** h264 320x240 25 fps with aac audio, 1 s. */
    private static String withAudio;
    /** h264 320x240 29.97 fps, no audio, rotated 90 degrees, 1 s. */
    private static String rotated;
    /**
     * Path of a plain text file that can't be read as video, used to reach the loader's failure
     * path and the read-error dialog.
     */
    private static String text;

    /**
     * Fresh for each test, set in setUp.
     */
    private Application app;

    /**
     * Runs once for the class and needs ffmpeg on the PATH; any non-zero exit fails the assertion
     * inside ffmpeg() and so every test. With -t 1 each clip lasts 1 s, which the 1000 ms and
     * "0:01" checks rely on.
     */
    @BeforeClass
    public static void makeClips() throws Exception {
        dir = Files.createTempDirectory("clips").toFile();
        withAudio = new File(dir, "a.mp4").getPath();
        rotated = new File(dir, "b.mp4").getPath();
        String plain = new File(dir, "plain.mp4").getPath();
        // Two generated inputs (test pattern video and a sine tone); -shortest ends at the shorter
        // one and -t 1 caps both at one second.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-f", "lavfi", "-i", "sine",
                "-t", "1", "-shortest", "-pix_fmt", "yuv420p", withAudio);
        // A rate of 30000/1001 gives the 29.97 fps the loader test expects; this clip has no audio
        // input, so hasAudio() is false for it.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240:rate=30000/1001", "-t", "1", "-pix_fmt", "yuv420p", plain);
        // Stream copy keeps the frames and rate of plain unchanged and only adds rotate=90 to the
        // first video stream, which the loader reports as rotation "90".
        ffmpeg("-i", plain, "-c", "copy", "-metadata:s:v:0", "rotate=90", rotated);
        File txt = new File(dir, "notes.txt");
        Files.write(txt.toPath(), "not a video".getBytes("UTF-8"));
        text = txt.getPath();
    }

    /**
     * Prepends -v error, so only errors are printed, and -y, so outputs left in the directory are
     * overwritten without a prompt. inheritIO shows ffmpeg's output in the test log, and waitFor
     * blocks until the process exits.
     */
    private static void ffmpeg(String... args) throws Exception {
        ArrayList<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        cmd.addAll(Arrays.asList(args));
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    /** MediaStore's video table with the two clips, newest first. */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Returning true reports that the provider loaded.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores the uri, selection and sort and always returns the same two rows, withAudio
         * first, so the picker's position 0 is "a.mp4". Each row carries exactly two values, so
         * the caller's projection must name two columns or MatrixCursor.addRow throws
         * IllegalArgumentException.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{withAudio, "a.mp4"});
            cursor.addRow(new Object[]{rotated, "b.mp4"});
            return cursor;
        }

        /**
         * The remaining operations do nothing: no type, no inserts, and zero rows changed.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Registers FakeMediaStore under the "media" authority before each test, so the picker's media
     * queries land on it.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
    }

    private void grantStorage() {
        // With the permissions already held, the permission screen finishes during its own setup
        // (see answerPermission).
        shadowOf(app).grantPermissions(PermissionsRequestActivity.STORAGE_PERMISSIONS);
    }

    /** Runs the permission screen the picker started and hands its result back to the picker. */
    private PermissionsRequestActivity answerPermission(MediaPickActivity picker) {
        // Takes the intent off the queue and requires that the picker's first launch was the
        // permission screen.
        ShadowActivity.IntentForResult request = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(PermissionsRequestActivity.class.getName(), request.intent.getComponent().getClassName());
        PermissionsRequestActivity permissions =
                Robolectric.buildActivity(PermissionsRequestActivity.class, request.intent).setup().get();
        // If the screen finished by itself, its result code goes back to the picker. Otherwise it
        // stays open and the caller answers it, as the refusal test does.
        if (permissions.isFinishing()) {
            shadowOf(picker).receiveResult(request.intent, shadowOf(permissions).getResultCode(), null);
        }
        return permissions;
    }

    /** Ticks the picker's rows at the given positions and taps the done button. */
    private static void pick(MediaPickActivity picker, int... positions) {
        // Assumes the picker's layout puts the ListView at child 0 of its root and the done button
        // at child 1; changing that layout breaks pick().
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) root.getChildAt(0);
        // Both rows come from FakeMediaStore.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("a.mp4", list.getAdapter().getItem(0));
        for (int position : positions) {
            // Passes a null view and reuses the position as the row id.
            list.performItemClick(null, position, position);
        }
        root.getChildAt(1).performClick();
    }

    private static ListView list(Activity merge) {
        // The merge screen's clip list.
        return (ListView) merge.findViewById(R.id.d_list);
    }

    /** Waits for MediaInfoLoader's answer until the list holds count rows, then lays the rows out. */
    private static void awaitRows(Activity merge, int count) throws InterruptedException {
        ListView list = list(merge);
        // Stops early once the count matches; each pass runs whatever the loader posted to the
        // main looper.
        for (int i = 0; i < 400 && rows(list) != count; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, rows(list));
        // The extra 100 ms lets layout run so getChildAt finds the row views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static int rows(ListView list) {
        // The add button sits in a footer that the adapter counts, so it is subtracted. A list
        // with only the footer gives 1 - 1 = 0 rows.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    private static String rowText(ListView list, int position, int id) {
        // getChildAt counts visible children, so it equals the adapter position only while the
        // list is scrolled to the top.
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    private static ActivityController<MergeActivity> openMerge(Intent intent) {
        return Robolectric.buildActivity(MergeActivity.class, intent).setup();
    }

    private static Intent withPaths(String... paths) {
        // The same extras the picker sends back (checked in the first test), so this opens the
        // merge screen straight on the given paths.
        return new Intent(RuntimeEnvironment.getApplication(), MergeActivity.class)
                .putExtra("ARG_RETURN_DATA", true)
                .putStringArrayListExtra("data", new ArrayList<>(Arrays.asList(paths)));
    }

    @Test
    public void pickedClipsFillTheMergeList() throws Exception {
        grantStorage();
        // The merge screen opened plainly starts the standalone picker and closes.
        MergeActivity first = openMerge(new Intent(app, MergeActivity.class)).get();
        // Starting with no paths, the screen launches the picker and finishes itself.
        assertTrue(first.isFinishing());
        Intent pickIntent = shadowOf(first).getNextStartedActivity();
        MediaPickActivity picker = Robolectric.buildActivity(MediaPickActivity.class, pickIntent).setup().get();
        answerPermission(picker);
        // Ticks position 1 before 0, yet the paths come back as [withAudio, rotated]: list order,
        // not tick order.
        pick(picker, 1, 0);

        // The picker opens the merge screen with the ticked paths, in list order.
        Intent back = shadowOf(picker).getNextStartedActivity();
        assertTrue(picker.isFinishing());
        assertEquals(MergeActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("ARG_RETURN_DATA", false));
        assertEquals(Arrays.asList(withAudio, rotated), back.getStringArrayListExtra("data"));

        MergeActivity merge = openMerge(back).get();
        awaitRows(merge, 2);
        ListView list = list(merge);
        assertEquals("0:01", rowText(list, 0, R.id.video_duration));
        assertEquals("mp4", rowText(list, 0, R.id.video_title));
        // Expected size text is the formatted byte count with its spaces removed.
        assertEquals(FileExtensions.formatFileSize(new File(withAudio).length()).replace(" ", ""),
                rowText(list, 0, R.id.video_size));
        // A clip past 2 GB shows its whole size.
        File big = new File(dir, "big.mp4");
        // A copy of a real clip, so its first bytes are still a readable mp4.
        Files.copy(new File(withAudio).toPath(), big.toPath());
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // 3L << 30 = 3 × 1,073,741,824 = 3,221,225,472 bytes, above the int maximum of
            // 2,147,483,647, shown as "3.0GB".
            file.setLength(3L << 30);
        }
        MergeActivity large = openMerge(withPaths(big.getPath())).get();
        awaitRows(large, 1);
        assertEquals("3.0GB", rowText(list(large), 0, R.id.video_size));
        big.delete();

        // The footer's add button picks more through request 301; they are appended.
        merge.findViewById(R.id.add_item).performClick();
        ShadowActivity.IntentForResult more = shadowOf(merge).getNextStartedActivityForResult();
        // The merge screen asks for more clips with request code 301.
        assertEquals(301, more.requestCode);
        MediaPickActivity picker2 = Robolectric.buildActivity(MediaPickActivity.class, more.intent).setup().get();
        answerPermission(picker2);
        pick(picker2, 1);
        // Opened for a result, the picker answers with RESULT_OK and the ticked paths instead of
        // starting the merge screen.
        assertEquals(Activity.RESULT_OK, shadowOf(picker2).getResultCode());
        Intent result = shadowOf(picker2).getResultIntent();
        assertEquals(Arrays.asList(rotated), result.getStringArrayListExtra("data"));
        // Delivers the picker's answer to the merge screen as the 301 result.
        shadowOf(merge).receiveResult(more.intent, Activity.RESULT_OK, result);
        awaitRows(merge, 3);
        // The new clip is appended after the two already there.
        assertEquals(rotated, ((MergerListAdapter.class.cast(adapter(list)))).getItem(2).getPath());
    }

    private static Object adapter(ListView list) {
        // The footer makes the ListView wrap the merge adapter in a HeaderViewListAdapter.
        return ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    @Test
    public void refusedPermissionFinishesThePickerWithNoPaths() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = MediaPickActivity.createIntent(caller, 0, 0, null, null, true, null);
        MediaPickActivity picker = Robolectric.buildActivity(MediaPickActivity.class, intent).setup().get();
        // Peek leaves the request in the queue, so answerPermission can still take it while this
        // copy keeps the intent for the manual result and the second launch.
        ShadowActivity.IntentForResult request = shadowOf(picker).peekNextStartedActivityForResult();
        PermissionsRequestActivity permissions = answerPermission(picker);
        // The first refusal of the system request ends the permission screen with RESULT_CANCELED.
        assertFalse(permissions.isFinishing());
        String[] asked = PermissionsRequestActivity.STORAGE_PERMISSIONS;
        // Request code 1, with one denial for each entry of the two-element result array.
        permissions.onRequestPermissionsResult(1, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(permissions.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(permissions).getResultCode());
        // Forwards the cancellation by hand; the picker then finishes without a result intent.
        shadowOf(picker).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(picker.isFinishing());
        assertNull(shadowOf(picker).getResultIntent());
        // No started activity may carry paths after a refusal.
        for (Intent started; (started = shadowOf(picker).getNextStartedActivity()) != null; ) {
            assertFalse(started.hasExtra("data"));
        }

        // Asked again after the refusal, it offers the Settings screen with the picker's message.
        PermissionsRequestActivity again =
                Robolectric.buildActivity(PermissionsRequestActivity.class, request.intent).setup().get();
        // The latest dialog shown is the one the second launch opened after the earlier refusal.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.mpick_permission_settings),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work posted by the negative button's click before checking that the screen
        // finished.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isFinishing());
    }

    @Test
    public void loaderReadsClipFactsFromFfmpeg() throws Exception {
        // One-element arrays let the anonymous callback hand its results back to the test.
        final PresetConfig[][] loaded = new PresetConfig[1][];
        final boolean[] failed = new boolean[1];
        MediaInfoLoader.Callback callback = new MediaInfoLoader.Callback() {
            @Override
            public void onFailed() {
                failed[0] = true;
            }

            @Override
            public void onLoaded(PresetConfig... presets) {
                loaded[0] = presets;
            }
        };
        // Presets come back in argument order: index 0 is withAudio, index 1 is rotated.
        MediaInfoLoader.load(app, callback, withAudio, rotated);
        for (int i = 0; i < 400 && loaded[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        PresetConfig a = loaded[0][0];
        assertEquals(withAudio, a.path);
        // 1000 ms, from the -t 1 used when the clip was made.
        assertEquals(1000, a.durationMs);
        assertEquals("h264", a.codec);
        assertEquals("320x240", a.resolution);
        assertEquals("25 fps", a.frameRate);
        assertEquals("aac", a.audioCodec);
        // Checked with contains, so a container name that lists several formats still passes.
        assertTrue(a.container.contains("mp4"));
        assertTrue(a.hasAudio() && a.isValid());
        PresetConfig b = loaded[0][1];
        assertEquals("29.97 fps", b.frameRate);
        assertEquals("90", b.rotation);
        assertFalse(b.hasAudio());

        // The callback is reused; loaded[0] is already set, so this wait checks only the failure
        // flag.
        MediaInfoLoader.load(app, callback, text);
        for (int i = 0; i < 400 && !failed[0]; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(failed[0]);
    }

    @Test
    public void unreadableFileShowsTheReadError() throws Exception {
        assertReadError(openMerge(withPaths(text)).get());
    }

    private static void assertReadError(MergeActivity merge) throws InterruptedException {
        Dialog dialog = null;
        // Takes the first dialog shown within the 20 s poll.
        for (int i = 0; i < 400 && dialog == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertNotNull(dialog);
        assertEquals(merge.getString(R.string.read_file_failed),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // A failed read adds no rows.
        assertEquals(0, rows(list(merge)));
    }

    @Test
    public void rowsReorderDismissPlayAndDropDeletedClips() throws Exception {
        File copy = new File(dir, "copy.mp4");
        // REPLACE_EXISTING lets a copy left by an earlier run be overwritten instead of failing.
        Files.copy(new File(withAudio).toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        ActivityController<MergeActivity> controller = openMerge(withPaths(withAudio, rotated, copy.getPath()));
        MergeActivity merge = controller.get();
        awaitRows(merge, 3);
        ListView list = list(merge);
        MergerListAdapter adapter = (MergerListAdapter) adapter(list);

        // A long press drags the first row below the second: the merge order follows.
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View row = list.getChildAt(0);
        float x = row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        // The DOWN event is sent before the long press, so the list has a touch start when the
        // drag begins.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, list.getItemIdAtPosition(0));
        for (int step = 1; step <= 10; step++) {
            // Ten moves of 1/8 of a row height each, 1.25 rows in total, take the dragged row's
            // centre past the second row's centre.
            list.dispatchTouchEvent(MotionEvent.obtain(0, step * 10, MotionEvent.ACTION_MOVE, x, y + step * row.getHeight() / 8f, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_UP, x, y + 10 * row.getHeight() / 8f, 0));
        // One second for the drop to settle before the order is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(rotated, adapter.getItem(0).getPath());
        assertEquals(withAudio, adapter.getItem(1).getPath());

        // A swipe removes the row.
        ((DynamicListView) list).dismiss(0);
        // Two seconds for the dismiss animation to finish before rows are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, rows(list));
        assertEquals(withAudio, adapter.getItem(0).getPath());

        // A tap plays the clip through the app's FileProvider.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // The started activity is a chooser; the real ACTION_VIEW intent is inside its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(merge).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        assertEquals("com.galvolix.videomerger.fileprovider", view.getData().getAuthority());

        // A clip deleted while the screen was away drops out on resume.
        controller.pause();
        assertTrue(copy.delete());
        controller.resume();
        assertEquals(1, rows(list));
    }

    @Test
    public void remoteMergeOpensWithTheSharedClip() throws Exception {
        // A file Uri carried by the remote-merge action opens the screen on that one clip.
        Intent intent = new Intent("com.galvolix.videomerger.ACTION_REMOTE_MERGE", Uri.fromFile(new File(withAudio)))
                .setClass(app, MergeActivity.class);
        MergeActivity merge = openMerge(intent).get();
        assertFalse(merge.isFinishing());
        awaitRows(merge, 1);
        assertEquals(withAudio, ((MergerListAdapter) adapter(list(merge))).getItem(0).getPath());

        // A content URI with no file path behind it: the read error, no crash.
        Intent shared = new Intent("com.galvolix.videomerger.ACTION_REMOTE_MERGE")
                .setDataAndType(FileUtils.getUri(app, withAudio), "video/mp4").setPackage(app.getPackageName());
        // Proves the manifest's filter routes this action and type to MergeActivity within the
        // app's own package.
        ResolveInfo target = app.getPackageManager().resolveActivity(shared, 0);
        assertEquals(MergeActivity.class.getName(), target.activityInfo.name);
        assertReadError(openMerge(shared.setClassName(app, target.activityInfo.name)).get());
    }
}
