package com.adkit.data;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler that runs its messages and posts on the main thread.
 */
public class TaskHandler extends Handler {

    public TaskHandler() {
        // It binds to the main looper whatever thread builds it.
        super(Looper.getMainLooper());
    }
}
