package com.core.event;

/**
 * A message delivered by the MessageBus, carrying the payload it was sent with.
 */
public class Event {
    private final Object payload;

    public Event(Object payload) {
        // Kept as given, null included.
        this.payload = payload;
    }

    public Object getPayload() {
        return payload;
    }
}
