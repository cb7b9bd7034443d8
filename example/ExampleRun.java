package com.evlarex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evlarex.ads.AdActivity;
import com.evlarex.ads.NativeAdItem;
import com.evlarex.INativeAd;

import adserver.AdServer;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs ExampleActivity in Robolectric against the stand-in ad server and prints what the ads
 * show and what the server received: {@code mvn -q -Pexample test}.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // The server url below takes its port from getPort, not from the 0 passed here.
        AdServer server = AdServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        Bundle meta = new Bundle();
        meta.putString("reach.ads.key", "example-key");
        meta.putString("reach.ads.server.uri", "http://127.0.0.1:" + server.getPort());
        // This must run before buildActivity, so the metadata is already in place when
        // ExampleActivity's onCreate gets the ad service.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;

        final ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // All three must hold together: the banner is loaded, the native title is bound,
                // and the banner view has a child with id 1003.
                return activity.banner.isLoaded() && activity.titleView.getText().length() > 0
                        && activity.bannerView.findViewById(1003) != null;
            }
        });
        // The banner object is read through INativeAd here; any other banner type would throw
        // ClassCastException.
        NativeAdItem bannerItem = (NativeAdItem) ((INativeAd) activity.banner).getAdItem(0);
        System.out.println("Banner: ad " + bannerItem.getValue("ctv_id") + " \"" + bannerItem.getValue("title")
                + "\" showing its image " + ((NativeAdItem.ImageInfo) bannerItem.getValue("image")).url);
        System.out.println("Native: title \"" + activity.titleView.getText() + "\", rating " + activity.ratingBar.getRating()
                + ", cta \"" + activity.ctaButton.getText() + "\"");

        activity.ctaButton.performClick();
        activity.popupButton.performClick();
        // play the part of the system: start the activities the library asks for
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        });
        Intent started;
        // This drains every started intent, not just the first, and runs each one as an
        // AdActivity.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("Started " + started.getComponent().getShortClassName() + " with "
                    + started.getStringExtra(AdActivity.DELEGATE) + " for "
                    + (started.hasExtra("url") ? started.getStringExtra("url") : started.getStringExtra("placement")));
            Activity shown = Robolectric.buildActivity(AdActivity.class, started).setup().get();
            System.out.println("  showing " + (shown.isFinishing() ? "nothing (finished)" : describe(shown.findViewById(android.R.id.content))));
        }
        // Requests sent from background threads after the clicks may not have reached the server
        // yet. This wait gives them time before the server's record is printed.
        Thread.sleep(4000);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Server received:");
        for (String line : server.requests()) {
            System.out.println("  " + line);
        }
        System.out.println("Events: " + server.events());
        server.stop();
    }

    /**
     * Flattens a view tree into text. A TextView with text gives its quoted text, a group gives
     * its children in order, and any other leaf gives its class name. A TextView without text
     * gives "". For example, a group holding an ImageView and a TextView "Hi" gives "ImageView
     * \"Hi\" ".
     */
    private static String describe(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            return "\"" + ((TextView) view).getText() + "\" ";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                text.append(describe(((android.view.ViewGroup) view).getChildAt(i)));
            }
        } else if (!(view instanceof TextView)) {
            text.append(view.getClass().getSimpleName()).append(' ');
        }
        return text.toString();
    }

    /**
     * Checks the condition before each round, then idles the main looper so work posted to it
     * runs. Rounds are 50 ms apart, for up to 30 s in all.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
