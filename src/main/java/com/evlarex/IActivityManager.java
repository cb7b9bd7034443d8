package com.evlarex;

import android.os.Bundle;

/**
 * Opens the library's screens: an activity run by the given delegate class.
 */
public interface IActivityManager {
    /**
     * AdActivity builds the delegate by reflection, so it needs a public (Activity, Bundle)
     * constructor.
     */
    void open(Class<?> delegate, Bundle params);
}
