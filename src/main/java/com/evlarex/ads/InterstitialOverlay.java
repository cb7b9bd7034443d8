package com.evlarex.ads;

import android.os.Bundle;

import com.evlarex.IActivityManager;
import com.evlarex.ServicesManager;

/**
 * Shows a loaded interstitial of a placement over the app.
 */
final class InterstitialOverlay {
    private final AdController controller;
    private final String placement;

    InterstitialOverlay(AdController controller, String placement) {
        this.controller = controller;
        this.placement = placement;
    }

    /**
     * The placement and timeout reach the opened activity only through the Bundle keys "placement"
     * and "timeout", so both sides must use these names.
     */
    void show(int timeout) {
        Bundle params = new Bundle();
        params.putString("placement", placement);
        params.putInt("timeout", timeout);
        ServicesManager.get(IActivityManager.class, controller.context).open(InterstitialActivity.class, params);
    }
}
