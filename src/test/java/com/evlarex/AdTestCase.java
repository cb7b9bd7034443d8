package com.evlarex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.evlarex.ads.AdActivity;
import com.evlarex.ads.AdController;

import adserver.AdServer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs each test against a fresh stand-in ad server that the application's meta-data points at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdTestCase {
    protected AdServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; pointAt and url read the real one back.
        server = AdServer.start(0);
        // Set before each test, so the library reads this server and key from the application
        // meta-data.
        pointAt("http://127.0.0.1:" + server.getPort(), "test-key");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static void pointAt(String uri, String key) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle meta = new Bundle();
        meta.putString("reach.ads.key", key);
        meta.putString("reach.ads.server.uri", uri);
        // Replaces the application's meta-data in the package info Robolectric keeps.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
    }

    protected String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + "/" + path;
    }

    protected static AdController controller() {
        return (AdController) ServicesManager.get(IAdService.class, RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper and waits until the condition holds, at most 30 s. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // The 30 s limit is wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idling each pass runs what background work posted to the main thread; the sleep
            // gives that work time.
            idle();
            Thread.sleep(20);
        }
    }

    protected static void idle() {
        // Runs only tasks already due; advance moves the looper clock on so delayed tasks also
        // run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void advance(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static void load(final IAd ad) throws Exception {
        ad.load();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ad.isLoaded();
            }
        });
        // One more idle runs whatever was posted along with the load.
        idle();
    }

    /** Waits for the activity the library starts next. */
    protected static Intent nextStarted() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Peek leaves the intent queued; get below removes it, so the next call waits for
                // a later start.
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Plays the system's part: starts the AdActivity that the library asked for. */
    protected static Activity start(Intent intent) {
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(AdActivity.class, intent).setup().get();
    }

    /** How many times the server was sent this event for this placement. */
    protected int events(String placement, int event) {
        int n = 0;
        for (Map<String, Object> e : server.events()) {
            // Events are matched on their "plm" and "event" fields.
            if (placement.equals(e.get("plm")) && ((Number) e.get("event")).intValue() == event) {
                n++;
            }
        }
        return n;
    }

    protected void waitForEvents(final String placement, final int event, final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // At least count, not exactly count.
                return events(placement, event) >= count;
            }
        });
    }

    /**
     * A misbehaving server: each path gets the next of its replies ("code body"), the last one
     * again when they run out; the paths asked for are added to hits.
     */
    protected static HttpServer fake(final Map<String, String[]> replies, final List<String> hits) throws IOException {
        HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fake.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                int n;
                synchronized (hits) {
                    hits.add(path);
                    // n counts this request, from 1: replies {"200 a", "500 b"} give 200 a first
                    // and 500 b every time after.
                    n = Collections.frequency(hits, path);
                }
                String[] answers = replies.get(path);
                // A path with no replies gets status 404 and no body.
                String answer = answers == null ? "404 " : answers[Math.min(n, answers.length) - 1];
                byte[] body = answer.substring(4).getBytes(StandardCharsets.UTF_8);
                // The content length is the body's byte count in UTF-8.
                exchange.sendResponseHeaders(Integer.parseInt(answer.substring(0, 3)), body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        fake.start();
        return fake;
    }

    /** Collects the ids of the installer sessions that finish successfully from now on. */
    protected static List<Integer> finishedInstalls() {
        // A copy-on-write list, because the test thread reads while main-looper callbacks add.
        final List<Integer> finished = new java.util.concurrent.CopyOnWriteArrayList<Integer>();
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller().registerSessionCallback(
                new PackageInstaller.SessionCallback() {
                    public void onCreated(int sessionId) {
                    }

                    public void onBadgingChanged(int sessionId) {
                    }

                    public void onActiveChanged(int sessionId, boolean active) {
                    }

                    public void onProgressChanged(int sessionId, float progress) {
                    }

                    public void onFinished(int sessionId, boolean success) {
                        if (success) {
                            finished.add(sessionId);
                        }
                    }
                }, new Handler(Looper.getMainLooper()));
        return finished;
    }
}
