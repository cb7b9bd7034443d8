package com.evlarex.ads;

import android.app.Activity;
import android.os.Bundle;

import com.evlarex.widget.logging.Logger;

/**
 * The screen logic that an AdActivity runs: it gets the activity and the intent's extras.
 */
public abstract class ActivityDelegate {
    protected final Activity activity;
    protected final Bundle bundle;

    /**
     * AdActivity calls this exact (Activity, Bundle) constructor by reflection. Subclasses must
     * keep a public one.
     */
    public ActivityDelegate(Activity activity, Bundle bundle) {
        this.activity = activity;
        this.bundle = bundle;
    }

    public abstract void onCreate(Bundle savedInstanceState);

    public void onStop() {
        Logger.debug("Stop " + getClass().getSimpleName());
    }

    public void onRestart() {
    }

    /**
     * AdActivity does not call super when a delegate exists. Back only closes the screen if an
     * override finishes the activity.
     */
    public void onBackPressed() {
        Logger.debug("Back from " + getClass().getSimpleName());
    }
}
