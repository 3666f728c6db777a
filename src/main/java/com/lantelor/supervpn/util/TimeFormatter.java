package com.lantelor.supervpn.util;

import java.util.Locale;

public class TimeFormatter {
    private static final long DAY = 24L * 3600L * 1000L;

    /**
     * "HH:MM:SS" under a day; from one day up, the day count through dayText (a format with one
     * %d), then the "HH:MM:SS" rest.
     */
    public static String formatDuration(long millis, String dayText) {
        long seconds = (millis % DAY) / 1000L;
        String rest = String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600L, (seconds / 60L) % 60L, seconds % 60L);
        if (millis < DAY) {
            return rest;
        }
        return String.format(Locale.US, dayText, millis / DAY) + " " + rest;
    }
}
