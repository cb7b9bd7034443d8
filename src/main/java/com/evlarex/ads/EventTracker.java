package com.evlarex.ads;

import android.content.Context;

import com.base.service.TaskExecutor;
import com.base.util.AdDatabase;
import com.evlarex.common.events.EventData;

/**
 * Holds what the ad service gives its event tracking.
 */
final class EventTracker {
    final Context context;
    final AdDatabase database;
    final AdController controller;
    final EventData events;
    final TaskExecutor executor;

    /**
     * Only stores the references it is given and checks none of them for null.
     */
    EventTracker(Context context, AdDatabase database, AdController controller, EventData events, TaskExecutor executor) {
        this.context = context;
        this.database = database;
        this.controller = controller;
        this.events = events;
        this.executor = executor;
    }
}
