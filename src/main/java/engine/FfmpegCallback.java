package engine;

/**
 * What FfmpegRunner reports about one ffmpeg run.
 */
public interface FfmpegCallback {
    void onProcessStarted(Process process);

    /** One line of ffmpeg's output (stdout and stderr), split at \r and \n. */
    void onOutput(String log);

    void onExit(int exitCode);
}
