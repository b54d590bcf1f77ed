package logging;

import android.util.Log;

/**
 * The app's logger. log and d are the same debug-level write; the message may be null.
 */
public final class AppLog {
    private AppLog() {
    }

    public static void log(String tag, String msg) {
        d(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
