package com.zalvenix.wificam.utils;

import android.os.Build;

public class DeviceModelUtil {

    /**
     * The phone's model, e.g. "VTR-AL00".
     */
    public static String getModel() {
        // Returned as the maker set it, unchanged.
        return Build.MODEL;
    }
}
