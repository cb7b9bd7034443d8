package com.evlarex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evlarex.AdTestCase;
import com.evlarex.INativeAd;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;

public class EventRecordingTest extends AdTestCase {

    /**
     * Loads one ad for the placement. Each test uses its own placement so that event counts never
     * mix.
     */
    private NativeAdItem item(String placement) throws Exception {
        INativeAd list = controller().getNativeAd(placement, 320, 250, 1, null);
        load(list);
        return (NativeAdItem) list.getAdItem(0);
    }

    @Test
    public void recordsEventsAndSendsThemGroupedByType() throws Exception {
        final AdController c = controller();
        NativeAdItem n1 = item("rec");
        c.recordEvent("rec", n1, 1);
        c.recordEvent("rec", n1, 2);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Both types must be counted and the pending table emptied, which means the batch
                // was posted and accepted.
                return events("rec", 1) == 1 && events("rec", 2) == 1 && c.table.size() == 0;
            }
        });
        Map<?, ?> event = server.events().get(0);
        assertEquals("n1", event.get("ctv_id"));
        assertEquals("cmp-n1", event.get("cmp_id"));
        assertEquals("grp-native", event.get("grp_id"));
        // The events reach the second track post as a JSON list.
        assertTrue(((Map<?, ?>) server.posted("track").get(1)).get("events") instanceof List);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Recording also requests each of the ad's tracker URLs exactly once.
                return server.hits("n1-impression") == 1 && server.hits("n1-impression-2") == 1
                        && server.hits("n1-click") == 1;
            }
        });
    }

    @Test
    public void keepsEventsWhenTheServerRefusesThem() throws Exception {
        final AdController c = controller();
        NativeAdItem n1 = item("kept");
        // With sessions forgotten, the track post is refused. The event must stay in the table
        // until a reconnect, the second connect post, lets it through.
        server.forgetSessions();
        c.recordEvent("kept", n1, 2);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.requests().get(server.requests().size() - 1).startsWith("POST /api/ads/track");
            }
        });
        assertEquals(1, c.table.size());
        waitForEvents("kept", 2, 1);
        assertEquals(2, server.posted("connect").size());
    }

    @Test
    public void eventWithoutCampaignIsOnlyTrackedWithRetries() throws Exception {
        final List<String> hits = new ArrayList<String>();
        Map<String, String[]> replies = new HashMap<String, String[]>();
        replies.put("/api/ads/connect", new String[] {"200 {\"sid\":\"s1\",\"file_url\":\"http://x/{id}\"}"});
        HttpServer fake = fake(replies, hits);
        String tracker = "http://127.0.0.1:" + fake.getAddress().getPort() + "/t/imp";
        replies.put("/api/ads/fetch", new String[] {"200 {\"ads\":[{\"id\":\"x\",\"title\":\"No campaign\","
                + "\"trackers\":[{\"type\":\"impression\",\"url\":\"" + tracker + "\"}]}]}"});
        // The first tracker reply is a 500, so two hits mean the failed call was retried.
        replies.put("/t/imp", new String[] {"500 busy", "200 ok"});
        pointAt("http://127.0.0.1:" + fake.getAddress().getPort(), "test-key");
        AdController c = controller();
        c.recordEvent("none", item("none"), 1);
        // An ad without a campaign writes nothing to the events table; only its tracker is called.
        assertEquals(0, c.table.query("events", false, 0).size());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                synchronized (hits) {
                    return Collections.frequency(hits, "/t/imp") == 2;
                }
            }
        });
        fake.stop(0);
    }
}
