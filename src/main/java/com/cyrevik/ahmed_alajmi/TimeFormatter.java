/*
 * Splits whole seconds into hours, minutes and seconds with integer division and drops the
 * leftover milliseconds.
 */
package com.cyrevik.ahmed_alajmi;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour on. 0 gives "0:00".
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int ms) {
        // For example, 3725000 ms is 3725 s, which gives 1 h, 2 min and 5 s, formatted as
        // "1:02:05"; 65999 ms gives "1:05".
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
