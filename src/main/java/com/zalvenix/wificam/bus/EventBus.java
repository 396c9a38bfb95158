/*
 * Runs one app-wide publish/subscribe channel. post wraps a type and payload in an Event and
 * pushes it into a single serialized PublishRelay. observe returns a stream of only those payloads
 * whose type matches and whose class fits. Because it is a PublishRelay, a subscriber sees only
 * events posted after it subscribes, and the relay never completes or errors.
 */
package com.zalvenix.wificam.bus;

import io.reactivex.Observable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import com.jakewharton.rxrelay2.PublishRelay;
import com.jakewharton.rxrelay2.Relay;

/**
 * 事件总线
 */

public class EventBus {

    /**
     * volatile so the double-checked lock in getInstance hands other threads a fully built bus.
     */
    private static volatile EventBus instance;

    /**
     * toSerialized lets post be called from several threads at once without interleaving
     * deliveries.
     */
    private final Relay<Object> bus = PublishRelay.create().toSerialized();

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
     * A payload with the right type but another class, or a null payload, fails isInstance and is
     * dropped, so the final cast never throws.
     */
    public <T> Observable<T> observe(final int type, final Class<T> clazz) {
        return bus.ofType(Event.class).filter(new Predicate<Event>() {
            @Override
            public boolean  test(Event event) {
                return event.getType() == type && clazz.isInstance(event.getData());
            }
        }).map(new Function<Event, Object>() {
            @Override
            public Object  apply(Event event) {
                return event.getData();
            }
        }).cast(clazz);
    }

    public void post(int type, Object data) {
        bus.accept(new Event(type, data));
    }

}
