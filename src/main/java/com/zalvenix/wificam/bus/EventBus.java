package com.zalvenix.wificam.bus;

import a.a.b_2;
import a.a.d.e;
import a.a.d.g;

import com.d.a.c;

/**
 * 事件总线
 */

public class EventBus {

    /**
     * Volatile so the double-checked lazy setup below publishes a fully built instance.
     */
    private static volatile EventBus instance;

    private final c<Object> bus = com.d.a.b.a().b();

    /**
     * Lazily creates one shared bus; the second null check inside the lock stops two threads from
     * each creating one.
     */
    public static EventBus getInstance() {
        if (instance == null) {
            synchronized (EventBus.class) {
                if (instance == null) {
                    instance = new EventBus();
                }
            }
        }
        return instance;
    }

    /**
     * Delivers only events of the given type whose data is an instance of clazz, and emits that
     * data cast to clazz. Null data never matches.
     */
    public <T> b_2<T> observe(final int type, final Class<T> clazz) {
        return bus.b(Event.class).a(new g<Event>() {
            @Override
            public boolean  a(Event event) {
                return event.getType() == type && clazz.isInstance(event.getData());
            }
        }).a(new e<Event, Object>() {
            @Override
            public Object  a(Event event) {
                return event.getData();
            }
        }).a(clazz);
    }

    /**
     * Wraps the data in an Event and sends it to all current observers.
     */
    public void post(int type, Object data) {
        bus.a(new Event(type, data));
    }

}
