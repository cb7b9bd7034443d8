package com.adkit.event;

/**
 * Receives events of type E together with the object that fired them.
 */
public interface EventListener<E> {

    /**
     * Runs on the thread that fires the event. ImageLoadable fires from its download thread.
     */
    void onEvent(Object source, E event);
}
