package com.evlarex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.evlarex.AdTestCase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class WebRedirectActivityTest extends AdTestCase {

    /**
     * Every browser runs inside AdActivity, and the DELEGATE extra names by class which one it
     * runs.
     */
    private static Activity open(Class<?> delegate, String url, boolean wifiOnly) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdActivity.class);
        intent.putExtra(AdActivity.DELEGATE, delegate.getName());
        intent.putExtra("url", url);
        intent.putExtra("wifi.only", wifiOnly);
        return start(intent);
    }

    /**
     * Gives the base URL, a space and then the HTML, so one string shows both where the redirects
     * ended and what was shown.
     */
    private static String shownPage(final Activity activity) throws Exception {
        final WebView web = (WebView) activity.findViewById(1001);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(web).getLastLoadDataWithBaseURL() != null;
            }
        });
        return shadowOf(web).getLastLoadDataWithBaseURL().baseUrl + " " + shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    private static void waitFinishing(final Activity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    @Test
    public void followsRedirectsWithCookiesAndShowsThePage() throws Exception {
        String page = shownPage(open(WebRedirectActivity.class, url("click/n1"), true));
        // The trailing space keeps a longer URL with the same prefix from passing.
        assertTrue(page, page.startsWith(url("landing/n1") + " "));
        // This line appears only when the cookie set by the click redirect was sent with the next
        // request.
        assertTrue(page, page.contains("The click cookie came back."));
    }

    @Test
    public void endlessRedirectsCloseTheBrowsers() throws Exception {
        final AtomicInteger hits = new AtomicInteger();
        // Port 0 picks a free port, and every answer redirects back to /again, so the loop never
        // ends by itself.
        HttpServer loop = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        loop.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                hits.incrementAndGet();
                exchange.getResponseHeaders().set("Location", "/again");
                // A length of -1 sends the 302 with no body.
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
            }
        });
        loop.start();
        for (Class<?> browser : new Class<?>[] {WebRedirectActivity.class, BrowserActivity.class}) {
            // The count is reset for each browser, so each one must stop after 21 requests: the
            // first and 20 redirects.
            hits.set(0);
            waitFinishing(open(browser, "http://127.0.0.1:" + loop.getAddress().getPort() + "/again", true));
            assertEquals(21, hits.get());
        }
        loop.stop(0);
    }

    @Test
    public void finishesOnClientAndSslErrors() throws Exception {
        waitFinishing(open(WebRedirectActivity.class, url("files/missing.png"), true));
        Activity activity = open(WebRedirectActivity.class, url("landing/n1"), true);
        WebView web = (WebView) activity.findViewById(1001);
        // The error argument is null, so the client has to finish without reading it.
        shadowOf(web).getWebViewClient().onReceivedSslError(web,
                ReflectionHelpers.callConstructor(SslErrorHandler.class), null);
        // This is checked at once, without waitFor, so the finish has to happen inside the
        // callback.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storeLinksAndApksGoToTheInstaller() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdActivity.class);
        intent.putExtra(AdActivity.DELEGATE, WebRedirectActivity.class.getName());
        intent.putExtra("url", "https://play.google.com/store/apps/details?id=app");
        // With id=app, the APK is fetched as files/app.apk under this base.
        intent.putExtra("gp.download.url", url("files/"));
        intent.putExtra("wifi.only", false);
        waitFinishing(start(intent));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.requests().contains("GET /files/app.apk 200");
            }
        });
        waitFinishing(open(WebRedirectActivity.class, url("files/app.apk"), false));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The log keeps the first download too, so the second one makes the count 2.
                return Collections.frequency(server.requests(), "GET /files/app.apk 200") == 2;
            }
        });
    }

    @Test
    public void browserShowsWebPagesAndHandsOtherLinksToTheSystem() throws Exception {
        String page = shownPage(open(BrowserActivity.class, url("click/b3"), true));
        assertTrue(page, page.contains("Landing page of ad b3"));
        // A market link is not a web page, so it has to go out as ACTION_VIEW and the activity
        // then finishes.
        Activity store = open(BrowserActivity.class, "market://details?id=x", true);
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("market://details?id=x", view.getDataString());
        waitFinishing(store);
    }
}
