package com.evlarex.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.core.common.CommonUtils;
import com.core.message.MessageBus;
import com.core.message.MessageHandler;
import com.core.message.MessageManager;
import com.core.util.AppLog;
import com.core.view.ViewRef;
import com.evlarex.IActivityManager;
import com.evlarex.IAdItem;
import com.evlarex.IBannerAd;
import com.evlarex.ServicesManager;
import com.evlarex.widget.mraid.MraidView;

public final class BannerAd extends BaseAd implements 
        IBannerAd, 
        com.evlarex.widget.mraid.MraidViewListener {

    private ViewRef containerHolder      = null;
    private ViewRef imageHolder          = null;
    private ViewRef htmlHolder           = null;
    private ViewRef nativeHolder         = null;
    Handler handler         = new Handler();
    int reloadInterval      = 0;
    
    public BannerAd(AdServiceImpl adService, MessageBus ctx, MessageManager mgr, MessageHandler hnd, String placement, int tw, int th, String[] filters) {
        super(adService, ctx, mgr, hnd, placement, tw, th, 1, filters);
    }
    
    @Override
    protected String getType() { return "b"; }
    
    @Override
    public int getReloadInterval() {
        return reloadInterval;
    }

    @Override
    public void setReloadInterval(int seconds) {
        reloadInterval = seconds;
        handler.removeCallbacks(reloadTask);
        if (reloadInterval > 0) {
            handler.post(reloadTask);
        }
    }

    Runnable reloadTask = new Runnable() {
        @Override
        public void run() {
            load();
            if (reloadInterval > 0)
                handler.postDelayed(reloadTask, reloadInterval * 1000);
        }
    };
    
    @Override
  protected void renderAd() {
    IAdItem adItem = getAdItem(0);
    if (adItem == null || !adItem.isAvailable())
      return;
    
    if (containerHolder == null)
      return;
    if (containerHolder.get() == null)
      return;
    
    final FrameLayout adView = (FrameLayout) containerHolder.get();
        Context context          = adView.getContext();
        float dp                 = com.core.util.DeviceUtil.getDensity(context);
        FrameLayout.LayoutParams layoutParams = null;
        boolean fullWidth        = targetWidth == -1;
        final int displayWidth   = Math.round(getAdWidth() * dp);
        final int displayHeight  = Math.round(getAdHeight() * dp);

        if (nativeHolder != null && nativeHolder.get() != null)
          nativeHolder.get().setVisibility(View.GONE);
        if (imageHolder != null && imageHolder.get() != null)
          imageHolder.get().setVisibility(View.GONE);
        if (htmlHolder != null && htmlHolder.get() != null)
          htmlHolder.get().setVisibility(View.GONE);

        if (adItem.has("html")) {
          if (htmlHolder == null) {
            final MraidView mraidView = new MraidView(context, this);
            adView.addView(mraidView);
      layoutParams = new FrameLayout.LayoutParams(fullWidth ? FrameLayout.LayoutParams.MATCH_PARENT : displayWidth, displayHeight);
            layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
            mraidView.setLayoutParams(layoutParams);
        
            htmlHolder = ViewRef.of(mraidView);
          }

          if (htmlHolder.get() != null) {
            showAd(0, new String[] {"html"}, new View[] { htmlHolder.get()});
            htmlHolder.get().setVisibility(View.VISIBLE);
          }
        } else if (adItem.has("image")) {
          if (imageHolder == null) {
            ImageView image = new ImageView(context);
        image.setScaleType(ScaleType.FIT_XY);
            image.setVisibility(View.GONE);
            image.setId(1003);
            imageHolder = ViewRef.of(image);
            adView.addView(image);
      layoutParams = new FrameLayout.LayoutParams(fullWidth ? FrameLayout.LayoutParams.MATCH_PARENT : displayWidth, displayHeight);
            layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
            image.setLayoutParams(layoutParams);
          }

          if (imageHolder.get() != null) {
            showAd(0, new String[] {"image"}, new View[] { imageHolder.get() });
            imageHolder.get().setVisibility(View.VISIBLE);
          }
        } else { 
            // single line when the banner is smaller than 50
            int iconSize     = Math.min(getAdWidth(), getAdHeight());
            boolean smallBanner = iconSize < 50;

            if (nativeHolder == null) {
                
                int margin = smallBanner ? 0 : Math.round(5 * dp);
                
                // Container - Relative
                RelativeLayout nativeView = new RelativeLayout(context);
                nativeView.setBackgroundColor(Color.WHITE);
                nativeView.setVisibility(View.GONE);
                nativeHolder = ViewRef.of(nativeView);
                
                adView.addView(nativeView);
                
                layoutParams = new FrameLayout.LayoutParams(fullWidth ? FrameLayout.LayoutParams.MATCH_PARENT : displayWidth, displayHeight);
                layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
                nativeView.setLayoutParams(layoutParams);
                nativeView.setClickable(true);
                
                // Icon - ImageView
                ImageView image = new ImageView(context);
                image.setScaleType(ScaleType.FIT_XY);
                RelativeLayout.LayoutParams paramsIcon = 
                        new RelativeLayout.LayoutParams(
                                Math.min(displayWidth, displayHeight),
                                Math.min(displayWidth, displayHeight));
                paramsIcon.addRule(RelativeLayout.CENTER_VERTICAL, 1);
                paramsIcon.setMargins(0, 0, 0, 0);
                image.setLayoutParams(paramsIcon);
                image.setId(1000);
                nativeView.addView(image);
                
                // Title - TextView
                TextView textView = new TextView(context);
                RelativeLayout.LayoutParams titleParams = 
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
                titleParams.addRule(RelativeLayout.RIGHT_OF, 1000);
                titleParams.addRule(RelativeLayout.LEFT_OF, 1002);
                titleParams.setMargins(margin, margin / 2, margin, 0);
                textView.setLayoutParams(titleParams);
                textView.setMaxLines(smallBanner ? 1 : 2);
                textView.setEllipsize(TruncateAt.END);
                textView.setTextSize(12);
                textView.setTextColor(Color.BLACK);
                textView.setId(1001);
                nativeView.addView(textView);
                
                // Rating
                RatingBar ratingBar = new RatingBar(context, null, android.R.attr.ratingBarStyleSmall);
                RelativeLayout.LayoutParams ratingParams = 
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                ratingParams.addRule(RelativeLayout.BELOW, 1001);
                ratingParams.addRule(RelativeLayout.RIGHT_OF, 1000);
                ratingParams.setMargins(margin, 0, 0, 0);
                ratingBar.setLayoutParams(ratingParams);
                ratingBar.setNumStars(5);
                ratingBar.setIsIndicator(true);
                ratingBar.setStepSize(0.1f);
                ratingBar.setRating(5.0f);
                ratingBar.setId(1004);

                LayerDrawable lard = (LayerDrawable) ratingBar.getProgressDrawable();
                lard.getDrawable(2).setColorFilter(Color.rgb(0xff, 0x99, 0x00), PorterDuff.Mode.SRC_ATOP);
                lard.getDrawable(1).setColorFilter(Color.rgb(0xe0, 0xe0, 0xe0), PorterDuff.Mode.SRC_ATOP);
                lard.getDrawable(0).setColorFilter(Color.rgb(0xe0, 0xe0, 0xe0), PorterDuff.Mode.SRC_ATOP);
                
                nativeView.addView(ratingBar);

                TextView ratingLabel = new TextView(context);
                RelativeLayout.LayoutParams rateLabelParams = 
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rateLabelParams.addRule(RelativeLayout.BELOW, 1001);
                rateLabelParams.addRule(RelativeLayout.RIGHT_OF, 1004);
                rateLabelParams.addRule(RelativeLayout.LEFT_OF, 1002);
                rateLabelParams.setMargins(margin, 0, 0, 0);
                ratingLabel.setLayoutParams(rateLabelParams);
                ratingLabel.setTextColor(Color.BLACK);
                ratingLabel.setTextSize(10);
                ratingLabel.setSingleLine();
                ratingLabel.setEllipsize(TruncateAt.END);
                ratingLabel.setId(1005);
                nativeView.addView(ratingLabel);
                
                // Button
                if (!smallBanner) {
                    Button button = new Button(context);
                    RelativeLayout.LayoutParams paramsAction = 
                            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    paramsAction.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
                    paramsAction.addRule(RelativeLayout.CENTER_VERTICAL, 1);
                    paramsAction.setMargins(0, 0, margin / 2, 0);
                    GradientDrawable buttonbg = new GradientDrawable();
                    buttonbg.setCornerRadius(10);
                    buttonbg.setColor(0xff57a92f);
                    button.setBackground(buttonbg);
                    button.setPadding(0, 0, 0, 0);
                    button.setTextColor(Color.WHITE);
                    button.setId(1002);
                    
                    button.setLayoutParams(paramsAction);
                    nativeView.addView(button);
                }
            }
            if (nativeHolder.get() != null) {
                if (smallBanner) {
                    showNativeAd(0, nativeHolder.get(), new String[]{"title", "rate", "icon", "subtitle"}, new int[]{1001, 1004, 1000, 1005});
                } else {
                    showNativeAd(0, nativeHolder.get(), new String[]{"title", "rate", "icon", "cta", "subtitle"}, new int[]{1001, 1004, 1000, 1002, 1005});
                }
                nativeHolder.get().setVisibility(View.VISIBLE);
            }
        }
    }
    
    @Override
    public View create() {
        if (containerHolder != null) {
            if (containerHolder.get() != null) {
              CommonUtils.releaseView(containerHolder.get());
              ((ViewGroup) containerHolder.get()).removeAllViews();

              // remove from parent
              ViewParent parent = containerHolder.get().getParent();
              if (parent instanceof ViewManager) {
                ((ViewManager) parent).removeView(containerHolder.get());
              }
            }
        }
        imageHolder = null;
        nativeHolder = null;
        htmlHolder = null;
        FrameLayout adView = new FrameLayout(adService.context);
        containerHolder = ViewRef.of(adView);
        refreshView();
        return containerHolder.get();
    }
  
  @Override
  protected void onItemClick(int index) {
    IAdItem ad = getAdItem(0);
      if (ad == null || !ad.isAvailable()) {
          return;
      }

      boolean hasVideo = ad.has("video");
      if (!hasVideo) {
          super.onItemClick(index);
          load();
          return;
        }

    // record the video event
    adService.recordEvent(placement, (AdItemImpl) ad, 10);

    // show interstitial
    Bundle params = new Bundle();
    params.putString("placement", placement);
    IActivityManager activityManager = ServicesManager.get(IActivityManager.class, adService.context);
    activityManager.open(InterstitialActivity2.class, params);
    }

  @Override
  public void onMraidViewLoaded() {
    AppLog.debug("Banner : mraidViewLoaded");
  }

  @Override
  public void onMraidViewExpand() {
    AppLog.debug("Banner : mraidViewExpand");
  }

  @Override
  public void onMraidViewClose() {
    AppLog.debug("Banner : mraidViewClose");
  }

  @Override
  public boolean onMraidViewResize() {
    AppLog.debug("Banner : mraidViewResize");
    return true;
  }
  
  @Override
  public boolean onMraidCommand(String url) {
      // This is MRAID interactions
      AdItemImpl ad = (AdItemImpl) getAdItem(0);
      if (ad != null && ad.isAvailable()) {
          ad.handleUrl(url);
      }
      // load another mraid
     load();
      return true;
  }

  @Override
  public void onMraidViewProgress(int percent) {
    AppLog.debug("Banner : mraidViewProgress " + percent);
  }
  
}
