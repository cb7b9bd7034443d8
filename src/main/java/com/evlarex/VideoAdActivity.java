package com.evlarex;

import android.os.Bundle;

import com.evlarex.ads.AdActivity;
import com.evlarex.ads.InterstitialActivity2;

/**
 * Shows the video ad of the placement given in the intent's extras.
 */
public class VideoAdActivity extends AdActivity {
    @Override
    protected String getDelegateName(Bundle extras) {
        return InterstitialActivity2.class.getName();
    }
}
