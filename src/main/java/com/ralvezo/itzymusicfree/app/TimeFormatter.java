package com.ralvezo.itzymusicfree.app;

import java.util.Locale;

/** Formats playback times. */
final class TimeFormatter {
    /** Formats milliseconds as "m:ss", or "h:mm:ss" from one hour on (61000 gives "1:01"). */
    static String format(int ms) {
        // Truncates: 1999 ms gives "0:01", and 3661000 ms gives "1:01:01". A negative input gives
        // negative fields.
        int totalSeconds = ms / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
