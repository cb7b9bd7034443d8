package com.evlarex;

import android.os.Bundle;

import com.evlarex.ads.AdActivity;
import com.evlarex.ads.InterstitialActivity;

/**
 * Shows the video ad of the placement given in the intent's extras.
 */
public class VideoAdActivity extends AdActivity {
    @Override
    protected String getDelegateName(Bundle extras) {
        // Ignores the DELEGATE extra and always runs InterstitialActivity.
        return InterstitialActivity.class.getName();
    }
}
