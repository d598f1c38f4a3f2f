/*
 * Formats a playback position in milliseconds as minutes and zero-padded seconds.
 */
package com.belviza.bagus.lengkap;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as m:ss, e.g. 83000 as 1:23; a negative time as 0:00. */
    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        // Minutes never wrap into hours, so 3723000 gives 62:03; Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
