/*
 * Turns a millisecond count into clock text for playback positions and lengths.
 */
package com.mivorio.dev872461.app995822;

import java.util.Locale;

/**
 * Formats playback times for the control strip.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as m:ss, or h:mm:ss from one hour on: 75000 gives "1:15".
     */
    public static String format(int ms) {
        // Only whole seconds count, rounded down: 1999 gives 0:01.
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            // For example, 3725000 ms gives 1:02:05.
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
