package com.galvolix.audiovideoconfig;

import android.graphics.Point;

public class ResolutionUtils {

    /** Same text as VideoConfig.parseSize, e.g. "1920x1080" or "1280x720 (720p)". */
    public static Point parseResolution(String text) {
        return VideoConfig.parseSize(text);
    }
}
