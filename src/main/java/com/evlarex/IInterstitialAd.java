package com.evlarex;

public interface IInterstitialAd extends IAd {
    /**
     * Without sizes, both the full and the inner size are 300x250.
     */
    void popup();

    void popup(int timeout);

    void close();
}
