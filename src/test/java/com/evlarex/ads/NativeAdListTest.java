package com.evlarex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evlarex.AdTestCase;
import com.evlarex.ICallback;
import com.evlarex.INativeAd;
import com.evlarex.widget.VideoPlayer;
import com.evlarex.widget.vote.VoteBar;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class NativeAdListTest extends AdTestCase {

    /**
     * Load statuses in arrival order. JUnit makes a new instance per test, so the list always
     * starts empty.
     */
    private final List<Object> results = new ArrayList<Object>();

    /**
     * Loads through the listener so the status is kept: here 2 when ads arrived and -1 for an
     * empty fetch.
     */
    private INativeAd loaded(String placement, int count) throws Exception {
        final INativeAd list = controller().getNativeAd(placement, 320, 250, count, null);
        list.setOnLoadLisenter(new ICallback() {
            public void call(Object status) {
                results.add(status);
            }
        });
        list.load();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !results.isEmpty();
            }
        });
        return list;
    }

    @Test
    public void loadsAndBindsViews() throws Exception {
        INativeAd list = loaded("native", 3);
        assertEquals(2, results.get(0));
        assertEquals(3, list.getCount());
        android.content.Context context = RuntimeEnvironment.getApplication();
        TextView title = new TextView(context);
        TextView subtitle = new TextView(context);
        final ImageView icon = new ImageView(context);
        RatingBar rate = new RatingBar(context);
        VoteBar votes = new VoteBar(context);
        // Binding is positional: keys[i] fills views[i].
        list.getAdItem(0).bind(new String[] {"title", "subtitle", "icon", "rate", "votes"},
                new View[] {title, subtitle, icon, rate, votes});
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return icon.getDrawable() != null;
            }
        });
        assertEquals("Stub Weather", title.getText().toString());
        // The 4.2 rate shows as 4.0 on a default RatingBar. The votes bar holds 120 likes plus 8
        // dislikes, giving a max of 128 and progress of 120.
        assertEquals(4.0f, rate.getRating(), 0.01f);
        assertEquals(128, votes.getMax());
        assertEquals(120, votes.getProgress());

        TextView missing = new TextView(context);
        list.getAdItem(0).bind(new String[] {"title", "body"}, new View[] {title, subtitle});
        // Ad 2 has no likes, so the bar drops to 0. A view whose key the ad lacks becomes GONE,
        // while one with a value stays VISIBLE.
        list.getAdItem(2).bind(new String[] {"votes", "subtitle", "body"}, new View[] {votes, subtitle, missing});
        assertEquals(0, votes.getProgress());
        assertEquals(View.VISIBLE, subtitle.getVisibility());
        assertEquals(View.GONE, missing.getVisibility());
        // Three binds give two type-1 events, one per ad rather than one per bind. The sleep gives
        // a third the chance to show up.
        waitForEvents("native", 1, 2);
        Thread.sleep(500);
        assertEquals(2, events("native", 1));

        // A click on any bound view runs the ad's action and records a type-2 event.
        title.performClick();
        waitForEvents("native", 2, 1);
        assertEquals(url("click/n1"), nextStarted().getStringExtra("url"));
    }

    @Test
    public void emptyFetchCallsBackMinusOne() throws Exception {
        INativeAd list = loaded("empty", 0);
        assertEquals(-1, results.get(0));
        assertFalse(list.isLoaded());
    }

    @Test
    public void singleAdListAnimatesGif() throws Exception {
        INativeAd list = loaded("gif", 1);
        // The same list is loaded a second time before its GIFs are checked.
        results.clear();
        list.load();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !results.isEmpty();
            }
        });
        final ImageView image = new ImageView(RuntimeEnvironment.getApplication());
        final ImageView icon = new ImageView(RuntimeEnvironment.getApplication());
        list.getAdItem(0).bind(new String[] {"image", "icon"}, new View[] {image, icon});
        final Bitmap[] first = new Bitmap[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                first[0] = image.getDrawable() == null ? null : ((BitmapDrawable) image.getDrawable()).getBitmap();
                // The first frame is 40 px wide. Wait for it before sampling a pixel.
                return first[0] != null && first[0].getWidth() == 40;
            }
        });
        final int color = first[0].getPixel(5, 5);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Bitmap now = ((BitmapDrawable) image.getDrawable()).getBitmap();
                // A change at pixel (5, 5) proves the image animates.
                return now.getPixel(5, 5) != color;
            }
        });
        // the icon, another GIF, plays its own frames beside the image's
        final List<Integer> iconColors = new ArrayList<Integer>();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Bitmap now = ((BitmapDrawable) icon.getDrawable()).getBitmap();
                assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
                assertEquals(20, now.getWidth());
                // Only colour changes are kept. Four of them show the icon's frames advancing
                // while the image stays 40 px wide and the icon 20 px.
                if (iconColors.isEmpty() || iconColors.get(iconColors.size() - 1) != now.getPixel(5, 5)) {
                    iconColors.add(now.getPixel(5, 5));
                }
                return iconColors.size() >= 4;
            }
        });
    }

    @Test
    public void playersFollowAutoplayAndFullscreen() throws Exception {
        INativeAd list = loaded("video", 3);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url("files/video.mp4")), new ShadowMediaPlayer.MediaInfo(20000, 0));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        VideoPlayer player = new VideoPlayer(activity);
        player.setId(7);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(200, 100);
        // a player at the left edge counts as fully visible too
        params.leftMargin = 0;
        params.topMargin = 10;
        root.addView(player, params);
        activity.setContentView(root);
        list.setAutoplayMode(true);
        // The cover is cached ahead, so binding shows it at once.
        controller().imageCache.download(url("files/cover.png"));
        // This bind form finds views by id inside root, and id 7 is the player.
        list.getAdItem(2).bind(root, new String[] {"video"}, new int[] {7});
        assertNotNull(((BitmapDrawable) player.getCoverImageView().getDrawable()).getBitmap());
        // Autoplay does not start on bind: the player is idle after the queue drains and only
        // starts after 1000 ms.
        idle();
        assertTrue(player.isIdle());
        advance(1000);
        assertFalse(player.isIdle());

        assertFalse(list.isFullscreen());
        player.toggleFullscreen();
        assertTrue(list.isFullscreen());
        // Closing fullscreen must leave the player attached to a parent.
        list.closeFullscreen();
        assertFalse(list.isFullscreen());
        assertNotNull(player.getParent());
    }
}
