package com.evlarex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.base.util.AdUtils;
import com.evlarex.AdTestCase;
import com.evlarex.ICallback;
import com.evlarex.INativeAd;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ServerConnectionTest extends AdTestCase {

    /**
     * Counts posts to func whose JSON body contains key.
     */
    private int posts(String func, String key) {
        int n = 0;
        for (Object body : server.posted(func)) {
            n += ((Map<?, ?>) body).containsKey(key) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void connectsWithDeviceInfoAndSendsTheAppListOnce() throws Exception {
        final AdController c = controller();
        // Connects with a timeout of 0; true means connected.
        assertTrue(c.waitForConnection(0));
        Map<?, ?> connect = (Map<?, ?>) server.posted("connect").get(0);
        Map<?, ?> device = (Map<?, ?>) connect.get("device");
        assertEquals("test-key", device.get("key"));
        // secret is the digest of "key@package/#version", here with key "test-key".
        assertEquals(AdUtils.digest("test-key@" + RuntimeEnvironment.getApplication().getPackageName() + "/#"
                + c.deviceService.getAppVersion()), device.get("secret"));
        assertEquals(c.getAudience().getUser(), device.get("user"));
        // connect carries only a digest of the app list JSON; the list itself goes out in one
        // track post.
        assertEquals(AdUtils.digest(c.deviceService.getAppListAsJson().toString()), connect.get("ac"));
        assertNotNull(c.getSessionId());
        assertNotNull(c.prefs.getString("cookie", null));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return posts("track", "apps") == 1 && c.table.size() == 0;
            }
        });
        // After a reset the client connects again, but the app list already sent is not sent a
        // second time.
        c.resetConnection();
        Thread.sleep(500);
        assertEquals(2, server.posted("connect").size());
        assertEquals(1, posts("track", "apps"));
    }

    @Test
    public void errorReplyLeavesItUnconnected() throws Exception {
        // With an empty key, the connect reply is an error and the state ends in ERROR.
        pointAt("http://127.0.0.1:" + server.getPort(), "");
        assertFalse(attempt(controller()));
    }

    @Test
    public void replyWithoutFileUrlIsNoConnection() throws Exception {
        Map<String, String[]> replies = new HashMap<String, String[]>();
        // A reply with a sid and a cookie but no file_url must still count as a failed connection.
        replies.put("/api/ads/connect", new String[] {"200 {\"sid\":\"s1\",\"cookie\":\"c\"}"});
        HttpServer fake = fake(replies, new ArrayList<String>());
        pointAt("http://127.0.0.1:" + fake.getAddress().getPort(), "test-key");
        assertFalse(attempt(controller()));
        fake.stop(0);
    }

    /** Starts connecting in the background and tells whether the first attempt connected. */
    private static boolean attempt(final AdController c) throws Exception {
        // waitForConnection blocks, so it runs on a daemon thread that cannot keep the JVM alive.
        // The state is polled instead.
        Thread connecting = new Thread(new Runnable() {
            public void run() {
                c.waitForConnection(0);
            }
        });
        connecting.setDaemon(true);
        connecting.start();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return c.state == AdController.ConnectionState.ERROR || c.state == AdController.ConnectionState.CONNECTED;
            }
        });
        return c.state == AdController.ConnectionState.CONNECTED;
    }

    @Test
    public void fetchSendsTheRequestAndReconnectsOnSessionError() throws Exception {
        final List<Object> results = new ArrayList<Object>();
        INativeAd list = controller().getNativeAd("fetch", 300, 200, 2, new String[] {"sports"});
        list.setOnLoadLisenter(new ICallback() {
            public void call(Object status) {
                results.add(status);
            }
        });
        load(list);
        Map<?, ?> fetch = (Map<?, ?>) server.posted("fetch").get(0);
        assertEquals("n", fetch.get("t"));
        // Whole numbers in the parsed body are Long values, hence 300L.
        assertEquals(300L, fetch.get("iw"));
        assertEquals(200L, fetch.get("ih"));
        assertEquals(2L, fetch.get("cnt"));
        assertEquals(Arrays.asList("sports"), fetch.get("rfs"));
        assertEquals("fetch", fetch.get("plm"));

        // Forgotten sessions make the next fetch fail. The listener gets -1, the client connects
        // once more, and the load after that succeeds.
        server.forgetSessions();
        list.load();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return results.size() == 2;
            }
        });
        assertEquals(-1, results.get(1));
        assertEquals(2, server.posted("connect").size());
        load(list);
    }

    @Test
    public void fetchCallsBackOnceWithMinusTwoOrTheResult() throws Exception {
        Map<String, String[]> replies = new HashMap<String, String[]>();
        replies.put("/api/ads/connect", new String[] {"200 {\"sid\":\"s1\",\"file_url\":\"http://x/{id}\"}"});
        // The first fetch reply is HTML rather than JSON and gives -2. The second, an empty ad
        // list, gives 0.
        replies.put("/api/ads/fetch", new String[] {"200 <html>busy</html>", "200 {\"ads\":[]}"});
        HttpServer fake = fake(replies, new ArrayList<String>());
        pointAt("http://127.0.0.1:" + fake.getAddress().getPort(), "test-key");
        final List<Integer> codes = new ArrayList<Integer>();
        // The callback throws on purpose. Each run must still call it exactly once, not again with
        // an error code after the exception.
        AdController.Callback failing = new AdController.Callback() {
            public void onResult(int errorCode, JSONObject result) {
                codes.add(errorCode);
                throw new IllegalStateException("the app's callback failed");
            }
        };
        new FetchRunnable(controller(), failing, "p", "n", 1, 1, 1, null).run();
        new FetchRunnable(controller(), failing, "p", "n", 1, 1, 1, null).run();
        assertEquals(Arrays.asList(-2, 0), codes);
        fake.stop(0);
    }
}
