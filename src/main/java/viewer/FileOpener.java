package viewer;

import android.content.Context;

import utils.FileUtils;

/**
 * Opens a file (audio) in an app that plays it.
 */
public final class FileOpener {
    private FileOpener() {
    }

    public static void openFile(Context context, String path) {
        context.startActivity(FileUtils.createOpenIntent(context, path));
    }
}
