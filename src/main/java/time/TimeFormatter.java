/*
 * Turns a length in milliseconds into clock text.
 */
package time;

import java.util.Locale;

/**
 * Formats clip lengths.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * "m:ss", or "h:mm:ss" from one hour, e.g. 80000 gives "1:20".
     */
    public static String formatDuration(long millis) {
        // Parts of a second are dropped: 3725999 ms gives 3725 s, which is 1 h, 2 min and 5 s, so
        // "1:02:05".
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
