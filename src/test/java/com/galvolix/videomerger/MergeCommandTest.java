/*
 * Exercises the merge screen end to end with a real ffmpeg on the host: clip renders short test
 * videos into a temporary folder, start opens MergeActivity on them and waits for their media
 * info, and the tests click through the option, export and save dialogs. save takes the
 * ConvertTask out of the intent sent to EvnoMexActivity; run executes its argument list with
 * ffmpeg and returns the probe text that duration parses. One further test checks that a
 * CommandBuilder survives a Parcel round trip and that editing a copy leaves the original alone.
 * The tests need an ffmpeg on the PATH with lavfi sources.
 */
package com.galvolix.videomerger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.galvolix.fmpegmediaconverter.activity.EvnoMexActivity;
import com.galvolix.videomerger.activity.MergeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import command.CommandBuilder;
import model.ConvertTask;

/** From MergeActivity's merge button through the dialogs to the ffmpeg command. */
@RunWith(RobolectricTestRunner.class)
public class MergeCommandTest {
    /**
     * A fresh folder per test, deleted afterwards, holds the generated clips.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fewerThanTwoClipsShowsToast() throws Exception {
        // One clip is enough to reach the too-few-clips branch, which shows a toast and opens no
        // dialog.
        MergeActivity activity = start(clip("a.mp4", "320x240", "1", true));
        activity.findViewById(R.id.btn_merge).performClick();
        assertEquals(activity.getString(R.string.choose_files_to_merge), ShadowToast.getTextOfLatestToast());
    }

    /** Matching clips: quick/slow dialog, ticked = stream copy, named in the save dialog. */
    @Test
    public void quickMergeCopiesStreams() throws Exception {
        // Same size, length and audio on both clips, so the quick/slow choice is offered instead
        // of export options.
        MergeActivity activity = start(clip("a.mp4", "320x240", "1", true), clip("b.mp4", "320x240", "1", true));
        activity.findViewById(R.id.btn_merge).performClick();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) options.findViewById(R.id.checkbox)).setChecked(true);
        click(options, DialogInterface.BUTTON_POSITIVE);

        ConvertTask task = save(activity, "joined");
        // The typed name gets ".mp4" and lands in a "Video Merger" folder under the public Movies
        // directory.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                "Video Merger/joined.mp4").getPath(), task.outputPath);
        List<String> args = task.command.getArgs();
        assertTrue(args.toString(), args.containsAll(Arrays.asList("concat", "-safe", "copy")));
        // The output path must be the last argument; run() and the service both take it from
        // there.
        assertEquals(task.outputPath, args.get(args.size() - 1));
        String info = run(args);
        // Two 1-second clips joined give about 2.0 s, within 0.1.
        assertEquals(2.0, duration(info), 0.1);
    }

    /** Other clips: export options at once (cancel does nothing), then a re-encode to the picks. */
    @Test
    public void exportOptionsReencode() throws Exception {
        // Different sizes and one clip without audio, so the export options open at once.
        MergeActivity activity = start(clip("c.mp4", "640x360", "0.6", false), clip("a.mp4", "320x240", "1", true));
        activity.findViewById(R.id.btn_merge).performClick();
        AlertDialog export = (AlertDialog) ShadowDialog.getLatestDialog();
        click(export, DialogInterface.BUTTON_NEGATIVE);
        // After cancel, the latest dialog is still the same one and no activity was started.
        assertSame(export, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.btn_merge).performClick();
        export = (AlertDialog) ShadowDialog.getLatestDialog();
        List<Spinner> spinners = new ArrayList<>();
        // find walks the dialog's views depth-first, so the spinners come in layout order:
        // resolution, quality, frame rate.
        find(export.getWindow().getDecorView(), Spinner.class, spinners);
        // 320x240 first, then the base list: index 2 is 720p; quality Medium; 60, 30, 25 fps -> 30.
        assertEquals(Arrays.asList(2, 1, 1), Arrays.asList(spinners.get(0).getSelectedItemPosition(),
                spinners.get(1).getSelectedItemPosition(), spinners.get(2).getSelectedItemPosition()));
        spinners.get(0).setSelection(7); // 720x405 (405p), an odd side
        spinners.get(1).setSelection(0); // Low
        spinners.get(2).setSelection(2); // 25 fps
        click(export, DialogInterface.BUTTON_POSITIVE);

        ConvertTask task = save(activity, null);
        assertTrue(task.outputPath, task.outputPath.matches(".*/Video Merger/VID-\\d+\\.mp4"));
        List<String> args = task.command.getArgs();
        // Checks the picks reached the command: scale to 720:405, a 25.0 frame rate, the 96k audio
        // bitrate and the mpeg4 encoder.
        assertTrue(args.toString(), args.toString().contains("scale=720:405") && args.contains("25.0")
                && args.contains("96k") && args.contains("mpeg4"));
        String info = run(args);
        // The clip without audio gets silence as long as itself.
        assertEquals(1.6, duration(info), 0.1);
        assertTrue(info, info.contains("720x405") && info.contains("Audio: aac"));
    }

    /** The command rides in the task as a Parcel; the service rewrites its last argument, the output. */
    @Test
    public void commandSurvivesParcelAndOutputEdit() {
        CommandBuilder.Builder builder = new CommandBuilder.Builder();
        builder.addArg("-i", "in.mp4");
        builder.addArg("-c", "copy");
        // Passing true puts "-y" before the output, as the expected list shows.
        builder.addOutputFile("out.mp4", true);
        Parcel parcel = Parcel.obtain();
        builder.build().writeToParcel(parcel, 0);
        // The read must start from the beginning of the written data.
        parcel.setDataPosition(0);
        CommandBuilder command = CommandBuilder.CREATOR.createFromParcel(parcel);
        CommandBuilder.Editor editor = command.edit();
        editor.get(editor.size() - 1).setValue("new.mp4");
        assertEquals(Arrays.asList("-i", "in.mp4", "-c", "copy", "-y", "new.mp4"), editor.build().getArgs());
        // The edit went to a new command; the parcelled copy still has "out.mp4" at index 5.
        assertEquals("out.mp4", command.getArgs().get(5));
    }

    private MergeActivity start(String... paths) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MergeActivity.class)
                .putExtra("ARG_RETURN_DATA", true)
                .putStringArrayListExtra("data", new ArrayList<>(Arrays.asList(paths)));
        MergeActivity activity = Robolectric.buildActivity(MergeActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.d_list);
        // MediaInfoLoader reads the clips with ffmpeg on its own thread; the list also holds the footer.
        for (int i = 0; i < 200 && list.getAdapter().getCount() < paths.length + 1; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(paths.length + 1, list.getAdapter().getCount());
        return activity;
    }

    /** Answers the save dialog (null keeps the offered name) and returns the task handed on. */
    private ConvertTask save(MergeActivity activity, String name) {
        // Lets the save dialog fragment, shown from a posted task, attach before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("SaveDialog")).getDialog();
        List<EditText> edits = new ArrayList<>();
        find(dialog.getWindow().getDecorView(), EditText.class, edits);
        assertTrue(edits.get(0).getText().toString().startsWith("VID-"));
        if (name != null) {
            edits.get(0).setText(name);
        }
        click((AlertDialog) dialog, DialogInterface.BUTTON_POSITIVE);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EvnoMexActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Only the first task in the array is returned.
        return (ConvertTask) next.getParcelableArrayExtra("ARG_MULTI_PROCESS_LIST")[0];
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends View> void find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    private String clip(String name, String size, String seconds, boolean audio) throws Exception {
        File file = new File(tmp.getRoot(), name);
        // lavfi testsrc draws a 25 fps picture of the given size; with audio a sine source is
        // added and -shortest stops at the video's end.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-f", "lavfi", "-i",
                "testsrc=size=" + size + ":rate=25"));
        if (audio) {
            cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "sine", "-shortest"));
        }
        // -t caps the length in seconds, and yuv420p keeps the pixel format widely decodable.
        cmd.addAll(Arrays.asList("-t", seconds, "-pix_fmt", "yuv420p", file.getPath()));
        exec(cmd);
        return file.getPath();
    }

    /** Runs the command's arguments with ffmpeg, then returns what `ffmpeg -i` says of the output. */
    private static String run(List<String> args) throws Exception {
        // Creates the output's parent folder first, since ffmpeg does not create directories.
        new File(args.get(args.size() - 1)).getParentFile().mkdirs();
        List<String> cmd = new ArrayList<>(args);
        cmd.add(0, "ffmpeg");
        exec(cmd);
        // ffmpeg -i without an output exits with an error but still prints the stream info, which
        // exec captures.
        return exec(Arrays.asList("ffmpeg", "-hide_banner", "-i", args.get(args.size() - 1)));
    }

    private static double duration(String info) {
        // Pulls hours, minutes and seconds from the Duration line, e.g. "Duration: 00:00:01.60"
        // gives 0*3600 + 0*60 + 1.60 = 1.6; if no line matches, parseInt throws.
        String[] t = info.replaceAll("(?s).*Duration: (\\d+):(\\d+):([\\d.]+).*", "$1 $2 $3").split(" ");
        return Integer.parseInt(t[0]) * 3600 + Integer.parseInt(t[1]) * 60 + Double.parseDouble(t[2]);
    }

    private static String exec(List<String> cmd) throws Exception {
        // stderr, where ffmpeg writes its log, is merged into stdout, and reading to the end
        // before waitFor keeps the pipe from filling and stalling the process.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = r.readLine()) != null; ) {
                out.append(line).append('\n');
            }
        }
        p.waitFor();
        return out.toString();
    }
}
