package engine;

import android.content.Context;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import command.CommandBuilder;

/**
 * Runs the system's ffmpeg (the "ffmpeg.path" system property, by default "ffmpeg" on the PATH).
 */
public class FfmpegRunner {

    private FfmpegRunner() {
    }

    /** The ffmpeg binary: the "ffmpeg.path" system property, by default "ffmpeg" on the PATH. */
    public static String getFfmpegPath() {
        return System.getProperty("ffmpeg.path", "ffmpeg");
    }

    public static FfmpegRunner create(Context context) {
        return new FfmpegRunner();
    }

    /**
     * Starts ffmpeg here (a start failure is thrown) and reads its output on a background thread,
     * which ends with onExit.
     */
    public void execute(CommandBuilder command, final FfmpegCallback callback) throws IOException {
        List<String> args = new ArrayList<>();
        args.add(getFfmpegPath());
        args.addAll(command.getArgs());
        final Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
        callback.onProcessStarted(process);
        new Thread(new Runnable() {
            @Override
            public void run() {
                readOutput(process, callback);
                int exitCode;
                try {
                    exitCode = process.waitFor();
                } catch (InterruptedException e) {
                    exitCode = -1;
                }
                callback.onExit(exitCode);
            }
        }, "FfmpegRunner").start();
    }

    private static void readOutput(Process process, FfmpegCallback callback) {
        StringBuilder line = new StringBuilder();
        try (Reader reader = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
            int c;
            while ((c = reader.read()) != -1) {
                if (c == '\r' || c == '\n') {
                    if (line.length() > 0) {
                        callback.onOutput(line.toString());
                        line.setLength(0);
                    }
                } else {
                    line.append((char) c);
                }
            }
        } catch (IOException ignored) {
            // The stream closes when the process is destroyed.
        }
        if (line.length() > 0) {
            callback.onOutput(line.toString());
        }
    }
}
