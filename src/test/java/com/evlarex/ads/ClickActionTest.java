package com.evlarex.ads;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.evlarex.AdTestCase;
import com.evlarex.INativeAd;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

public class ClickActionTest extends AdTestCase {

    /**
     * Loads four ads for the "act" placement. The tests depend on their order: 0 is a link, 1 is
     * an app with a file, and 3 is an app id with the store flag.
     */
    private NativeAdItem[] items() throws Exception {
        INativeAd list = controller().getNativeAd("act", 320, 250, 4, null);
        load(list);
        return new NativeAdItem[] {(NativeAdItem) list.getAdItem(0), (NativeAdItem) list.getAdItem(1),
                (NativeAdItem) list.getAdItem(2), (NativeAdItem) list.getAdItem(3)};
    }

    @Test
    public void linkOpensTheRedirectingBrowser() throws Exception {
        items()[0].performAction();
        Intent intent = nextStarted();
        assertEquals(WebRedirectActivity.class.getName(), intent.getStringExtra(AdActivity.DELEGATE));
        assertEquals(url("click/n1"), intent.getStringExtra("url"));
        // The link's wifi-only flag is passed to the redirecting browser as an extra; false is
        // only the default when it is absent.
        assertEquals(true, intent.getBooleanExtra("wifi.only", false));
    }

    @Test
    public void appIdWithStoreFlagOpensTheStorePage() throws Exception {
        items()[3].performAction();
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.example.stubpoll", intent.getDataString());
    }

    @Test
    public void appWithFileIsDownloadedAndInstalled() throws Exception {
        NativeAdItem n2 = items()[1];
        // The install finishes after the download completes, so the count is polled.
        final List<Integer> installed = finishedInstalls();
        n2.performAction();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return installed.size() == 1;
            }
        });
        assertEquals(true, server.requests().contains("GET /files/app.apk 200"));
    }
}
