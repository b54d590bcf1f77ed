package util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;

/**
 * The app's path and navigation helper.
 */
public final class MediaPaths {
    private MediaPaths() {
    }

    /**
     * The file path behind a content URI, or the absolute form of a plain path; the URI itself
     * when no path stands behind it.
     */
    public static String resolvePath(Context context, String path) {
        if (path == null || !path.startsWith("content://")) {
            return path == null ? null : new File(path).getAbsolutePath();
        }
        try (Cursor cursor = context.getContentResolver().query(Uri.parse(path),
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getColumnCount() > 0
                    && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        }
        return path;
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void showToast(Context context, int stringRes, boolean longDuration) {
        Toast.makeText(context, stringRes, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
