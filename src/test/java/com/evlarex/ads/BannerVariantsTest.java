package com.evlarex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlarex.AdTestCase;
import com.evlarex.IBannerAd;
import com.evlarex.banner.BannerAd;
import com.evlarex.banner.BannerAdItem;
import com.evlarex.banner.BannerAdView;

import java.util.concurrent.Callable;

import org.junit.Test;

public class BannerVariantsTest extends AdTestCase {

    @Test
    public void variantsShowTheirAdsAndOpenTheCampaign() throws Exception {
        AdController c = controller();
        BannerAd banner = new BannerAd(c, c.messenger, c.imageCache, c.handler, "v3", 320, 50, null);
        final View shown = banner.create();
        load(banner);
        // The image loads in the background, so the test polls until the view with id 1003 has a
        // drawable.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ImageView) shown.findViewById(1003)).getDrawable() != null;
            }
        });

        BannerAdView view = new BannerAdView(c, c.messenger, c.imageCache, c.handler, "v4", 320, 50, null);
        View native4 = view.create();
        load(view);
        load(view);
        assertEquals("Stub Puzzle", ((TextView) native4.findViewById(1001)).getText().toString());
        // An item built on the view at index 0 reads the same ad's values, including the icon URL.
        BannerAdItem item = new BannerAdItem(c, view, 0);
        assertEquals(url("files/icon.png"), ((BannerAdItem.ImageInfo) item.getValue("icon")).url);
        item.openCmp();
        Intent intent = nextStarted();
        assertEquals(WebRedirectActivity.class.getName(), intent.getStringExtra(AdActivity.DELEGATE));
        assertEquals("market://details?id=com.example.stubpuzzle", intent.getStringExtra("url"));
    }

    @Test
    public void variantsVideoClickShowsTheirOwnAd() throws Exception {
        AdController c = controller();
        // Creating a BannerAdView under a placement that is already registered must not replace
        // the controller's ad for it.
        IBannerAd registered = c.getBannerAd("banner");
        new BannerAdView(c, c.messenger, c.imageCache, c.handler, "banner", 320, 50, null);
        assertSame(registered, c.getBannerAd("banner"));

        BannerAd banner = new BannerAd(c, c.messenger, c.imageCache, c.handler, "v3", 320, 50, null);
        View view = banner.create();
        // After four loads, a click on view 1001 must still start an activity that stays open
        // rather than finishing at once.
        for (int i = 0; i < 4; i++) {
            load(banner);
        }
        view.findViewById(1001).performClick();
        assertFalse(start(nextStarted()).isFinishing());
    }
}
