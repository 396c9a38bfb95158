package org.videolan.libvlc;

import android.net.Uri;

/**
 * Stand-in for LibVLC's Media (org.videolan.libvlc, a player whose native decoders can't load in
 * the JVM that hosts the app here): what a player plays. Nothing is decoded, so no length is known.
 */
public class Media {
    public Media(LibVLC libVlc, Uri uri) {
    }

    /**
     * Ignored in this stub, unlike LibVLC, which sets decoding options on the media.
     */
    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    /** Gives up this reference; a player it was set on keeps its own. */
    public void release() {
    }

    /** -1: unknown, as for a live stream. */
    public long getDuration() {
        return -1;
    }
}
