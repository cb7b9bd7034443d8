package com.evlarex;

/**
 * Created once per placement. Its width, height and count are fixed at that point.
 */
public interface INativeAd extends IAd {
    int getCount();

    IAdItem getAdItem(int index);

    void setTags(String[] tags);

    void setOnLoadLisenter(ICallback cb);

    boolean isFullscreen();

    void closeFullscreen();

    boolean isAutoplayMode();

    void setAutoplayMode(boolean autoplayMode);
}
