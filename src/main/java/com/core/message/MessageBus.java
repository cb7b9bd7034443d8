package com.core.message;

import com.adkit.event.EventListener;
import com.core.event.Event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Delivers payloads by topic to the listeners subscribed to it, at once, on the sender's thread.
 */
public class MessageBus {
    /**
     * Guarded by its own monitor. A topic whose list empties is removed, so a null list means no
     * listeners.
     */
    private final Map<String, List<EventListener<Event>>> listeners =
            new HashMap<String, List<EventListener<Event>>>();

    public void subscribe(String topic, EventListener<Event> l) {
        synchronized (listeners) {
            List<EventListener<Event>> list = listeners.get(topic);
            if (list == null) {
                list = new ArrayList<EventListener<Event>>();
                listeners.put(topic, list);
            }
            // The same listener added twice is called twice per send.
            list.add(l);
        }
    }

    public void unsubscribe(String topic, EventListener<Event> l) {
        synchronized (listeners) {
            List<EventListener<Event>> list = listeners.get(topic);
            if (list != null) {
                // Removes one occurrence only.
                list.remove(l);
                if (list.isEmpty()) {
                    listeners.remove(topic);
                }
            }
        }
    }

    /**
     * Calls every listener of the topic with new Event(payload); listeners may subscribe or
     * unsubscribe while being called.
     */
    public void send(Object source, String topic, Object payload) {
        List<EventListener<Event>> copy;
        synchronized (listeners) {
            List<EventListener<Event>> list = listeners.get(topic);
            if (list == null) {
                return;
            }
            // Listeners run outside the lock on this snapshot, so they can subscribe or
            // unsubscribe without a ConcurrentModificationException. Their changes count from the
            // next send.
            copy = new ArrayList<EventListener<Event>>(list);
        }
        Event event = new Event(payload);
        for (int i = 0; i < copy.size(); i++) {
            // Every listener gets the same Event instance. An exception from one listener
            // propagates and skips the rest.
            copy.get(i).onEvent(source, event);
        }
    }
}
