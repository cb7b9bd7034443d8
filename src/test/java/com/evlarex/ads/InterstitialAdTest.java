package com.evlarex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.adkit.event.EventListener;
import com.core.event.Event;
import com.evlarex.AdTestCase;
import com.evlarex.IInterstitialAd;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class InterstitialAdTest extends AdTestCase {

    @Test
    public void popupLoadsShowsAndCloses() throws Exception {
        IInterstitialAd ad = controller().getInterstitialAd("inter");
        ad.popup();
        Intent intent = nextStarted();
        assertEquals(InterstitialActivity.class.getName(), intent.getStringExtra(AdActivity.DELEGATE));
        assertEquals("inter", intent.getStringExtra("placement"));
        // Building the started AdActivity lets its delegate lay out the ad. Container 1001 must be
        // a FrameLayout holding view 1003.
        ActivityController<AdActivity> shown = Robolectric.buildActivity(AdActivity.class, intent).setup();
        View container = shown.get().findViewById(1001);
        assertTrue(container instanceof FrameLayout);
        assertTrue(container.findViewById(1003) != null);
        // While the ad is shown, the controller records its placement as active.
        assertEquals("inter", controller().activeInterstitial);

        ad.close();
        assertTrue(shown.get().isFinishing());
        // Checked after the activity stops: by then the active placement is cleared and the ad no
        // longer counts as loaded.
        shown.pause().stop();
        assertNull(controller().activeInterstitial);
        assertFalse(ad.isLoaded());
    }

    @Test
    public void popupWithTimeoutClosesAfterIt() throws Exception {
        // popup(3) closes after 3 seconds, so the activity is still open at 2000 ms and finishing
        // at 3000 ms.
        controller().getInterstitialAd("timed").popup(3);
        Activity shown = start(nextStarted());
        advance(2000);
        assertFalse(shown.isFinishing());
        advance(1000);
        assertTrue(shown.isFinishing());
    }

    @Test
    public void failedLoadSendsTheCloseMessage() throws Exception {
        final List<Object> closed = new ArrayList<Object>();
        controller().messenger.subscribe("msg://close.interstitial", new EventListener<Event>() {
            public void onEvent(Object source, Event event) {
                closed.add(event.getPayload());
            }
        });
        // A first popup takes the screen. The second placement then fails because sessions were
        // forgotten, and its close message carries the placement name as payload.
        controller().getInterstitialAd("first").popup();
        nextStarted();
        server.forgetSessions();
        controller().getInterstitialAd("failing").popup();
        waitFor(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return closed.contains("failing");
            }
        });
    }
}
