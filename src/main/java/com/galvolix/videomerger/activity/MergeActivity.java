/*
 * Gathers video clips into a reorderable list and turns them into one background merge job. Clips
 * arrive as paths from the launching intent or a picker result, are read by MediaInfoLoader and
 * appended to mergerAdapter. Pressing merge needs at least two clips, then runs a dialog chain
 * (quick or slow choice, export options, save location). launchConvert builds the ffmpeg command
 * and hands it to EvnoMexActivity. mergerAdapter's items and the reencode flag are shared by every
 * step, and the stream-copy check is run again when the command is built, so list edits before
 * saving still count.
 */
package com.galvolix.videomerger.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.media.FileVideoSettings;
import app.media.VideoSettings;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galvolix.audiovideoconfig.VideoConfig;
import com.galvolix.fmpegmediaconverter.activity.EvnoMexActivity;
import com.galvolix.mediapicker.view.activity.MediaPickActivity;
import com.galvolix.videomerger.R;
import com.galvolix.videomerger.adapter.MergerListAdapter;
import com.galvolix.videomerger.dialog.VideoMergeExportOptions;
import com.galvolix.videoplayer.player.VideoPlayer;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.DismissableManager;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;

import save.SaveDialog;
import save.SaveResult;
import files.FileExtensions;
import util.AppStrings;
import common.BaseClickListener;
import util.MediaPaths;
import command.CommandBuilder;
import model.PresetConfig;
import loader.MediaInfoLoader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Lets the user order and trim a list of clips, then builds one ffmpeg command (stream-copy concat
 * or a re-encoding filter graph) and hands it to EvnoMexActivity.
 */
public class MergeActivity extends BaseActivity {

    /**
     * Drag-sortable, swipe-dismissable list of clips; its last row is a footer for adding more
     * clips, not a clip.
     */
    @BindView(R.id.d_list)
    DynamicListView mDList;

    @BindView(R.id.btn_merge)
    LinearLayout mMerge;

    /**
     * Holds the clips in merge order, and every step that builds the export reads its items
     * directly.
     */
    private MergerListAdapter mergerAdapter;
    /**
     * Stays true only when the activity was opened without paths; it decides whether openPicker
     * starts a fresh MergeActivity or waits for a result here.
     */
    private boolean standalone = true;
    /**
     * Set only by the quick or slow dialog (unchecked box means true); while true, every
     * stream-copy check is skipped and the filter graph is always built.
     */
    private boolean reencode = false;

    // Base resolutions for landscape
    private static final List<String> landscapeResolutions = new ArrayList<>(Arrays.asList(
            "1920x1080 (1080p)",
            "1280x720 (720p)",
            "1152x648 (648p)",
            "1024x576 (576p)",
            "896x504 (504p)",
            "853x480 (480p)",
            "720x405 (405p)",
            "640x360 (360p)",
            "512x288 (288p)",
            "480x270 (270p)",
            "320x180 (180p)",
            "256x144 (144p)"
    ));

// Base resolutions for portrait
    private static final List<String> portraitResolutions = new ArrayList<>(Arrays.asList(
            "1080x1920 (1080p)",
            "720x1280 (720p)",
            "648x1152 (648p)",
            "576x1024 (576p)",
            "504x896 (504p)",
            "480x853 (480p)",
            "405x720 (405p)",
            "360x640 (360p)",
            "288x512 (288p)",
            "270x480 (270p)",
            "180x320 (180p)",
            "144x256 (144p)"
    ));


    /**
     * Exactly one launch path loads clips: a remote-merge action with a data Uri, or an
     * ARG_RETURN_DATA flag with a "data" path list. Any other launch opens the picker and then
     * finishes this instance, because handled stays false.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merge);
        ButterKnife.bind(this);

        findViewById(R.id.btn_merge).setOnClickListener(mergeClickListener);

        setupListView();

        Intent intent = getIntent();
        boolean handled = false;

        // A remote-merge action with no Uri sets nothing, so the activity finishes without opening
        // the picker.
        if ("com.galvolix.videomerger.ACTION_REMOTE_MERGE".equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri != null) {
                standalone = false;
                loadMediaFiles(FileExtensions.getPath(MergeActivity.this, uri));
                handled = true;
            }
        } else if (intent.getBooleanExtra("ARG_RETURN_DATA", false)) {
            standalone = false;
            String[] paths = getPathsFromIntent(intent);
            loadMediaFiles(paths);
            handled = true;
        } else {
            // standalone is still true here, so the picker is started as a new activity and not
            // for a result.
            openPicker();
        }

        if (!handled) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Entries whose files were deleted while the activity was in the background are dropped
        // before the user can merge them.
        if (mergerAdapter != null) {
            mergerAdapter.removeMissingFiles();
        }
    }

    /**
     * Wires the footer's add button, swipe removal, long-press dragging and tap-to-play onto the
     * list; the footer must be added before setAdapter.
     */
    private void setupListView() {
        //add footer at last of list
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footer = inflater.inflate(R.layout.d_list_footer, null);
        footer.findViewById(R.id.add_item).setOnClickListener(new BaseClickListener() {
            @Override
            public void onViewClick(View v) {
                openMediaPicker();
            }
        });

        // Add footer
        mDList.addFooterView(footer);
        mergerAdapter = new MergerListAdapter(this);
        mDList.setAdapter(mergerAdapter);

        mDList.enableSwipeToDismiss(new OnDismissCallback() {
            @Override
            public void onDismiss(ViewGroup listView, int[] reverseSortedPositions) {
                // Positions arrive highest first, so each removal leaves the lower positions still
                // to be removed at their original indices.
                for (int position : reverseSortedPositions) {
                    mergerAdapter.removeItem(position);
                }
            }
        });

        mDList.setDismissableManager(new DismissableManager() {
            @Override
            public boolean isDismissable(long itemId, int position) {
                // The footer sits at position getCount(), so this test keeps it from being swiped
                // away while every clip row can be.
                return position < mergerAdapter.getCount();
            }
        });

        // Enable drag and drop reordering
        mDList.enableDragAndDrop();

        // Dragging starts only on long press, so a plain tap still reaches the play handler below.
        mDList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                mDList.startDragging(position);
                return true;
            }
        });

        mDList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VideoSettings videoItem = mergerAdapter.getItem(position);
                // Returns quietly when the adapter yields no item for the tapped position.
                if (videoItem == null) {
                    return;
                }

                String videoUrl = videoItem.getPath();


                VideoPlayer.play(MergeActivity.this, videoUrl, videoItem.getSubtitle());

            }
        });

    }

    private void showError(final String error) {
        // Posted to the UI thread because it is called from MediaInfoLoader callbacks as well as
        // from UI code.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Dialog error_dialog = new AlertDialog.Builder(MergeActivity.this)
                        .setTitle(R.string.error)
                        .setMessage(error)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create();

                // Skipped while finishing, so no dialog is shown on a window that is going away.
                if (!isFinishing()) {
                    error_dialog.show();
                }
            }
        });
    }

    private BaseClickListener mergeClickListener = new BaseClickListener() {
        @Override
        public void onViewClick(View v) {
            mergerAdapter.removeMissingFiles();
            // Missing files are pruned first, so the two-clip minimum counts only files that still
            // exist.
            if (mergerAdapter.getCount() < 2) {
                MediaPaths.showToast(getApplicationContext(), R.string.choose_files_to_merge, true);
                return;
            }
            onMergeRequested();
        }
    };

    /**
     * The checkbox selects quick merge (stream copy) when checked; tapping the whole row toggles
     * it, and each toggle swaps the description text.
     */
    private void showOptionsDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.merge_slow_quick_options_dialog, null);
        LinearLayout options = view.findViewById(R.id.toggle);
        final CheckBox checkBox = view.findViewById(R.id.checkbox);
        final TextView description = view.findViewById(R.id.merge_desc);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                description.setText(isChecked ? R.string.quick_merge_description : R.string.slow_merge_description);
            }
        });

        options.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox.toggle();
            }
        });

        Dialog optionsDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.merge_options_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK is the only path that moves on; it stores the choice and continues to
                        // the export options, which read reencode right away.
                        reencode = !checkBox.isChecked();
                        showExportOptions();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();


        if (!isFinishing()) {
            optionsDialog.show();
        }
    }

    /**
     * resolution, quality and frameRate are null, -1 and null for stream copy; they are carried
     * unchanged into launchConvert once the user picks where to save.
     */
    private void startExport(final String resolution, final int quality, final String frameRate) {
        if (!reencode) {
            canConcatDirectly();
        }
        // The suggested name uses the current time in milliseconds, so names from repeated merges
        // differ.
        final String defOutputName = "VID-" + System.currentTimeMillis();
        SaveDialog.show(getFragmentManager(), "Video Merger", "", defOutputName, "mp4", 0, new SaveDialog.Callback() {
            @Override
            public void onSaved(SaveResult saved) {
                launchConvert(saved, resolution, quality, frameRate, "Video Merger");
            }
        });
    }

    /**
     * Builds the command and starts the processing screen, then finishes this activity so the task
     * continues there.
     */
    private void launchConvert(SaveResult saved, String resolution, int quality, String frameRate, String title) {

        // The sum is in milliseconds and is narrowed to int below; an int holds at most
        // 2,147,483,647 ms, about 24.8 days.
        long totalDuration = getTotalDuration();
        CommandBuilder command = buildCommand(resolution, quality, frameRate, saved);
        EvnoMexActivity.ProcessListBuilder builder = EvnoMexActivity.ProcessListBuilder.create();
        builder.addProcess(command, saved.path, (int) totalDuration, title);
        startActivity(EvnoMexActivity.createIntent(this, MainActivity.class, R.drawable.video_merger_notification,
                AppStrings.getAppName(), AppStrings.getAppDescription(), builder));
        finish();
    }

    private CommandBuilder buildCommand(String resolution, int quality, String frameRate, SaveResult saved) {
        // Compatibility is checked again here, so the mode follows the list as it is when the save
        // location is chosen.
        boolean concat = reencode ? false : canConcatDirectly();

        CommandBuilder.Builder builder = new CommandBuilder.Builder();
        builder.clear();

        if (concat) { // same codec/frame rate/etc.
            buildConcatArgs(builder);
        } else {
            buildFilterArgs(builder, resolution, quality, frameRate);
        }

        // Output settings come after all input and filter arguments, so ffmpeg sees every -i
        // before the output file.
        builder.setOutput(saved.folder, saved.name, saved.length);
        builder.addOutputFile(saved.path, true);
        return builder.build();
    }

    /**
     * Writes one concat-demuxer line per clip into a file in the app's private directory and
     * returns its absolute path, or null if writing fails.
     */
    private String writeConcatList(List<String> files) {
        BufferedWriter writer = null;
        File listFile;
        try {
            File dir = getDir("tmpvidmerglist", Context.MODE_PRIVATE);
            listFile = new File(dir, "ffmpeg-vid-merge-list.txt");
            // If the old list file cannot be deleted, a new uniquely named temp file in the same
            // directory is used instead.
            if (listFile.exists() && !listFile.delete()) {
                listFile = File.createTempFile("ffmpeg-vid-merge-list", ".txt", getDir("tmpvidmerglist", Context.MODE_PRIVATE));
            }

            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(listFile)));
            // For example, the path /v/O'Neil.mp4 is written as file '/v/O'\''Neil.mp4': the quote
            // closes, an escaped quote follows, and the quote reopens.
            for (String f : files) {
                // quotes inside a quoted path must be escaped for the concat demuxer
                writer.write("file '" + f.replace("'", "'\\''") + "'\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The finally block still runs and closes the writer before this null is returned.
            return null;
        } finally {
            if (writer != null) {
                try {
                    writer.flush();
                    writer.close();
                } catch (IOException logOrIgnore) {
                    logOrIgnore.printStackTrace();
                }
            }
        }
        return listFile.getAbsolutePath();
    }

    /**
     * Uses ffmpeg's concat demuxer with stream copy, so clips are joined in list order without
     * decoding, which only works because the clips passed canConcatDirectly.
     */
    private void buildConcatArgs(CommandBuilder.Builder builder) {
        List<FileVideoSettings> listItems = mergerAdapter.getItems();
        List<String> files = new ArrayList<>();
        for (VideoSettings item : listItems) {
            files.add(item.getPath());
        }
        String listFilePath = writeConcatList(files);
        builder.addArg("-f", "concat");
        // "-safe 0" lets the concat demuxer accept absolute paths in the list file.
        builder.addArg("-safe", "0");
        builder.addArg("-i", listFilePath);
        builder.addArg("-c", "copy");
    }

    /**
     * Each clip becomes its own input. Its video is padded to the output aspect ratio, centred,
     * scaled to the chosen size and given a 1:1 pixel aspect. The concat filter then joins video
     * and audio for n segments into [v] and [a], which are mapped to the output.
     */
    private void buildFilterArgs(CommandBuilder.Builder builder, String resolution, int quality, String frameRate) {
        List<FileVideoSettings> items = mergerAdapter.getItems();
        float fps = parseFrameRate(frameRate);

        Point size = VideoConfig.parseSize(resolution);
        int width = size.x;
        int height = size.y;
        // For 1280x720, outAr is 1.7777… and outArRev is 0.5625.
        final double outAr = width / (double) height;
        final double outArRev = height / (double) width;

        String nullAudioSources = "";
        String filterComplex = "";
        String concatLine = "";

        for (int i = 0; i < items.size(); i++) {
            FileVideoSettings vc = items.get(i);
            builder.addArg("-i", vc.getPath());

            // The pad size is worked out in Java when the clip's size is known; otherwise ffmpeg
            // expressions based on the input's aspect ratio a do the same at run time.
            Point vidSize = VideoConfig.parseSize(vc.getResolution());
            if (vidSize != null) {
                int w = vidSize.x;
                int h = vidSize.y;

                double inAr = w / (double) h;
                int neww, newh;
                // Wider clips keep their width and grow in height; narrower clips keep their
                // height and grow in width. For a 720x1280 clip into 1280x720: inAr 0.5625 <
                // 1.777, so neww = (int)(1280*1.777…) = 2275 and newh = 1280.
                if (inAr > outAr) {
                    neww = w;
                    newh = (int) (w * outArRev);
                } else {
                    neww = (int) (h * outAr);
                    newh = h;
                }
                // The pad box must never be smaller than the clip itself, so each side is clamped
                // to at least the input size.
                newh = newh < h ? h : newh;
                neww = neww < w ? w : neww;
                // Odd sides are rounded up to the next even number, so 2275 becomes 2276 and the
                // padded frame keeps even dimensions.
                if (newh % 2 != 0) {
                    newh = (newh / 2) * 2 + 2;
                }
                if (neww % 2 != 0) {
                    neww = (neww / 2) * 2 + 2;
                }

                // Example segment:
                // [0:v]pad=2276:1280:(ow-iw)/2:(oh-ih)/2,scale=1280:720,setdar=dar=1.777…,setsar=sar=1/1[v0];
                filterComplex += "[" + i + ":v]pad=" + neww + ":" + newh + ":(ow-iw)/2:(oh-ih)/2,scale=" + width + ":"
                        + height + ",setdar=dar=" + outAr + ",setsar=sar=1/1[v" + i + "];";
            } else {
                filterComplex += "[" + i + ":v]pad='if(gt(a," + outAr + "),iw,ih*" + outAr + ")':'if(gt(a," + outAr + "),iw*" + outArRev
                        + ",ih)':(ow-iw)/2:(oh-ih)/2,scale=" + width + ":" + height + ",setdar=dar=" + outAr + ",setsar=sar=1/1[v" + i
                        + "]" + ";";
            }

            // The concat filter takes each segment's inputs in order, video first and then audio,
            // as [v0][0:a][v1][a1]….
            concatLine += "[v" + i + "]";

            // The concat filter needs the same streams in every segment, so a clip without audio
            // gets a silent source; atrim ends it at the clip's length, since anullsrc alone never
            // stops.
            if (vc.isAudioEnabled()) {
                concatLine += "[" + i + ":a]";
            } else {
                // A clip lasting 4500 ms gives anullsrc,atrim=duration=4.5[a1]; which is labelled
                // so the concat line can refer to it.
                nullAudioSources += "anullsrc,atrim=duration=" + vc.getDurationMs() / 1000.0 + "[a" + i + "];";
                concatLine += "[a" + i + "]";
            }
        }

        // The silent sources come first, then the per-clip video chains, then the concat inputs;
        // with two clips this ends in concat=n=2:v=1:a=1[v][a].
        filterComplex = nullAudioSources + filterComplex + concatLine + "concat=n=" + items.size() + ":v=1:a=1[v][a]";
        builder.addArg("-filter_complex", filterComplex);
        builder.addArg("-map", "[v]");
        builder.addArg("-map", "[a]");
        // Quality index 2 maps to HIGH, 1 to MEDIUM, and any other value to LOW.
        builder.setVideoEncoding(VideoConfig.getVideoEncoding(this, "mp4", size,
                (quality == 2 ? VideoConfig.Quality.HIGH
                        : quality == 1 ? VideoConfig.Quality.MEDIUM : VideoConfig.Quality.LOW)
                        .toString()));
        builder.addArg("-acodec", "aac");
        // When no frame rate was parsed, the fallback depends on quality: 30000/1001 for 0, 25 for
        // 1 and 30 for 2. A quality outside 0 to 2 adds neither -r nor -b:a.
        switch (quality) {
            case 0:
                builder.addArg("-r", fps <= 0 ? "30000/1001" : String.valueOf(fps));
                builder.addArg("-b:a", "96k");
                break;
            case 1:
                builder.addArg("-r", fps <= 0 ? "25" : String.valueOf(fps));
                builder.addArg("-b:a", "128k");
                break;
            case 2:
                builder.addArg("-r", fps <= 0 ? "30" : String.valueOf(fps));
                builder.addArg("-b:a", "192k");
                break;
        }

        // Every output has stereo audio at 44100 Hz, whatever the inputs carry.
        builder.addArg("-ac", "2");
        builder.addArg("-ar", "44100");
    }

    /**
     * Reads the leading number of a label, so "29.97 fps" gives 29.97 and "30" gives 30. Null,
     * empty or non-numeric text gives 0, which callers treat as unknown.
     */
    private float parseFrameRate(String text) {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }

        try {
            text = text.trim();
            // Only the first space-separated token is parsed. Text of only spaces trims to "",
            // which fails to parse and gives 0.
            String[] tokens = text.split(" ");
            text = tokens[0].trim();

            return Float.parseFloat(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Adds every non-null clip's duration in milliseconds; an empty list gives 0.
     */
    private long getTotalDuration() {
        List<FileVideoSettings> items = mergerAdapter.getItems();
        long totalDuration = 0;
        for (FileVideoSettings file : items) {
            if (file == null) {
                continue;
            }

            totalDuration += file.getDurationMs();
        }
        return totalDuration;
    }

    /**
     * All fields must match, and the codec must contain h264 or mpeg4. Rotations are compared
     * modulo 360, so 450 equals 90. The getFrameRate values are read with parseFrameRate and may
     * differ by at most 0.05.
     */
    private boolean isCompatible(VideoSettings a, VideoSettings b) {
        String extensionA = "" + a.getExtension();
        String codecA = a.getCodec().toLowerCase();
        String containerA = a.getContainer();
        String resolutionA = a.getResolution();
        // Java's % keeps the sign, so -90 stays -90 and does not match 270.
        int rotationA = a.getRotation() % 360;

        String extensionB = b.getExtension();
        String codecB = b.getCodec();
        String containerB = b.getContainer();
        String resolutionB = b.getResolution();
        int rotationB = b.getRotation() % 360;
        float frameRateA = parseFrameRate(a.getFrameRate());
        float frameRateB = parseFrameRate(b.getFrameRate());

        // Only clip a's lower-cased codec is checked for a supported name; clip b's codec has to
        // equal it apart from case.
        boolean supportedCodec = false;
        supportedCodec |= codecA.contains("h264");
        supportedCodec |= codecA.contains("mpeg4");

        // Frame rates of 29.97 and 30 differ by 0.03 and pass; 25 and 30 do not.
        return supportedCodec && extensionA.equalsIgnoreCase(extensionB) && codecA.equalsIgnoreCase(codecB)
                && containerA.equalsIgnoreCase(containerB) && resolutionA.equalsIgnoreCase(resolutionB)
                && rotationA == rotationB && Math.abs(frameRateB - frameRateA) <= 0.05;
    }

    /**
     * Only neighbours are compared, so matching is transitive down the list. An empty extension on
     * any entry but the last rules this out. Lists of zero or one item return true.
     */
    private boolean canConcatDirectly() {
        List<FileVideoSettings> items = mergerAdapter.getItems();
        // The loop stops one short of the end, so items.get(i + 1) is always in range.
        for (int i = 0; i < items.size() - 1; i++) {
            if (TextUtils.isEmpty(items.get(i).getExtension())) {
                return false;
            }
            if (!isCompatible(items.get(i), items.get(i + 1))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Compatible clips in quick mode skip this dialog and go straight to saving. Otherwise it
     * offers resolutions and frame rates built from the clips plus fixed base lists, with sensible
     * defaults chosen.
     */
    private void showExportOptions() {
        boolean canConcat = reencode ? false : canConcatDirectly();
        if (canConcat) {
            startExport(null, -1, null);
            return;
        }

        // minDimension starts at 720, so a clip size becomes the default only when its short side
        // is below 720.
        int defaultResIndex = -1;
        int minDimension = 720;

        // Determine the orientation based on the largest aspect ratio.
        double maxAspectRatio = -1.0;
        VideoSettings.Orientation orientation = null;
        List<String> baseResolutions;
        // The clip with the largest long-to-short side ratio sets the orientation; ties keep the
        // earlier clip. If no size parses, orientation stays null and the landscape list is used.
        for (int i = 0; i < mergerAdapter.getCount(); i++) {
            VideoSettings item = mergerAdapter.getItem(i);
            Point size = VideoConfig.parseSize(item.getResolution());
            if (size != null) {
                double aspectRatio = (double) Math.max(size.x, size.y) / Math.min(size.x, size.y);
                if (aspectRatio > maxAspectRatio) {
                    maxAspectRatio = aspectRatio;
                    orientation = item.getOrientation();
                }
            }
        }

        // Choose base resolution list based on orientation
        baseResolutions = (orientation == VideoSettings.Orientation.PORTRAIT)
                ? new ArrayList<>(portraitResolutions)
                : new ArrayList<>(landscapeResolutions);


// List to hold the final resolution options
        ArrayList<String> resolutions = new ArrayList<>();

        // Loop through mergerAdapter to process and add resolutions
        for (int i = 0; i < mergerAdapter.getCount(); i++) {
            VideoSettings item = mergerAdapter.getItem(i);
            if (item == null) continue;

            Point size = VideoConfig.parseSize(item.getResolution());
            if (size == null) continue;

            // The short side is compared: width for portrait, height for landscape.
            int currentDimension = (orientation == VideoSettings.Orientation.PORTRAIT) ? size.x : size.y;
            String resLabel = String.format(Locale.US, "%dx%d", size.x, size.y);
            double currentAspectRatio = (double) Math.max(size.x, size.y) / Math.min(size.x, size.y);

            // Check if resolution already present in base lists
            boolean isBaseResolution = false;
            // A clip size such as "1280x720" that already appears in a base label like "1280x720
            // (720p)" is not listed twice.
            for (String baseRes : baseResolutions) {
                if (baseRes.contains(resLabel)) {
                    isBaseResolution = true;
                    break;
                }
            }

            // Add resolution if not base and not already added
            if (!isBaseResolution && !resolutions.contains(resLabel)) {
                // Track index with minimum dimension and matching aspect ratio
                if ((minDimension == -1 || currentDimension < minDimension) && currentAspectRatio >= maxAspectRatio) {
                    // For example, with a 1000x562 clip and a ratio of 1.779 as the maximum, 562 <
                    // 720 makes that label the default at its index in the list so far.
                    defaultResIndex = resolutions.size();
                    minDimension = currentDimension;
                }
                resolutions.add(resLabel);
            }
        }


// If no default resolution found, default to the second base resolution
        if (defaultResIndex == -1) {
            // This runs before the base list is appended, so with two clip labels the index is 3,
            // which lands on "1280x720 (720p)" (landscape) or "720x1280 (720p)" (portrait).
            defaultResIndex = resolutions.size() + 1;
        }
        // Add base resolutions to the final list
        resolutions.addAll(baseResolutions);

        // Frame rate options
        List<Float> baseFps = new ArrayList<>(Arrays.asList(25f, 30f, 60f));
        List<Float> fps = new ArrayList<>();
        // Collects each distinct positive clip frame rate that is not already 25, 30 or 60.
        for (VideoSettings item : mergerAdapter.getItems()) {
            if (TextUtils.isEmpty(item.getFrameRate())) {
                continue;
            }
            float frameRate = parseFrameRate(item.getFrameRate());
            if (frameRate <= 0) {
                continue;
            }
            boolean newFps = true;
            for (Float aFloat : fps) {
                if (aFloat == frameRate) {
                    newFps = false;
                }
            }
            for (Float aFloat : baseFps) {
                if (frameRate == aFloat) {
                    newFps = false;
                    break;
                }
            }
            if (newFps) {
                fps.add(frameRate);
            }
        }
        // The base rates are always present, so after the descending sort 60 sits above 30 and 25
        // below it.
        fps.addAll(0, baseFps);
        // sort fps in descending order
        Collections.sort(fps, new Comparator<Float>() {
            @Override
            public int compare(Float lhs, Float rhs) {
                if (lhs < rhs) {
                    return 1;
                } else if (lhs > rhs) {
                    return -1;
                }

                return 0;
            }
        });

        // 30 always has neighbours on both sides, so both lookups stay in range. A clip rate
        // within 0.5 of 30 is preferred, with the lower one checked first: [60, 30, 29.97, 25]
        // selects 29.97.
        int fpsIndex = fps.indexOf(30f);
        Float rightClose = fps.get(fpsIndex + 1);
        Float leftClose = fps.get(fpsIndex - 1);
        if (Math.abs(30f - rightClose) < 0.5f) {
            fpsIndex++;
        } else if (Math.abs(30f - leftClose) < 0.5f) {
            fpsIndex--;
        }
        // Whole numbers are shown without decimals, so 30 becomes "30 fps" and 29.97 becomes
        // "29.97 fps"; parseFrameRate reads these labels back later.
        ArrayList<String> fpsLabels = new ArrayList<>();
        for (Float aFloat : fps) {
            fpsLabels.add(aFloat == (int) aFloat.floatValue() ? (int) aFloat.floatValue() + " fps" : aFloat + " fps");
        }
        // Quality starts at index 1, and the chosen quality index is passed on as the quality that
        // buildFilterArgs maps to 0, 1 or 2.
        VideoMergeExportOptions.show(this, resolutions, defaultResIndex,
                new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.videoQualityOptions))),
                1, fpsLabels, fpsIndex, true, new VideoMergeExportOptions.OnExportListener() {
                    @Override
                    public void onExport(ArrayList<String> resolutions, int selectedResIndex, ArrayList<String> qualities, int selectedQualityIndex,
                                         ArrayList<String> fps, int selectedFpsIndex) {
                        // The selected labels are passed on as they are; the frame rate label is
                        // parsed again when the filter arguments are built.
                        startExport(resolutions.get(selectedResIndex), selectedQualityIndex, fps.get(selectedFpsIndex));
                    }
                });
    }

    /**
     * Only compatible clips get the quick or slow choice. Otherwise the export options open with
     * reencode left as it was, and the failed check leads to the filter graph.
     */
    private void onMergeRequested() {
        if (canConcatDirectly()) {
            reencode = false;
            showOptionsDialog();
        } else {
            showExportOptions();
        }

    }

    /**
     * With standalone set, the picker is given MergeActivity and the app name and is started
     * normally; otherwise its result returns here under request code 301.
     */
    private void openPicker() {
        Intent intent = MediaPickActivity.createIntent(this, 0, 0, standalone ? MergeActivity.class : null, null, true, standalone ? AppStrings.getAppName() : null);
        if (standalone) {
            startActivity(intent);
        } else {
            startActivityForResult(intent, 301);
        }
    }

    /**
     * The footer's add button always waits for a result, so picked clips are appended to the
     * current list.
     */
    private void openMediaPicker() {
        startActivityForResult(MediaPickActivity.createIntent(this, 0, 0, null, null, true, null), 301);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request 301 that carries data loads clips; anything else goes to
        // the superclass.
        if (resultCode == Activity.RESULT_OK && requestCode == 301 && data != null) {
            String[] paths = getPathsFromIntent(data);
            loadMediaFiles(paths);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Loads metadata for the given paths in one call; results are appended to the list, and errors
     * are reported in a dialog.
     */
    private void loadMediaFiles(String... files) {
        MediaInfoLoader.Callback callback = new MediaInfoLoader.Callback() {

            @Override
            public void onFailed() {
                showError(getString(R.string.read_file_failed));
            }

            @Override
            public void onLoaded(PresetConfig... presets) {
                // Null or invalid presets are skipped; the error is shown only when none of the
                // returned presets could be used.
                List<FileVideoSettings> videos = new ArrayList<>();
                for (PresetConfig preset : presets) {
                    if (preset != null && preset.isValid()) {
                        videos.add((FileVideoSettings) FileVideoSettings.fromPreset(MergeActivity.this, preset));
                    }
                }

                if (!videos.isEmpty()) {
                    mergerAdapter.addItems(videos);
                } else {
                    showError(getString(R.string.read_file_failed));
                }
            }
        };
        MediaInfoLoader.load(this, callback, files);
    }

    private String[] getPathsFromIntent(Intent data) {
        String[] paths = null;
        // Paths are read from the "data" string-list extra; when it is absent this returns null.
        List<String> pathList = data.getStringArrayListExtra("data");
        if (pathList != null) {
            paths = pathList.toArray(new String[pathList.size()]);
        }

        return paths;
    }

    @Override
    public void onBackPressed() {
        // When this is the only activity in its task, back relaunches the app's launcher activity
        // in a cleared task instead of closing the app.
        if (isTaskRoot()) {
            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

}
