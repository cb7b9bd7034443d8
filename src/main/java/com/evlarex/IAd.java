package com.evlarex;

/**
 * An ad that is loaded from the ad server.
 */
public interface IAd {
    void load();

    /**
     * AdController keeps one ad object per placement, so the same object may be loaded again.
     */
    boolean isLoaded();
}
