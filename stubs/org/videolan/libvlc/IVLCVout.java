package org.videolan.libvlc;

import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for LibVLC's video output (org.videolan.libvlc, a player whose native decoders can't
 * load in the JVM that hosts the app here): the view a player draws on. It draws nothing; attaching
 * and detaching the view tell the callbacks that the surfaces came and went.
 */
public class IVLCVout {
    private final List<Callback> callbacks = new ArrayList<>();

    public interface Callback {
        void onNewLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);

        void onSurfacesCreated(IVLCVout vout);

        void onSurfacesDestroyed(IVLCVout vout);

        void onHardwareAccelerationError(IVLCVout vout);
    }

    /**
     * The view is ignored in this stub, unlike LibVLC, which draws video on it.
     */
    public void setVideoView(SurfaceView view) {
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public void attachViews() {
        for (Callback callback : callbacks) {
            callback.onSurfacesCreated(this);
        }
    }

    public void detachViews() {
        for (Callback callback : callbacks) {
            callback.onSurfacesDestroyed(this);
        }
    }
}
