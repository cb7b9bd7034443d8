package com.evlarex.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.core.event.Event;
import com.core.event.EventListener;
import com.core.message.MessageBus;
import com.evlarex.IAdService;
import com.evlarex.ServicesManager;

/**
 * Interstitial activity that shows one item of an ad placement.
 */
public class InterstitialActivity2 extends ActivityDelegate {
  public InterstitialActivity2(Activity activity, Bundle bundle) {
    super(activity, bundle);
  }
  
  String placement = null;
  private BaseAd ad = null;
  private AdServiceImpl adService = null;
  private MessageBus messageBus;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    RelativeLayout layout = new RelativeLayout(activity);
    layout.setBackgroundColor(Color.TRANSPARENT | 0x80000000);
      layout.setPadding(10, 10, 10, 10);
    activity.setContentView(layout);
    
    placement = bundle.getString("placement");
    int adIndex = bundle.getInt("index", 0);
    adService = (AdServiceImpl) ServicesManager.get(IAdService.class, activity);
    messageBus = adService.adFactory;
    messageBus.subscribe("msg://close.interstitial", closeListener);

    ad = (BaseAd) adService.ads.get(placement);
    if (ad == null) {
      activity.finish();
      return;
    }

    View adView = ((AdItemImpl) ad.getAdItem(adIndex)).getView();
    RelativeLayout.LayoutParams layoutParams = null;
    layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
    adView.setId(1001);
    adView.setLayoutParams(layoutParams);
    layout.addView(adView);

    ImageView closeButton = new ImageView(activity);
    closeButton.setImageBitmap(com.core.view.ImageLoader.load("res:///com/evlarex/assets/close.png").getBitmap());
    int size = Math.round(25 * com.core.util.DeviceUtil.getDensity(activity));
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
    layout.addView(closeButton);
  }
  
  @Override
  public void onStop() {
    super.onStop();
    messageBus.unsubscribe("msg://close.interstitial", closeListener);
  }
  
  @Override
  public void onBackPressed() {
      super.onBackPressed();
      activity.finish();
  }

  private EventListener closeListener = new EventListener() {

    @Override
    public void onEvent(Event message) {
      if (placement != null && placement.equals(message.getPayload())) {
        activity.finish();
      }
    }
  };
}
