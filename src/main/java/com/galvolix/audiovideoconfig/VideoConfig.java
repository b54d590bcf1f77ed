package com.galvolix.audiovideoconfig;

import android.content.Context;
import android.graphics.Point;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Output video settings: parses sizes like "1280x720 (720p)" and picks the encoder arguments.
 */
public class VideoConfig {

    public enum Quality {
        HIGH, MEDIUM, LOW
    }

    private static final Pattern SIZE = Pattern.compile("^\\s*(\\d+)\\s*x\\s*(\\d+)");

    /** Reads "WIDTHxHEIGHT" with an optional label after it; anything else gives null. */
    public static Point parseSize(String text) {
        Matcher m = text == null ? null : SIZE.matcher(text);
        if (m == null || !m.find()) {
            return null;
        }
        return new Point(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
    }

    /**
     * Encoder arguments for the container ("mp4"): H.264, or MPEG-4 for a size with an odd side,
     * which libx264 refuses. The bitrate grows with the frame area, about 3, 2 and 1 bits per pixel
     * per second (e.g. MEDIUM at 1280x720 gives 1843k).
     */
    public static String[] getVideoEncoding(Context context, String container, Point size, String qualityName) {
        Quality quality = Quality.valueOf(qualityName);
        int bitsPerPixel = quality == Quality.HIGH ? 3 : quality == Quality.MEDIUM ? 2 : 1;
        int kbps = (int) ((long) size.x * size.y * bitsPerPixel / 1000);
        if (size.x % 2 != 0 || size.y % 2 != 0) {
            return new String[]{"-c:v", "mpeg4", "-b:v", kbps + "k", "-pix_fmt", "yuv420p"};
        }
        return new String[]{"-c:v", "libx264", "-preset", "veryfast", "-b:v", kbps + "k",
                "-pix_fmt", "yuv420p"};
    }
}
