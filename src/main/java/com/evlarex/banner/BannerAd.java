/*
 * Banner placement that renders its single ad item into a FrameLayout returned by create(). The
 * item is shown as an MRAID HTML view, a plain image, or a native layout with icon, title, rating,
 * subtitle and action button. create() discards any previous container and resets the three
 * holders; onPrepared then builds the needed child view once per container, hides the others and
 * binds the item's fields to it. A positive reload interval reloads the ad on the handler
 * repeatedly, and non-video clicks and MRAID open requests also trigger a fresh load. Video ads
 * open InterstitialActivity for this placement instead of the normal click action.
 */
package com.evlarex.banner;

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
import com.adkit.data.FileCache;
import com.adkit.data.TaskHandler;
import com.adkit.view.ViewHolder;
import com.base.util.AdUtils;
import com.core.message.MessageBus;
import com.evlarex.IActivityManager;
import com.evlarex.IAdItem;
import com.evlarex.IBannerAd;
import com.evlarex.ServicesManager;
import com.evlarex.ads.AdController;
import com.evlarex.ads.InterstitialActivity;
import com.evlarex.ads.NativeAdItem;
import com.evlarex.nativead.NativeAdList;
import com.evlarex.widget.logging.Logger;
import com.evlarex.widget.mraid.MraidView;

public final class BannerAd extends NativeAdList implements 
        IBannerAd, 
        com.evlarex.widget.mraid.MraidListener {

    /**
     * Holds the FrameLayout from the latest create(); onPrepared draws nothing while this holder
     * or its view is null.
     */
    private ViewHolder containerHolder      = null;
    /**
     * One holder per presentation; onPrepared fills each lazily and create() resets them to null,
     * so a new container gets fresh children.
     */
    private ViewHolder imageHolder          = null;
    private ViewHolder htmlHolder           = null;
    private ViewHolder nativeHolder         = null;
    /**
     * Handler on the constructing thread; it runs reloadTask.
     */
    Handler handler         = new Handler();
    /**
     * Seconds between automatic reloads; 0 or less means none.
     */
    int reloadInterval      = 0;
    
    public BannerAd(AdController controller, MessageBus messenger, FileCache fileCache, TaskHandler handler, String placement, int width, int height, String[] relatedFilters) {
        super(controller, messenger, fileCache, handler, placement, width, height, 1, relatedFilters);
    }
    
    @Override
    protected String getAdType() { return "b"; }
    
    @Override
    public int getReloadInterval() {
        return reloadInterval;
    }

    @Override
    public void setReloadInterval(int seconds) {
        reloadInterval = seconds;
        // Removing the pending task first keeps a single reload chain alive when the interval
        // changes.
        handler.removeCallbacks(reloadTask);
        if (reloadInterval > 0) {
            // Posted immediately, so the first reload happens right away; e.g. 30 loads now and
            // again every 30000 ms.
            handler.post(reloadTask);
        }
    }

    Runnable reloadTask = new Runnable() {
        @Override
        public void run() {
            load();
            // Reschedules itself only while the interval stays positive; setting 0 stops the
            // chain.
            if (reloadInterval > 0)
                handler.postDelayed(reloadTask, reloadInterval * 1000);
        }
    };
    
    @Override
  protected void onPrepared() {
    IAdItem adItem = getAdItem(0);
    // Only item 0 is used; an unavailable item leaves the current views as they are.
    if (adItem == null || !adItem.isAvailable())
      return;
    
    if (containerHolder == null)
      return;
    if (containerHolder.getView() == null)
      return;
    
    final FrameLayout adView = (FrameLayout) containerHolder.getView();
        Context context          = adView.getContext();
        float dp                 = AdUtils.getDensity(context);
        FrameLayout.LayoutParams layoutParams = null;
        // A width of -1 means full width: children get MATCH_PARENT width but keep the dp height.
        boolean fullWidth        = width == -1;
        // Ad size in dp converted to pixels, e.g. 320 by 50 at density 2.0 gives 640 by 100.
        final int displayWidth   = Math.round(getAdWidth() * dp);
        final int displayHeight  = Math.round(getAdHeight() * dp);

        // Every presentation is hidden first, so only the branch chosen below ends up visible.
        if (nativeHolder != null && nativeHolder.getView() != null)
          nativeHolder.getView().setVisibility(View.GONE);
        if (imageHolder != null && imageHolder.getView() != null)
          imageHolder.getView().setVisibility(View.GONE);
        if (htmlHolder != null && htmlHolder.getView() != null)
          htmlHolder.getView().setVisibility(View.GONE);

        // Precedence is html, then image, then the native layout for anything else.
        if (adItem.has("html")) {
          if (htmlHolder == null) {
            final MraidView mraidView = new MraidView(context, this);
            adView.addView(mraidView);
      layoutParams = new FrameLayout.LayoutParams(fullWidth ? FrameLayout.LayoutParams.MATCH_PARENT : displayWidth, displayHeight);
            layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
            mraidView.setLayoutParams(layoutParams);
        
            htmlHolder = ViewHolder.wrap(mraidView);
          }

          if (htmlHolder.getView() != null) {
            // bindViews pairs keys and views by array position.
            bindViews(0, new String[] {"html"}, new View[] { htmlHolder.getView()});
            htmlHolder.getView().setVisibility(View.VISIBLE);
          }
        } else if (adItem.has("image")) {
          if (imageHolder == null) {
            ImageView image = new ImageView(context);
        image.setScaleType(ScaleType.FIT_XY);
            image.setVisibility(View.GONE);
            image.setId(1003);
            imageHolder = ViewHolder.wrap(image);
            adView.addView(image);
      layoutParams = new FrameLayout.LayoutParams(fullWidth ? FrameLayout.LayoutParams.MATCH_PARENT : displayWidth, displayHeight);
            layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
            image.setLayoutParams(layoutParams);
          }

          if (imageHolder.getView() != null) {
            bindViews(0, new String[] {"image"}, new View[] { imageHolder.getView() });
            imageHolder.getView().setVisibility(View.VISIBLE);
          }
        } else { 
            // single line when the banner is smaller than 50
            boolean smallBanner = Math.min(getAdWidth(), getAdHeight()) < 50;

            if (nativeHolder == null) {
                
                // Normal banners get a 5 dp margin around the text; small banners get none.
                int margin = smallBanner ? 0 : Math.round(5 * dp);
                
                // Container - Relative
                RelativeLayout nativeView = new RelativeLayout(context);
                nativeView.setBackgroundColor(Color.WHITE);
                nativeView.setVisibility(View.GONE);
                nativeHolder = ViewHolder.wrap(nativeView);
                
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
                // The title sits between the icon (1000) and the button (1002), at most two lines
                // tall, or one when small.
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
                // The rating bar goes under the title (1001) and right of the icon; the ids set in
                // this block are the ones bindViewIds looks up later.
                ratingParams.addRule(RelativeLayout.BELOW, 1001);
                ratingParams.addRule(RelativeLayout.RIGHT_OF, 1000);
                ratingParams.setMargins(margin, 0, 0, 0);
                ratingBar.setLayoutParams(ratingParams);
                ratingBar.setNumStars(5);
                ratingBar.setIsIndicator(true);
                ratingBar.setStepSize(0.1f);
                // Starts at five full stars, in steps of 0.1.
                ratingBar.setRating(5.0f);
                ratingBar.setId(1004);

                // Layer 0 is the empty-star background, 1 the secondary progress and 2 the filled
                // stars, so filled stars turn orange and the rest grey.
                LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
                stars.getDrawable(2).setColorFilter(Color.rgb(0xff, 0x99, 0x00), PorterDuff.Mode.SRC_ATOP);
                stars.getDrawable(1).setColorFilter(Color.rgb(0xe0, 0xe0, 0xe0), PorterDuff.Mode.SRC_ATOP);
                stars.getDrawable(0).setColorFilter(Color.rgb(0xe0, 0xe0, 0xe0), PorterDuff.Mode.SRC_ATOP);
                
                nativeView.addView(ratingBar);

                TextView ratingLabel = new TextView(context);
                RelativeLayout.LayoutParams rateLabelParams = 
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rateLabelParams.addRule(RelativeLayout.BELOW, 1001);
                // The subtitle label sits right of the rating bar (1004) and is trimmed to one
                // line.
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
                    paramsAction.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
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
            if (nativeHolder.getView() != null) {
                if (smallBanner) {
                    // Keys and ids match by position: title to 1001, rate to 1004, icon to 1000,
                    // cta to 1002 when present, and subtitle to 1005.
                    bindViewIds(0, nativeHolder.getView(), new String[]{"title", "rate", "icon", "subtitle"}, new int[]{1001, 1004, 1000, 1005});
                } else {
                    bindViewIds(0, nativeHolder.getView(), new String[]{"title", "rate", "icon", "cta", "subtitle"}, new int[]{1001, 1004, 1000, 1002, 1005});
                }
                nativeHolder.getView().setVisibility(View.VISIBLE);
            }
        }
    }
    
    @Override
    public View create() {
        // An earlier container is released, emptied and detached from its parent, so only the
        // latest view returned here stays on screen.
        if (containerHolder != null) {
            if (containerHolder.getView() != null) {
              CommonUtils.releaseView(containerHolder.getView());
              ((ViewGroup) containerHolder.getView()).removeAllViews();

              // remove from parent
              ViewParent parent = containerHolder.getView().getParent();
              if (parent instanceof ViewManager) {
                ((ViewManager) parent).removeView(containerHolder.getView());
              }
            }
        }
        imageHolder = null;
        nativeHolder = null;
        htmlHolder = null;
        // Because the holders were reset above, onPrepared rebuilds its children into this new
        // layout.
        FrameLayout adView = new FrameLayout(controller.context);
        containerHolder = ViewHolder.wrap(adView);
        refreshAll();
        return containerHolder.getView();
    }
  
  @Override
  protected void onAdClick(int index) {
    // Clicks always act on item 0, whatever index is passed.
    IAdItem ad = getAdItem(0);
      if (ad == null || !ad.isAvailable()) {
          return;
      }

      boolean hasVideo = ad.has("video");
      // Non-video ads take the default click path and then load a replacement.
      if (!hasVideo) {
          super.onAdClick(index);
          load();
          return;
        }

    // record the video event
    controller.recordEvent(placement, (NativeAdItem) ad, 10);

    // show interstitial
    Bundle params = new Bundle();
    // No index or timeout is put in, so InterstitialActivity shows item 0 and never closes on a
    // timer.
    params.putString("placement", placement);
    IActivityManager activityManager = ServicesManager.get(IActivityManager.class, controller.context);
    activityManager.open(InterstitialActivity.class, params);
    }

  @Override
  public void onMraidViewLoaded() {
    Logger.debug("Banner : mraidViewLoaded");
  }

  @Override
  public void onMraidViewExpand() {
    Logger.debug("Banner : mraidViewExpand");
  }

  @Override
  public void onMraidViewClose() {
    Logger.debug("Banner : mraidViewClose");
  }

  @Override
  public boolean onMraidViewResize() {
    Logger.debug("Banner : mraidViewResize");
    // Always allows the resize.
    return true;
  }
  
  @Override
  public boolean openUrl(String url) {
      // This is MRAID interactions
      NativeAdItem ad = (NativeAdItem) getAdItem(0);
      if (ad != null && ad.isAvailable()) {
          ad.performAction();
      }
      // load another mraid
     load();
      return true;
  }

  @Override
  public void onMraidViewProgress(int percent) {
    Logger.debug("Banner : mraidViewProgress " + percent);
  }
  
}
