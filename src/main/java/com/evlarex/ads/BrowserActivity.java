package com.evlarex.ads;

import android.app.Activity;
import android.os.Bundle;

/**
 * The browser that banner and interstitial links open: the redirecting browser, but store and
 * non-web links go to the system.
 */
public class BrowserActivity extends WebRedirectActivity {
    // the body of the final page
    String content = null;

    public BrowserActivity(Activity activity, Bundle bundle) {
        super(activity, bundle);
        // The task holds this activity and writes the final page body into content.
        loadTask = new BrowserLoadTask(this);
    }
}
