/*
 * For each path, runs ffmpeg with only an input on one background thread, scans the printed stream
 * description line by line with regular expressions, and fills a PresetConfig per file. The
 * presets keep the order of the given files, with null for any that failed. The result is posted
 * to the main looper as onLoaded, or as onFailed when not a single file gave a preset.
 */
package loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import engine.FfmpegRunner;
import files.FileExtensions;
import model.PresetConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads each clip's facts from what `ffmpeg -i FILE` prints, off the main thread, and answers on
 * the main thread. ffmpeg is the one the converter runs (FfmpegRunner.getFfmpegPath).
 */
public class MediaInfoLoader {
    private static final Pattern INPUT = Pattern.compile("^Input #0, (.+), from ");
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private static final Pattern VIDEO = Pattern.compile("Stream #0:\\d+.*?: Video: (\\w+)");
    private static final Pattern AUDIO = Pattern.compile("Stream #0:\\d+.*?: Audio: (\\w+)");
    private static final Pattern SIZE = Pattern.compile(", (\\d+)x(\\d+)");
    private static final Pattern FPS = Pattern.compile("([\\d.]+) fps");
    private static final Pattern ROTATE = Pattern.compile("(?:rotate\\s*:|rotation of) (-?[\\d.]+)");

    public interface Callback {
        void onFailed();

        void onLoaded(PresetConfig... presets);
    }

    /**
     * A file that can't be read gives a null preset; onFailed is called when none could be read.
     */
    public static void load(Context context, final Callback callback, final String... files) {
        // Created on the caller's thread but bound to the main looper, so the callback runs on the
        // main thread whatever thread calls load.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null varargs array gives zero presets, which ends in onFailed.
                final PresetConfig[] presets = new PresetConfig[files == null ? 0 : files.length];
                boolean any = false;
                for (int i = 0; i < presets.length; i++) {
                    presets[i] = read(files[i]);
                    // One readable file is enough for onLoaded; the others stay null in their
                    // slots.
                    any |= presets[i] != null;
                }
                final boolean loaded = any;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loaded) {
                            callback.onLoaded(presets);
                        } else {
                            callback.onFailed();
                        }
                    }
                });
            }
        }).start();
    }

    private static PresetConfig read(String path) {
        if (path == null) {
            return null;
        }
        PresetConfig preset = new PresetConfig();
        preset.path = path;
        preset.name = FileExtensions.getFileName(path);
        preset.mimeType = FileExtensions.getMimeType(new File(path));
        boolean input = false;
        boolean inVideo = false;
        try {
            // ffmpeg prints the input description on stderr, so merging it into stdout lets one
            // reader see it. With no output file, ffmpeg stops after the description, and its exit
            // code is not checked.
            Process process = new ProcessBuilder(FfmpegRunner.getFfmpegPath(),
                    "-hide_banner", "-i", path).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    Matcher m = INPUT.matcher(line);
                    if (m.find()) {
                        input = true;
                        preset.container = m.group(1);
                        continue;
                    }
                    m = DURATION.matcher(line);
                    if (m.find()) {
                        // Hours and minutes are whole, while seconds may have a fraction:
                        // "Duration: 00:01:02.50" gives (60 + 2.5) × 1000 = 62500 ms.
                        preset.durationMs = Math.round((Integer.parseInt(m.group(1)) * 3600
                                + Integer.parseInt(m.group(2)) * 60 + Double.parseDouble(m.group(3))) * 1000);
                        continue;
                    }
                    if (line.contains("Stream #")) {
                        // Every stream line ends the previous stream's scope, so a rotation line
                        // counts only while it follows the video stream that was taken.
                        inVideo = false;
                        m = VIDEO.matcher(line);
                        // Only the first video stream sets the codec, size and frame rate; later
                        // video streams fall through to the audio check.
                        if (m.find() && preset.codec == null) {
                            inVideo = true;
                            preset.codec = m.group(1);
                            Matcher size = SIZE.matcher(line);
                            if (size.find()) {
                                // SIZE takes the first ", WxH" on the line, e.g. ", 1920x1080"
                                // gives "1920x1080".
                                preset.resolution = size.group(1) + "x" + size.group(2);
                            }
                            Matcher fps = FPS.matcher(line);
                            if (fps.find()) {
                                preset.frameRate = fps.group(1) + " fps";
                            }
                            continue;
                        }
                        m = AUDIO.matcher(line);
                        if (m.find() && preset.audioCodec == null) {
                            preset.audioCodec = m.group(1);
                        }
                        continue;
                    }
                    m = ROTATE.matcher(line);
                    // Matches both "rotate : 90" and "rotation of -90.00 degrees", rounded to
                    // whole degrees, e.g. "-90".
                    if (inVideo && m.find()) {
                        preset.rotation = String.valueOf(Math.round(Double.parseDouble(m.group(1))));
                    }
                }
            } finally {
                reader.close();
                // Waiting only after the output has been read to its end lets the process exit
                // before the next file is probed.
                process.waitFor();
            }
        } catch (IOException | InterruptedException e) {
            return null;
        }
        // No "Input #0" line means no preset, even if other lines matched.
        return input ? preset : null;
    }
}
