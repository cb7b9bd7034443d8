package com.evlarex.ads;

import android.app.Activity;
import android.os.Bundle;

import com.evlarex.widget.logging.Logger;

/**
 * The activity behind every screen of the library: it builds the ActivityDelegate named in the
 * intent's extras and hands it the activity's life cycle.
 */
public class AdActivity extends Activity {
    public static final String DELEGATE = "delegate";

    private ActivityDelegate delegate = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing extras become an empty bundle, so getDelegateName never gets null.
        Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        try {
            // A null or unknown name, a missing constructor or a non-delegate class all land in
            // the catch and finish the activity.
            delegate = (ActivityDelegate) Class.forName(getDelegateName(extras))
                    .getConstructor(Activity.class, Bundle.class).newInstance(this, extras);
        } catch (Exception ex) {
            Logger.error(ex);
            finish();
            return;
        }
        // Reached only when creation succeeded, so delegate is non-null here.
        delegate.onCreate(savedInstanceState);
    }

    /**
     * The class name of the delegate to run.
     */
    protected String getDelegateName(Bundle extras) {
        return extras.getString(DELEGATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (delegate != null) {
            delegate.onStop();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (delegate != null) {
            delegate.onRestart();
        }
    }

    @Override
    public void onBackPressed() {
        // A delegate handles back fully. Without one, the activity's default back applies.
        if (delegate != null) {
            delegate.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}
