package com.zalvenix.wificam.utils;

import java.util.Locale;

/**
 * The phone's own settings that the screens follow.
 */
public class DeviceUtils {

    /** The phone's language as a two-letter code, e.g. "en" or "zh". */
    public static String getLanguage() {
        // Read on every call, so a language changed in settings shows on the next call.
        return Locale.getDefault().getLanguage();
    }
}
