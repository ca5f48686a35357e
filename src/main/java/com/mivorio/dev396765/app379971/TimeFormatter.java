package com.mivorio.dev396765.app379971;

import java.util.Locale;

/**
 * Formats a playback position given in seconds as m:ss, or h:mm:ss from an hour on.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int seconds) {
        // Negatives show as 0:00; 3725 gives 1:02:05 and 125 gives 2:05.
        int s = Math.max(seconds, 0);
        if (s >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
        }
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }
}
