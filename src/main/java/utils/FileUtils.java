/*
 * Gathers file helpers for converted outputs: size text, view and share intents built on a
 * FileProvider URI, the public folder for a media type, a duration formatter, media scanning and a
 * network check. The intent builders all get their URI from getUri, which uses the one provider
 * authority.
 */
package utils;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.Formatter;

import androidx.core.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.billing.InAppBillingManager;
import files.FileExtensions;

/**
 * The app's FileUtils: file info, open/share intents, media folders, scanning and network state.
 */
public final class FileUtils {
    /**
     * Must equal the authority of the FileProvider declared for the app, or getUriForFile throws.
     * ConvertTest expects this authority on shared URIs.
     */
    private static final String AUTHORITY = "com.galvolix.videomerger.fileprovider";

    private FileUtils() {
    }

    public static String getFileInfo(Context context, String path) {
        // A missing file has length 0, so it shows as a zero size rather than failing.
        return Formatter.formatFileSize(context, new File(path).length());
    }

    // hasAdFreeState() is true while ads show.
    public static boolean isAdsEnabled(Context context) {
        return InAppBillingManager.getDefaultInstance(context).hasAdFreeState();
    }

    public static Intent createOpenIntent(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getUri(context, path), FileExtensions.getMimeType(new File(path)));
        // NEW_TASK lets a non-Activity context start the intent, and FileOpener passes any
        // Context.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static Intent createShareIntent(Context context, String path) {
        // Returns null for a missing file, so callers must check before starting the intent.
        if (!new File(path).exists()) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(FileExtensions.getMimeType(new File(path)));
        intent.putExtra(Intent.EXTRA_STREAM, getUri(context, path));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /** The file's content URI through the app's FileProvider. */
    public static Uri getUri(Context context, String path) {
        return FileProvider.getUriForFile(context, AUTHORITY, new File(path));
    }

    public static String getMediaDirectory(String fileName) {
        switch (FileExtensions.getMediaType(fileName)) {
            case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO:
                return Environment.DIRECTORY_MUSIC;
            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                return Environment.DIRECTORY_MOVIES;
            // Anything that is not audio or video, unknown types included, goes to Pictures.
            default:
                return Environment.DIRECTORY_PICTURES;
        }
    }

    /** Formats with a SimpleDateFormat pattern in UTC; a trailing run of S gives that many digits of the second. */
    public static String formatDuration(String pattern, int millis) {
        // Counts the trailing S letters and formats the rest. E.g. "mm:ss.SS" with 83456 gives
        // "01:23.", then "456" is cut to "45", giving "01:23.45". More than three S still adds
        // only three digits.
        int digits = pattern.length() - pattern.replaceAll("S+$", "").length();
        SimpleDateFormat format = new SimpleDateFormat(pattern.substring(0, pattern.length() - digits), Locale.US);
        // UTC keeps the device's time zone offset out of the hours field.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String text = format.format(new Date(millis));
        if (digits > 0) {
            text += String.format(Locale.US, "%03d", millis % 1000).substring(0, Math.min(digits, 3));
        }
        return text;
    }

    public static void scanFile(Context context, String path) {
        // No MIME types and no callback are given, so the scan runs in the background and its
        // result is not awaited.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }
}
