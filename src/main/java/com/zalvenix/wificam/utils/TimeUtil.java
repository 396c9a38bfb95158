package com.zalvenix.wificam.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

    /**
     * The phone's clock as the camera takes it, e.g. "2026-12-12 19:07:09".
     */
    public static String currentTime() {
        // Locale.US keeps ASCII digits whatever the phone's language. HH is the 24-hour clock.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * Today's date, e.g. "2026-12-12".
     */
    public static String getCurrentDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /**
     * A play position or length in milliseconds as minutes and seconds, e.g. 95000 gives "01:35".
     */
    public static String formatTime(int millis) {
        // Integer division drops the leftover milliseconds. Minutes aren't capped at 59, e.g.
        // 3725000 gives "62:05".
        int seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
