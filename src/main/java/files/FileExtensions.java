/*
 * Derives names, extensions, MIME types and media types from paths, resolves URIs to paths,
 * formats byte counts, and wraps a quiet delete and close. The type helpers chain: getMediaType
 * calls getMimeType, which calls getExtension, which works on getFileName, so only the last path
 * segment counts.
 */
package files;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import util.MediaPaths;

/**
 * The app's file-name helper.
 */
public final class FileExtensions {
    private FileExtensions() {
    }

    /**
     * The extension with its leading dot, e.g. ".mp4", or "" when the name has none.
     */
    public static String getExtension(String path) {
        if (path == null) {
            return "";
        }
        // Taking the name first keeps a dot in a folder name out of the result: "/a.b/c" has no
        // extension, and "clip.tar.gz" gives ".gz".
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    public static String getFileName(String path) {
        return new File(path).getName();
    }

    /**
     * The file path behind a file or content URI.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Anything but a file URI, such as a content URI, is resolved through MediaPaths.
        return MediaPaths.resolvePath(context, uri.toString());
    }

    public static boolean isUri(String path) {
        return path != null && path.contains("://");
    }

    public static String formatFileSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        // Divides by 1024 until the value is below 1024 or the unit is TB: 1536 gives 1.5 KB and
        // 1048576 gives 1.0 MB. Locale.US keeps the dot as the decimal sign.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /**
     * The MIME type for the file's extension, or null when it is unknown.
     */
    public static String getMimeType(File file) {
        String extension = getExtension(file.getPath());
        // Covers both a name with no extension and a name ending in a bare dot; the lookup uses
        // the extension without its dot, lowercased.
        if (extension.length() <= 1) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.substring(1).toLowerCase(Locale.US));
    }

    /**
     * The MediaStore media type of the file: audio, video or none.
     */
    public static int getMediaType(String path) {
        String mimeType = getMimeType(new File(path));
        if (mimeType == null) {
            return MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        }
        if (mimeType.startsWith("audio/")) {
            return MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
        }
        if (mimeType.startsWith("video/")) {
            return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        }
        return MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
    }

    public static void delete(String path) {
        if (path != null) {
            new File(path).delete();
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        // A failing close is swallowed, and a null closeable does nothing.
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
