package util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

/**
 * Video frame thumbnails for the merge list.
 */
public final class VideoThumbnails {
    private VideoThumbnails() {
    }

    /**
     * The frame at frameTimeUs, scaled to width x height unless either is -1. Null when the frame
     * can't be read.
     */
    public static Bitmap getThumbnail(Context context, String path, long frameTimeUs, int width, int height) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            Bitmap bitmap = retriever.getFrameAtTime(frameTimeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (bitmap != null && width > 0 && height > 0) {
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            }
            return bitmap;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
