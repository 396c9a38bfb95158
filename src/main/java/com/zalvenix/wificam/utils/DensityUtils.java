package com.zalvenix.wificam.utils;

import android.content.Context;

public class DensityUtils {

    /**
     * Density-independent pixels to pixels on this screen, rounded.
     */
    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 3 dp at density 1.5 gives
        // 4.5 + 0.5, which is 5 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
