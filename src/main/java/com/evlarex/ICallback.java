package com.evlarex;

public interface ICallback {
    /**
     * result may be null. requestAds passes null when a fetch fails.
     */
    void call(Object result);
}
