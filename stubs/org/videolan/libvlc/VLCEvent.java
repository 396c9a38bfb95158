package org.videolan.libvlc;

/**
 * Stand-in for LibVLC (org.videolan.libvlc, a player with native decoders that no registry here
 * serves): the base of the player's events, which carries the event's type.
 */
public class VLCEvent {
    public final int type;

    VLCEvent(int type) {
        this.type = type;
    }
}
