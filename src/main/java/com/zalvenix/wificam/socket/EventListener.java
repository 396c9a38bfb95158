package com.zalvenix.wificam.socket;

/**
 * One callback for both links. obj's type depends on msg.
 */
public interface EventListener {
    void onEvent(int msg, Object obj);
}
