package org.videolan.libvlc;

/**
 * Stand-in for LibVLC (org.videolan.libvlc, a player whose native decoders can't load in the JVM
 * that hosts the app here): the base of the player's events, which carries the event's type.
 */
public class VLCEvent {
    public final int type;

    VLCEvent(int type) {
        this.type = type;
    }
}
