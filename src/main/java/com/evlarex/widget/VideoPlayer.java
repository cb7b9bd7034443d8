package com.evlarex.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evlarex.widget.logging.Logger;

/**
 * Plays one video url with a MediaPlayer drawn on a SurfaceView, under a cover image that shows
 * while the player is idle. Tapping the player starts it, or pauses and resumes it once playing.
 * Playback events go to the IVideoPlayerListener on the main thread.
 */
public class VideoPlayer extends FrameLayout {

    /**
     * Progress reaches the listener about four times a second while playing.
     */
    private static final int TICK_INTERVAL_MS = 250;

    /**
     * Bound to the main looper so the ticker, and the listener calls it makes, run on the thread
     * that owns this view.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SurfaceView surfaceView;
    private final ImageView coverImageView;

    private String videoUrl = null;
    private IVideoPlayerListener listener = null;
    private boolean autoplayable = false;

    // Null while idle. Set from the call to prepareAsync until reset.
    private MediaPlayer mediaPlayer = null;
    // True once the current media player is prepared and started.
    private boolean prepared = false;
    // The surface to draw on, or null while no surface exists.
    private SurfaceHolder surfaceHolder = null;

    // Where the player sat before it went full screen; fullscreenDialog is null when it is not.
    private Dialog fullscreenDialog = null;
    private ViewGroup originalParent = null;
    private int originalIndex = 0;
    private ViewGroup.LayoutParams originalLayoutParams = null;

    /**
     * Reports the position every TICK_INTERVAL_MS for as long as the media player plays.
     */
    private final Runnable ticker = new Runnable() {

        @Override
        public void run() {
            // The ticker stops rescheduling itself once the player is paused, reset or replaced,
            // so every resume has to post it again.
            if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
                notifyPlaying(mediaPlayer);
                handler.postDelayed(this, TICK_INTERVAL_MS);
            }
        }
    };

    public VideoPlayer(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);

        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Stored so a player created later can draw on it; a player already preparing or
                // playing gets it at once.
                surfaceHolder = holder;
                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                surfaceHolder = holder;
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceHolder = null;
                // Keeps playing without a picture until a new surface arrives, for example while
                // the player moves into or out of the full-screen dialog.
                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(null);
                }
            }
        });
        // The surface is added first and the cover second, so the cover sits on top while it is
        // visible.
        addView(surfaceView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, Gravity.CENTER));

        coverImageView = new ImageView(context);
        coverImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(coverImageView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        // Clickable so a tap reaches performClick even with no OnClickListener set.
        setClickable(true);
    }

    /**
     * Sets the video to play. A different url (or null) resets the player first; the same url
     * again leaves a running playback alone.
     */
    public void setVideoUrl(String url) {
        // A null url always resets; only the same non-null url returns early.
        if (url != null && url.equals(videoUrl)) {
            return;
        }
        reset();
        videoUrl = url;
    }

    public ImageView getCoverImageView() {
        return coverImageView;
    }

    public void setVideoPlayerListener(IVideoPlayerListener l) {
        listener = l;
    }

    public boolean isPlaying() {
        return mediaPlayer != null && prepared && mediaPlayer.isPlaying();
    }

    /**
     * True when no media player is preparing, playing or paused.
     */
    public boolean isIdle() {
        return mediaPlayer == null;
    }

    public void setAutoplayable(boolean autoplayable) {
        this.autoplayable = autoplayable;
    }

    public boolean isAutoplayable() {
        return autoplayable;
    }

    /**
     * Starts playback with the sound off, if the player is autoplayable and idle.
     */
    public void autoplay() {
        if (autoplayable && isIdle()) {
            play(true);
        }
    }

    /**
     * A tap, whether or not someone else also listens for clicks on the player.
     */
    @Override
    public boolean performClick() {
        // Any OnClickListener is still called, and the tap toggles playback either way.
        super.performClick();
        togglePlayback();
        return true;
    }

    /**
     * Stops and releases the media player, stops the progress ticks and shows the cover again.
     */
    public void reset() {
        // Pending ticks are removed first so none runs against a released player.
        handler.removeCallbacks(ticker);
        if (mediaPlayer != null) {
            // The fields are cleared before stop and release, so callbacks from this player see mp
            // != mediaPlayer and do nothing, and a nested reset finds nothing to release.
            MediaPlayer player = mediaPlayer;
            boolean wasPrepared = prepared;
            mediaPlayer = null;
            prepared = false;
            try {
                // Only a player that reached start is stopped; one still preparing is released
                // directly.
                if (wasPrepared) {
                    player.stop();
                }
            } catch (IllegalStateException e) {
                Logger.error(e);
            }
            player.release();
        }
        // The cover shows again even when nothing was playing.
        coverImageView.setVisibility(VISIBLE);
    }

    public boolean isFullscreenMode() {
        return fullscreenDialog != null;
    }

    /**
     * Moves the player into a full-screen dialog, or back to where it was before.
     */
    public void toggleFullscreen() {
        if (fullscreenDialog != null) {
            leaveFullscreen();
            return;
        }
        Context context = getContext();
        if (!(context instanceof Activity)) {
            Logger.warning("VideoPlayer : fullscreen needs an Activity context");
            return;
        }
        ViewParent parent = getParent();
        // With no ViewGroup parent, leaving full screen only detaches the player from the dialog.
        originalParent = parent instanceof ViewGroup ? (ViewGroup) parent : null;
        originalLayoutParams = getLayoutParams();
        if (originalParent != null) {
            // The index is kept so the player goes back to the same place among its siblings.
            originalIndex = originalParent.indexOfChild(this);
            originalParent.removeView(this);
        }
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        // The back key dismisses the dialog as well; the player then goes back to its place.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface d) {
                // leaveFullscreen clears fullscreenDialog before it dismisses, so its own dismiss
                // is ignored here and it never runs twice.
                if (fullscreenDialog == d) {
                    leaveFullscreen();
                }
            }
        });
        // Set before show, so a failed show can be undone through leaveFullscreen, which puts the
        // view back.
        fullscreenDialog = dialog;
        try {
            dialog.show();
        } catch (RuntimeException e) {
            Logger.error(e);
            leaveFullscreen();
        }
    }

    private void leaveFullscreen() {
        Dialog dialog = fullscreenDialog;
        fullscreenDialog = null;
        // Detaches from the dialog's content view before re-adding, since a view can have only one
        // parent.
        ViewParent holder = getParent();
        if (holder instanceof ViewGroup) {
            ((ViewGroup) holder).removeView(this);
        }
        if (originalParent != null) {
            // The parent may have lost children meanwhile: a saved index of 3 with 2 children left
            // adds the player at 2, the end.
            int index = Math.min(originalIndex, originalParent.getChildCount());
            if (originalLayoutParams != null) {
                originalParent.addView(this, index, originalLayoutParams);
            } else {
                originalParent.addView(this, index);
            }
        }
        originalParent = null;
        originalLayoutParams = null;
        // Dismissed last, after the view is back in its place.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void togglePlayback() {
        if (mediaPlayer == null) {
            play(false);
        } else if (!prepared) {
            // Taps while preparing are ignored; onPrepared starts playback.
            Logger.debug("VideoPlayer : still preparing");
        } else {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    handler.removeCallbacks(ticker);
                } else {
                    mediaPlayer.start();
                    // Removed before posting so repeated resumes never run two tickers.
                    handler.removeCallbacks(ticker);
                    handler.post(ticker);
                }
            } catch (IllegalStateException e) {
                Logger.error(e);
                reset();
            }
        }
    }

    private void play(final boolean muted) {
        if (videoUrl == null) {
            Logger.warning("VideoPlayer : no video url to play");
            return;
        }
        final MediaPlayer player = new MediaPlayer();
        // Assigned before preparing, so isIdle is false and taps are ignored meanwhile; the
        // callbacks below compare against it to drop events from a player that was reset or
        // replaced.
        mediaPlayer = player;
        try {
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Events from a player that was reset or replaced are ignored.
                    if (mp != mediaPlayer) {
                        return;
                    }
                    try {
                        if (muted) {
                            mp.setVolume(0f, 0f);
                        }
                        mp.start();
                    } catch (IllegalStateException e) {
                        Logger.error(e);
                        reset();
                        return;
                    }
                    // prepared becomes true only after start succeeded.
                    prepared = true;
                    coverImageView.setVisibility(GONE);
                    if (listener != null) {
                        listener.onBegin(VideoPlayer.this);
                    }
                    // The listener may have reset this player.
                    if (mp == mediaPlayer) {
                        handler.post(ticker);
                    }
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (mp != mediaPlayer) {
                        return;
                    }
                    // Ticks stop first, then one last position report goes out before onEnd.
                    handler.removeCallbacks(ticker);
                    notifyPlaying(mp);
                    if (listener != null) {
                        listener.onEnd(VideoPlayer.this);
                    }
                    // The listener may have reset the player or started another; only the same
                    // player is reset here.
                    if (mp == mediaPlayer) {
                        reset();
                    }
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Logger.error("VideoPlayer : error " + what + "/" + extra + " on " + videoUrl);
                    if (mp == mediaPlayer) {
                        reset();
                    }
                    // True marks the error as handled, so MediaPlayer does not also call
                    // onCompletion.
                    return true;
                }
            });
            // Without a surface yet, surfaceCreated hands one to the player later.
            if (surfaceHolder != null) {
                player.setDisplay(surfaceHolder);
            }
            player.setDataSource(videoUrl);
            player.prepareAsync();
        } catch (Exception e) {
            Logger.error(e);
            reset();
        }
    }

    private void notifyPlaying(MediaPlayer mp) {
        // With no listener the position is not read at all.
        if (listener == null) {
            return;
        }
        int position;
        int duration;
        try {
            position = mp.getCurrentPosition();
            duration = mp.getDuration();
        } catch (IllegalStateException e) {
            Logger.error(e);
            reset();
            return;
        }
        listener.onPlaying(this, position, duration);
    }
}
