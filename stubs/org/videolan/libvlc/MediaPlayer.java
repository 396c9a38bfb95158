package org.videolan.libvlc;

import android.os.Handler;

/**
 * Stand-in for LibVLC's MediaPlayer (org.videolan.libvlc, a player whose native decoders can't load
 * in the JVM that hosts the app here). It decodes and draws nothing; it answers as a player that
 * reaches its stream does: play() gives buffering 0, buffering 100 and playing, stop() gives
 * stopped. The events come on the thread that made the player, after the call returns, and none
 * comes once the player's LibVLC is released.
 */
public class MediaPlayer {
    private final LibVLC libVlc;
    private final Handler handler = new Handler();
    private final IVLCVout vout = new IVLCVout();
    private EventListener listener;
    private Media media;
    private boolean playing;

    public static class Event extends VLCEvent {
        public static final int Playing = 1;
        public static final int Paused = 2;
        public static final int Stopped = 3;
        public static final int EndReached = 4;
        public static final int PositionChanged = 5;
        public static final int Buffering = 6;

        private final float value;

        Event(int type, float value) {
            super(type);
            this.value = value;
        }

        public float getBuffering() {
            return value;
        }

        public float getPositionChanged() {
            return value;
        }
    }

    public interface EventListener {
        void onEvent(VLCEvent event);
    }

    public MediaPlayer(LibVLC libVlc) {
        this.libVlc = libVlc;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public Media getMedia() {
        return media;
    }

    public void play() {
        if (media == null || playing) {
            return;
        }
        playing = true;
        post(new Event(Event.Buffering, 0f));
        post(new Event(Event.Buffering, 100f));
        post(new Event(Event.Playing, 0f));
    }

    public void stop() {
        if (playing) {
            playing = false;
            post(new Event(Event.Stopped, 0f));
        }
    }

    /** Frees the player: no event comes after it. */
    public void release() {
        // Only the listener is dropped in this stub, unlike LibVLC, which frees the native player.
        listener = null;
    }

    private void post(final Event event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!libVlc.released && listener != null) {
                    listener.onEvent(event);
                }
            }
        });
    }
}
