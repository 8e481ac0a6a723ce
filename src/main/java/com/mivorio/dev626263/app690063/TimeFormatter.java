/*
 * Formats times with fixed US digits and sizes with Android's short file-size formatter.
 */
package com.mivorio.dev626263.app690063;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for play times ("m:ss", or "h:mm:ss" from an hour on) and download progress.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** A time in milliseconds; "0:00" for none. */
    public static String formatTime(int millis) {
        // Truncates to whole seconds: 999 ms gives "0:00", and 61500 ms gives "1:01".
        return formatDuration(millis / 1000);
    }

    /** A duration in seconds. */
    public static String formatDuration(int seconds) {
        if (seconds <= 0) {
            return "0:00";
        }
        int hours = seconds / 3600;
        // For 3725 seconds, hours is 1, minutes is 62 % 60 = 2 and secs is 5, so the result is
        // "1:02:05". 59 seconds gives "0:59".
        int minutes = seconds / 60 % 60;
        int secs = seconds % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs)
                : String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** format takes the bytes so far and the total, e.g. "Downloading %1$s of %2$s". */
    public static String formatProgress(Context context, long sofar, long total, String format) {
        // Uses the default locale for the format; the numbers are already formatted strings.
        return String.format(format, Formatter.formatShortFileSize(context, sofar), Formatter.formatShortFileSize(context, total));
    }

    /** format takes the bytes so far, when the total is not known. */
    public static String formatBytes(Context context, long sofar, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, sofar));
    }

    /** A byte count in KiB, for a ProgressBar's int progress and max. */
    public static int scaleBytes(long bytes) {
        // Truncates, so 3000 bytes gives 2. Max and progress must both be scaled this way to stay
        // in ratio.
        return (int) (bytes / 1024);
    }
}
