package org.videolan.libvlc;

import java.util.ArrayList;

/**
 * Stand-in for LibVLC (org.videolan.libvlc, a player whose native decoders can't load in the JVM
 * that hosts the app here): the library instance a player is made from. It loads nothing and its
 * options change nothing; once released, the players made from it give no more events.
 */
public class LibVLC {
    volatile boolean released;

    /**
     * The options are ignored in this stub, unlike LibVLC, which applies them.
     */
    public LibVLC(ArrayList<String> options) {
    }

    public void release() {
        released = true;
    }
}
