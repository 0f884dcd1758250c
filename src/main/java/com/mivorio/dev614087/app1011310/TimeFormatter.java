/*
 * Turns milliseconds into clock text.
 */
package com.mivorio.dev614087.app1011310;

import java.util.Locale;

/**
 * Formats a playback time for the transport bar.
 */
public class TimeFormatter {

    /** Milliseconds as "m:ss", or "h:mm:ss" from an hour on. */
    public static String format(int ms) {
        // Truncates to whole seconds: 59999 gives 0:59, and 3725000 gives 1:02:05.
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
