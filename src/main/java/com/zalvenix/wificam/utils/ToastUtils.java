/*
 * Shows one toast at a time for a duration the caller chooses. Each call cancels the previous
 * toast and any pending cancel, then schedules its own cancel after time milliseconds.
 */
package com.zalvenix.wificam.utils;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

/**
 * Message提示工具类
 */
public class ToastUtils {
   private static final String TAG = "CustomToast";

   private static Toast toast;

    /**
     * Bound to the Looper of the thread that first loads this class, and the scheduled cancel runs
     * on that thread.
     */
    private static Handler handler = new Handler();
    private static Runnable runnable = new Runnable() {
        @Override
        public void run() {
            toast.cancel();
        }
    };

    public static void showToastById(Context context, int msg, int time) {
        showToast(context, context.getResources().getString(msg), time);
    }

    public static void showToast(Context context, String msg, int time) {

        handler.removeCallbacks(runnable);
        if (toast != null) {
            toast.cancel();
            toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        }else {
            toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        }
            handler.postDelayed(runnable, time);
        Log.i(TAG, "showToast: " + msg);
            toast.show();

    }
}
