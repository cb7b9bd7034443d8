package com.evlarex.widget.mraid;

/**
 * Receives the page events and the MRAID commands of a MraidView.
 */
public interface MraidListener {

    /**
     * Called on every finished page load.
     */
    void onMraidViewLoaded();

    void onMraidViewExpand();

    void onMraidViewClose();

    boolean onMraidViewResize();

    /**
     * Called for every link the creative opens that is not one of the mraid:// commands.
     */
    boolean openUrl(String url);

    /**
     * Progress as the WebChromeClient reports it, 0 to 100.
     */
    void onMraidViewProgress(int progress);
}
