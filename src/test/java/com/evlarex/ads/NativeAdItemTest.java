package com.evlarex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evlarex.AdTestCase;
import com.evlarex.INativeAd;
import com.evlarex.widget.VideoPlayer;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class NativeAdItemTest extends AdTestCase {

    /**
     * Four ads for "items". Index 0 has an image but no video; index 2 has a video with a cover
     * and no likes.
     */
    private NativeAdItem[] items() throws Exception {
        INativeAd list = controller().getNativeAd("items", 320, 250, 4, null);
        load(list);
        NativeAdItem[] items = new NativeAdItem[4];
        for (int i = 0; i < 4; i++) {
            items[i] = (NativeAdItem) list.getAdItem(i);
        }
        return items;
    }

    @Test
    public void readsEveryKey() throws Exception {
        NativeAdItem[] items = items();
        NativeAdItem n1 = items[0];
        NativeAdItem.ImageInfo icon = (NativeAdItem.ImageInfo) n1.getValue("icon");
        assertEquals(url("files/icon.png"), icon.url);
        assertEquals(64, icon.width);
        // getImageSize gives null for a key that is not an image.
        assertEquals(250, n1.getImageSize("image").getHeight());
        assertNull(n1.getImageSize("title"));
        assertEquals(4.2, (Double) n1.getValue("rate"), 0.001);
        assertEquals("Get it", n1.getValue("cta"));
        assertEquals("Forecasts, stubbed", n1.getValue("subtitle"));
        assertTrue(((String) n1.getValue("body")).startsWith("A complete native ad"));
        assertEquals("Stub Weather", n1.getValue("title"));
        assertEquals("Stub Weather", n1.getValue("cmp_title"));
        assertEquals(8, ((NativeAdItem.Votes) n1.getValue("votes")).dislikes);
        assertEquals("n1", n1.getValue("ctv_id"));
        assertEquals("cmp-n1", n1.getValue("cmp_id"));
        assertEquals("grp-native", n1.getValue("grp_id"));
        assertEquals("link", n1.getValue("cmp_tp"));
        assertEquals(url("click/n1"), n1.getValue("cmp_uri"));
        assertEquals(Boolean.TRUE, n1.getValue("cmp_wo"));
        // Cached files sit in an "ads" folder under the system temp directory.
        assertEquals(new File(System.getProperty("java.io.tmpdir"), "ads"),
                ((File) n1.getValue("icon#cache.file")).getParentFile());
        // An unknown key gives null rather than throwing.
        assertNull(n1.getValue("unknown"));
        assertTrue(n1.has("image"));
        assertFalse(n1.has("video"));

        NativeAdItem.VideoInfo video = (NativeAdItem.VideoInfo) items[2].getValue("video");
        assertEquals(url("files/video.mp4"), video.url);
        assertEquals(url("files/cover.png"), video.cover.url);
        assertEquals(0, ((NativeAdItem.Votes) items[2].getValue("votes")).likes);
    }

    @Test
    public void executesCommands() throws Exception {
        NativeAdItem n1 = items()[0];
        assertEquals("Stub Weather", n1.execute("get", new Object[] {"title"}));
        assertEquals(url("files/icon.png"), ((JSONObject) n1.execute("get", new Object[] {"icon"})).getString("url"));
        // "report" takes an Integer event type and "get" takes a String key. A wrong type returns
        // null and logs an error under the "evlarex" tag. The log is cleared first so the two
        // messages sit at indexes 0 and 1.
        n1.execute("report", new Object[] {2});
        waitForEvents("items", 2, 1);
        ShadowLog.clear();
        assertNull(n1.execute("report", new Object[] {"2"}));
        assertEquals("AdItem 'report' command argument error!", ShadowLog.getLogsForTag("evlarex").get(0).msg);
        assertNull(n1.execute("get", new Object[] {2}));
        assertEquals("AdItem 'get' command argument error!", ShadowLog.getLogsForTag("evlarex").get(1).msg);
        // "go" takes no arguments and opens the ad's click URL.
        n1.execute("go", null);
        assertEquals(url("click/n1"), nextStarted().getStringExtra("url"));
    }

    @Test
    public void createsAViewForVideoOnly() throws Exception {
        NativeAdItem[] items = items();
        // createView gives null unless the ad has a video.
        assertNull(items[0].createView());
        ViewGroup view = (ViewGroup) items[2].createView();
        assertTrue(view.getChildAt(0) instanceof VideoPlayer);
        assertEquals("Stub Movie", ((TextView) view.findViewById(1001)).getText().toString());
        Button cta = (Button) view.findViewById(1002);
        assertEquals("Play", cta.getText().toString());
        assertEquals(View.VISIBLE, cta.getVisibility());
    }

    @Test
    public void videoPlayerReportsEachProgressEventOnce() throws Exception {
        // The shadow player needs media info for this URL, here 20000 ms long, before it can
        // prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url("files/video.mp4")), new ShadowMediaPlayer.MediaInfo(20000, 0));
        VideoPlayer player = (VideoPlayer) ((ViewGroup) items()[2].createView()).getChildAt(0);
        player.performClick();
        idle();
        // Advancing 21000 ms runs past the 20000 ms end, so every progress point is reached.
        advance(21000);
        waitForEvents("items", 1100, 1);
        // A short extra wait lets any duplicate report arrive before the counts are read.
        Thread.sleep(500);
        // Each of these codes must be recorded exactly once.
        int[] codes = {10, 9, 1000, 1025, 1050, 1075, 1100};
        for (int code : codes) {
            assertEquals("event " + code, 1, events("items", code));
        }
    }
}
