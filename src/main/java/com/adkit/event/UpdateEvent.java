package com.adkit.event;

/**
 * Fired by an ImageLoadable when its bitmap changes.
 */
public class UpdateEvent {
}
