package com.uuzuche.lib_zxing.activity;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Stand-in for android-zxingLibrary's ZXingLibrary, which no registry serves: it keeps the
 * screen's size and density, by which the scan screen lays itself out.
 */
public class ZXingLibrary {
    static DisplayMetrics display;

    public static void initDisplayOpinion(Context context) {
        display = context.getResources().getDisplayMetrics();
    }
}
