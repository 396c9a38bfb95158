package com.zalvenix.wificam.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

/**
 * Turns the attached screen with the phone: while attached and enabled, the orientation sensor
 * picks portrait, landscape or reverse landscape for the activity, which then gets
 * onConfigurationChanged. One shared object; attaching another activity replaces the first.
 */
public class DisplayHelper extends OrientationEventListener {
    private static DisplayHelper instance;

    private Activity activity;
    private boolean enabled = true;
    // After a forced orientation the sensor is not followed until the phone is held that way.
    private int forced = -1;

    private DisplayHelper(Context context) {
        super(context);
    }

    public static synchronized DisplayHelper getInstance(Context context) {
        if (instance == null) {
            // Holds the application context, so the shared object keeps no activity alive.
            instance = new DisplayHelper(context.getApplicationContext());
        }
        return instance;
    }

    public void attach(Activity activity) {
        this.activity = activity;
        // A new screen starts without a forced orientation; the sensor is used only where the
        // phone has one.
        forced = -1;
        if (canDetectOrientation()) {
            enable();
        }
    }

    public void detach() {
        // Stops the sensor before the activity is dropped, so no reading reaches a detached
        // screen.
        disable();
        activity = null;
    }

    /**
     * Only stops following the sensor; the listener stays registered.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Forces the attached screen into this orientation, e.g. 7 = sensor portrait on back. */
    public void requestOrientation(int orientation) {
        // With no screen attached the request is ignored and nothing is forced.
        if (activity != null) {
            forced = orientation;
            activity.setRequestedOrientation(orientation);
        }
    }

    @Override
    public void onOrientationChanged(int degrees) {
        if (activity == null || !enabled || degrees == ORIENTATION_UNKNOWN) {
            return;
        }
        int wanted;
        // Only readings near an axis count, e.g. 45° falls between the bands and keeps the current
        // orientation, so holding the phone near a diagonal doesn't make it flip.
        if (degrees < 30 || degrees > 330) {
            wanted = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (degrees > 60 && degrees < 120) {
            wanted = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        } else if (degrees > 240 && degrees < 300) {
            wanted = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else {
            return;
        }
        // While forced, landscape readings are ignored; the first portrait reading clears the
        // force and following resumes.
        if (forced != -1) {
            if (wanted != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                return;
            }
            forced = -1;
        }
        // Set only when it differs, so the stream of sensor readings doesn't repeat the same
        // request.
        if (activity.getRequestedOrientation() != wanted) {
            activity.setRequestedOrientation(wanted);
        }
    }
}
