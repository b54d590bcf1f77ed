package model;

import android.text.TextUtils;

/**
 * The facts of one clip as MediaInfoLoader reads them.
 */
public class PresetConfig {
    /** The file. */
    public String path;
    /** The clip's length in ms. */
    public long durationMs;
    public String mimeType;
    /** The format, as ffmpeg names it, e.g. "mov,mp4,m4a,3gp,3g2,mj2". */
    public String container;
    public String audioCodec;
    /** The frame-rate text, e.g. "29.97 fps". */
    public String frameRate;
    public String previewPath;
    public String tag;
    public String name;
    /** The video codec. */
    public String codec;
    /** The rotation in degrees, as text. */
    public String rotation;
    /** "WIDTHxHEIGHT". */
    public String resolution;

    public boolean hasAudio() {
        return !TextUtils.isEmpty(audioCodec);
    }

    /**
     * True when the file holds a video stream with a size.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(path) && !TextUtils.isEmpty(codec) && !TextUtils.isEmpty(resolution);
    }
}
