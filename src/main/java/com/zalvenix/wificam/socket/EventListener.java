package com.zalvenix.wificam.socket;

/**
 * One callback for both links. value's type depends on event.
 */
public interface EventListener {
    void onEvent(int event, Object value);
}
