/*
 * Shows one ad of a placement over a half-dimmed full-screen layout with a close button, on top of
 * an ActivityDelegate that wraps a host activity and its bundle. onCreate looks up the placement's
 * NativeAdList in the AdController's ads map. It then centers either an interstitial's own
 * container or the view of the item at the bundle's index. For interstitials it also marks the
 * placement active and may arm a timed close. The activity closes on the close button, on back, on
 * that timeout, or on a close message on the controller's bus whose payload equals the placement.
 * The bus subscription is dropped in onStop and restored in onRestart.
 */
package com.evlarex.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.adkit.event.EventListener;
import com.adkit.view.ImageLoadable;
import com.base.util.AdUtils;
import com.core.event.Event;
import com.core.message.MessageBus;
import com.evlarex.IAdService;
import com.evlarex.ServicesManager;
import com.evlarex.nativead.NativeAdList;

/**
 * Interstitial activity that shows one item of an ad placement.
 */
public class InterstitialActivity extends ActivityDelegate {
  public InterstitialActivity(Activity activity, Bundle bundle) {
    super(activity, bundle);
  }
  
  /**
   * Placement key from the bundle; closeListener compares close-message payloads against it, so a
   * null value matches no message.
   */
  String placement = null;
  private NativeAdList ad = null;
  private AdController adService = null;
  private MessageBus messageBus;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    RelativeLayout layout = new RelativeLayout(activity);
    // Color.TRANSPARENT is zero, so this is 0x80000000: black at alpha 128 of 255, a half-dimmed
    // backdrop around the ad.
    layout.setBackgroundColor(Color.TRANSPARENT | 0x80000000);
      layout.setPadding(10, 10, 10, 10);
    activity.setContentView(layout);
    
    placement = bundle.getString("placement");
    int adIndex = bundle.getInt("index", 0);
    // The service registered for IAdService is cast to AdController, whose messenger and ads map
    // are read directly below.
    adService = (AdController) ServicesManager.get(IAdService.class, activity);
    messageBus = adService.messenger;
    // Subscribed before the ad lookup, so the listener is registered even when the activity
    // finishes at once for a missing placement; onStop removes it.
    messageBus.subscribe("msg://close.interstitial", closeListener);

    ad = (NativeAdList) adService.ads.get(placement);
    if (ad == null) {
      activity.finish();
      return;
    }

    // An interstitial shows its own container, any other ad the item's view.
    View adView = ad instanceof InterstitialAd ? ((InterstitialAd) ad).createContainer()
        : ((NativeAdItem) ad.getAdItem(adIndex)).createView();
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    // A nonzero subject marks this boolean rule as set, centering the ad in the layout.
    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
    // The id 1001 is the anchor that the close button's ALIGN_TOP and ALIGN_RIGHT rules point to.
    adView.setId(1001);
    adView.setLayoutParams(layoutParams);
    layout.addView(adView);

    ImageView closeButton = new ImageView(activity);
    closeButton.setImageBitmap(ImageLoadable.fromUrl("res:///com/evlarex/assets/close.png").getBitmap());
    // 25 dp in pixels, e.g. 50 px on a density of 2.0.
    int size = Math.round(25 * AdUtils.getDensity(activity));
    layoutParams = new RelativeLayout.LayoutParams(size, size);
    layoutParams.addRule(RelativeLayout.ALIGN_TOP, 1001);
    layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, 1001);
    closeButton.setLayoutParams(layoutParams);
    closeButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
            activity.finish();
        }
    });
    closeButton.setId(1002);
    // Added after the ad view so it is drawn over the ad's top-right corner.
    layout.addView(closeButton);

    if (ad instanceof InterstitialAd) {
      adService.setActiveInterstitial(placement);
      // a positive timeout closes the interstitial after that many seconds
      int timeout = bundle.getInt("timeout", -1);
      if (timeout > 0) {
        // A main-looper handler runs finish on the UI thread; 1000L keeps the millisecond product
        // in long arithmetic. BannerAd opens this activity without a timeout, so that path never
        // arms the timer.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
          @Override
          public void run() {
            activity.finish();
          }
        }, timeout * 1000L);
      }
    }
  }
  
  @Override
  public void onStop() {
    super.onStop();
    messageBus.unsubscribe("msg://close.interstitial", closeListener);
    // Interstitial state is reset each time the activity stops, not only when it finishes.
    if (ad instanceof InterstitialAd) {
      ((InterstitialAd) ad).reset();
    }
  }
  
  @Override
  public void onRestart() {
    // listens again for the close message that onStop stopped listening to
    messageBus.subscribe("msg://close.interstitial", closeListener);
  }

  @Override
  public void onBackPressed() {
      super.onBackPressed();
      activity.finish();
  }

  private EventListener<Event> closeListener = new EventListener<Event>() {

    @Override
    public void onEvent(Object source, Event message) {
      // Only a message whose payload equals this activity's placement closes it; close messages
      // for other placements are ignored.
      if (placement != null && placement.equals(message.getPayload())) {
        activity.finish();
      }
    }
  };
}
