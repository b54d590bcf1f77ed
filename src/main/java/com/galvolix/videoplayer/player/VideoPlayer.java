package com.galvolix.videoplayer.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import files.FileExtensions;
import utils.FileUtils;

/**
 * Plays a video in the device's own player.
 */
public final class VideoPlayer {
    private VideoPlayer() {
    }

    /**
     * A plain path is shared through the app's FileProvider; a URI is passed as it is.
     */
    public static void play(Context context, String path, String title) {
        Uri uri = FileExtensions.isUri(path) ? Uri.parse(path)
                : FileUtils.getUri(context, path);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "video/*")
                .putExtra(Intent.EXTRA_TITLE, title)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser also covers a device with no video player.
        Intent chooser = Intent.createChooser(intent, title);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
