package com.evlarex.widget;

/**
 * Receives the playback events of a VideoPlayer. All calls arrive on the main thread.
 */
public interface IVideoPlayerListener {

    /**
     * Playback has just started.
     */
    void onBegin(VideoPlayer player);

    /**
     * A progress tick, about every 250 ms while playing, and once more with the final position
     * when playback completes. Both values are in milliseconds.
     */
    void onPlaying(VideoPlayer player, int position, int duration);

    /**
     * Playback has reached the end; the player resets right after this call.
     */
    void onEnd(VideoPlayer player);
}
