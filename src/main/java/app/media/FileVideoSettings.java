/*
 * Builds a VideoSettings for a file on disk from a PresetConfig and keeps two extra values tied to
 * the duration. fromPreset copies each preset field through the base setters, so string fields get
 * the base class's null handling. It then derives the extension from the path, the stored
 * resolution from the rotation, and the size from the file itself. lengthMs follows every duration
 * set, and pendingSize goes back to zero at the same time.
 */
package app.media;

import android.content.Context;
import android.text.TextUtils;

import files.FileExtensions;
import model.PresetConfig;
import util.MediaPaths;

import java.io.File;

/**
 * Also tracks lengthMs and pendingSize, which only setDurationMs changes.
 */
public class FileVideoSettings extends VideoSettings {
    /**
     * Equal to the duration last passed to setDurationMs; the base writeToParcel writes neither
     * this field nor pendingSize.
     */
    private long lengthMs;
    private long pendingSize;

    public static VideoSettings fromPreset(Context context, PresetConfig presetConfig) {
        // Returns null for a null preset; otherwise presetConfig.path must be non-null, since new
        // File throws NullPointerException on null.
        if (presetConfig == null) {
            return null;
        }
        VideoSettings fileVideoSettings = new FileVideoSettings();
        fileVideoSettings.setPath(presetConfig.path);
        fileVideoSettings.setSubtitle(MediaPaths.resolvePath(context, presetConfig.path));
        fileVideoSettings.setDurationMs(presetConfig.durationMs);
        fileVideoSettings.setMimeType(presetConfig.mimeType);
        fileVideoSettings.setContainer(presetConfig.container);
        fileVideoSettings.setDurationMs(presetConfig.durationMs);
        fileVideoSettings.setAudioCodec(presetConfig.audioCodec);
        fileVideoSettings.setFrameRate(presetConfig.frameRate);
        fileVideoSettings.setPreviewPath(presetConfig.previewPath);
        fileVideoSettings.setTag(presetConfig.tag);
        fileVideoSettings.setName(presetConfig.name);
        fileVideoSettings.setCodec(presetConfig.codec);
        String extension = FileExtensions.getExtension(presetConfig.path);
        // Drops the first character when the extension is longer than one character, so ".mp4" is
        // stored as "mp4"; an empty or one-character value passes through, and null becomes "" in
        // setExtension.
        fileVideoSettings.setExtension((TextUtils.isEmpty(extension) || extension.length() <= 1) ? extension : extension.substring(1));
        fileVideoSettings.setRotation(presetConfig.rotation);
        // Must follow setRotation, which leaves getRotation in 0..359; a preset resolution of
        // "1920x1080" with rotation "90" is stored as "1080x1920".
        fileVideoSettings.setResolution(VideoSettings.rotateResolution(presetConfig.resolution, fileVideoSettings.getRotation()));
        // File.length gives 0 when the file is missing or unreadable, so no exception comes from
        // this step.
        fileVideoSettings.setSizeBytes(new File(presetConfig.path).length());
        fileVideoSettings.setAudioEnabled(presetConfig.hasAudio());
        return fileVideoSettings;
    }

    public long getLengthMs() {
        return this.lengthMs;
    }

    public long getPendingSize() {
        return this.pendingSize;
    }

    @Override
    public void setDurationMs(long durationMs) {
        // Every duration change also resets pendingSize to zero and copies the value into
        // lengthMs.
        super.setDurationMs(durationMs);
        this.pendingSize = 0L;
        this.lengthMs = durationMs;
    }

    @Override
    public void setAudioEnabled(boolean audioEnabled) {
        super.setAudioEnabled(audioEnabled);
    }
}
