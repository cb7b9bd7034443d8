package com.evlarex.common.events;

/**
 * The event data handed to the ad service's event tracker.
 */
public final class EventData {
}
