package com.evlarex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evlarex.AdTestCase;
import com.evlarex.IBannerAd;
import com.evlarex.widget.mraid.MraidView;

import java.util.concurrent.Callable;

import org.junit.Test;

public class BannerAdTest extends AdTestCase {

    private int fetches() {
        int n = 0;
        for (String line : server.requests()) {
            // Only fetch requests are counted, by their request line.
            n += line.startsWith("POST /api/ads/fetch") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void showsImageNativeAndHtmlAds() throws Exception {
        IBannerAd banner = controller().getBannerAd("banner");
        final View view = banner.create();
        // Successive loads show different kinds: an image first, then a native layout, then HTML.
        load(banner);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ImageView) view.findViewById(1003)).getDrawable() != null;
            }
        });
        assertEquals(View.VISIBLE, view.findViewById(1003).getVisibility());

        load(banner);
        assertEquals(View.GONE, view.findViewById(1003).getVisibility());
        assertEquals("Stub Puzzle", ((TextView) view.findViewById(1001)).getText().toString());
        assertEquals(4.5f, ((RatingBar) view.findViewById(1004)).getRating(), 0.01f);
        assertEquals("A stand-in game", ((TextView) view.findViewById(1005)).getText().toString());
        assertEquals("Install", ((Button) view.findViewById(1002)).getText().toString());

        load(banner);
        MraidView html = findMraid((android.view.ViewGroup) view);
        assertNotNull(html);
        assertEquals(View.VISIBLE, html.getVisibility());
        // The HTML creative hides the native layout that holds view 1001.
        assertEquals(View.GONE, ((View) view.findViewById(1001).getParent()).getVisibility());
    }

    private static MraidView findMraid(android.view.ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            // Only direct children are searched.
            if (group.getChildAt(i) instanceof MraidView) {
                return (MraidView) group.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void smallBannerHasNoCallToAction() throws Exception {
        // At 320 by 40 no view with id 1002 is created.
        IBannerAd banner = controller().getBannerAd("small", 320, 40, null);
        View view = banner.create();
        load(banner);
        load(banner);
        assertEquals("Stub Puzzle", ((TextView) view.findViewById(1001)).getText().toString());
        assertNull(view.findViewById(1002));
    }

    @Test
    public void reloadsEveryIntervalUntilZero() throws Exception {
        final IBannerAd banner = controller().getBannerAd("reload");
        banner.create();
        // The interval is in seconds: 5 here matches the 5000 ms advance that brings the second
        // fetch.
        banner.setReloadInterval(5);
        idle();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return banner.isLoaded();
            }
        });
        assertEquals(1, fetches());
        advance(5000);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return fetches() == 2 && banner.isLoaded();
            }
        });
        // each load's ad reports its own impression
        waitForEvents("reload", 1, 2);
        // Interval 0 stops reloading: after 10 s more looper time and a short real pause, there
        // are still two fetches.
        banner.setReloadInterval(0);
        advance(10000);
        Thread.sleep(500);
        assertEquals(2, fetches());
    }

    @Test
    public void clickReportsAndReloads() throws Exception {
        IBannerAd banner = controller().getBannerAd("click");
        final View view = banner.create();
        load(banner);
        view.findViewById(1003).performClick();
        waitForEvents("click", 2, 1);
        Intent browser = nextStarted();
        assertEquals(WebRedirectActivity.class.getName(), browser.getStringExtra(AdActivity.DELEGATE));
        // The started intent carries the server's click url.
        assertEquals(url("click/b1"), browser.getStringExtra("url"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return fetches() == 2;
            }
        });
    }

    @Test
    public void videoItemOpensTheInterstitialActivity() throws Exception {
        BannerAd banner = (BannerAd) controller().getBannerAd("video");
        View view = banner.create();
        // The fourth load is the one whose first item has a video.
        for (int i = 0; i < 4; i++) {
            load(banner);
        }
        assertTrue(banner.getAdItem(0).has("video"));
        view.findViewById(1001).performClick();
        Intent intent = nextStarted();
        assertEquals(InterstitialActivity.class.getName(), intent.getStringExtra(AdActivity.DELEGATE));
        assertEquals("video", intent.getStringExtra("placement"));
        waitForEvents("video", 10, 1);
        // This tap opens the interstitial without reporting event 2.
        assertEquals(0, events("video", 2));
    }
}
