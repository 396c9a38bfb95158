/*
 * Receives a broadcast and only writes a log line when onReceive runs, leaving the context and
 * intent unused.
 */
package com.zalvenix.wificam.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class FormatSDCardTipsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("FormatSDCardTipsReceive", "onReceive: ");
    }
}
