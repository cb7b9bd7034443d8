package com.evlarex;

import android.view.View;

public interface IBannerAd extends IAd {
    /**
     * Without sizes, getBannerAd builds a 320x50 banner.
     */
    View create();

    int getReloadInterval();

    void setReloadInterval(int seconds);
}
