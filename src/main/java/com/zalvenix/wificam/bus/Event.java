/*
 * Pairs an int type with an arbitrary payload object; EventBus subscribers filter on both values.
 */
package com.zalvenix.wificam.bus;

public class Event {

    private int type;
    private Object data;

    public Event() {
    }

    public Event(int type, Object data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public Object getData() {
        return data;
    }

}
