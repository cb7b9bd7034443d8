/*
 * Shows one ad as a banner inside a FrameLayout that create() builds and returns, and each later
 * create() detaches the previous container and starts a fresh refresh. When the superclass reports
 * the ad prepared, onPrepared picks one presentation from the first ad item's fields: an MraidView
 * for "html", a stretched ImageView for "image", or otherwise a hand-built RelativeLayout with
 * icon, title, rating, subtitle and, at larger sizes, an action button. Each presentation view is
 * built at most once per container and kept in a holder field; all are hidden, then the chosen one
 * is bound and shown. A Handler runnable reloads the ad repeatedly while a positive reload
 * interval is set, and clicks or MRAID URL opens either open another activity or go through the
 * superclass, usually followed by a reload.
 */
package com.evlarex.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adkit.data.FileCache;
import com.adkit.data.TaskHandler;
import com.base.util.AdUtils;
import com.core.common.CommonUtils;
import com.core.message.MessageBus;
import com.adkit.view.ViewHolder;
import com.evlarex.IActivityManager;
import com.evlarex.IAdItem;
import com.evlarex.IBannerAd;
import com.evlarex.ServicesManager;
import com.evlarex.nativead.NativeAdList;
import com.evlarex.widget.logging.Logger;
import com.evlarex.widget.mraid.MraidListener;
import com.evlarex.widget.mraid.MraidView;

public final class BannerAd extends NativeAdList implements IBannerAd, MraidListener {

    /**
     * Outer FrameLayout returned by create(). onPrepared does nothing while this is null, so an ad
     * prepared before create() has run is not displayed.
     */
    private ViewHolder holder = null;
    /**
     * The three presentation views stay null until onPrepared first needs that kind for the
     * current container; after onPrepared at most one of them is visible.
     */
    private ViewHolder imageHolder = null;
    private ViewHolder htmlHolder = null;
    private ViewHolder nativeHolder = null;

    public BannerAd(AdController controller, MessageBus messenger, FileCache imageCache, TaskHandler handler, String placement, int width, int height, String[] relatedFilters) {
        // Only ad item index 0 is ever read in this class, in onPrepared and onAdClick.
        super(controller, messenger, imageCache, handler, placement, width, height, 1, relatedFilters);
    }

    @Override
    protected final String getAdType() {
        return "b";
    }

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs this BannerAd, and every scheduled reload runs on that thread.
     */
    Handler handler = new Handler();
    // Reloads the ad and reschedules itself while a reload interval is set.
    Runnable reloadRunnable = new Runnable() {
        @Override
        public final void run() {
            BannerAd.this.load();
            if (BannerAd.this.reloadInterval > 0) {
                // The interval is in seconds and is reread on every run, e.g. 30 schedules the
                // next run after 30000 ms; setting it to 0 lets the current run finish without
                // scheduling another.
                BannerAd.this.handler.postDelayed(BannerAd.this.reloadRunnable, BannerAd.this.reloadInterval * 1000);
            }
        }
    };
    /**
     * Reload period in seconds; zero or a negative value means no automatic reload.
     */
    int reloadInterval = 0;

    @Override
    public final int getReloadInterval() {
        return this.reloadInterval;
    }

    @Override
    public final void setReloadInterval(int reloadInterval) {
        this.reloadInterval = reloadInterval;
        // Clearing pending runs first keeps a single reload chain; without it, two setter calls
        // would leave two chains reloading in parallel.
        this.handler.removeCallbacks(this.reloadRunnable);
        if (reloadInterval > 0) {
            // post rather than postDelayed, so the first reload happens at once and the runnable
            // then schedules the rest itself.
            this.handler.post(this.reloadRunnable);
        }
    }

    @Override
    protected final void onPrepared() {
        IAdItem nativeAdItem = getAdItem(0);
        if (nativeAdItem != null && nativeAdItem.isAvailable()) {
            if (holder != null && holder.getView() != null) {
                FrameLayout f = (FrameLayout) holder.getView();
                Context context = f.getContext();
                float density = AdUtils.getDensity(context);
                int displayWidth, displayHeight;
                // A width of -1 makes every presentation view MATCH_PARENT horizontally, while the
                // height still comes from the scaled ad height.
                boolean fullWidth = (width == -1);
                // Ad sizes are multiplied by screen density to get pixels, e.g. 320x50 at density
                // 2.0 gives 640x100.
                displayWidth = Math.round(getAdWidth() * density);
                displayHeight = Math.round(getAdHeight() * density);
                // Hiding all three first matters when a reload switches kinds, e.g. from html to
                // image, so the previous view does not stay visible underneath.
                if (nativeHolder != null && nativeHolder.getView() != null) {
                    nativeHolder.getView().setVisibility(View.GONE);
                }

                if (imageHolder != null && imageHolder.getView() != null) {
                    imageHolder.getView().setVisibility(View.GONE);
                }
                if(htmlHolder != null && htmlHolder.getView() != null) {
                    htmlHolder.getView().setVisibility(View.GONE);
                }

                // Checks run in order, so an item carrying both "html" and "image" is shown as
                // html.
                if (nativeAdItem.has("html")) {
                    if (htmlHolder == null) {
                        // Passing this as the listener routes the view's MRAID callbacks,
                        // including openUrl, to the methods at the end of this class.
                        MraidView mraidView = new MraidView(context, this);
                        f.addView(mraidView);
                        FrameLayout.LayoutParams layoutParamsHtml = new FrameLayout.LayoutParams(fullWidth ? FrameLayout.LayoutParams.MATCH_PARENT : displayWidth, displayHeight);
                        layoutParamsHtml.gravity = Gravity.CENTER;
                        mraidView.setLayoutParams(layoutParamsHtml);
                        htmlHolder = ViewHolder.wrap(mraidView);
                    }
                    if (htmlHolder.getView() != null) {
                        bindViews(0, new String[]{"html"}, new View[]{htmlHolder.getView()});
                        htmlHolder.getView().setVisibility(View.VISIBLE);
                    }
                } else if (nativeAdItem.has("image")) {
                    if (imageHolder == null) {
                        ImageView imageContainer = new ImageView(context);
                        imageContainer.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageContainer.setVisibility(View.GONE);
                        // Fixed id for the image view; the ids 1000 to 1005 used below serve as
                        // anchors for the RelativeLayout rules.
                        imageContainer.setId(1003);
                        imageHolder = ViewHolder.wrap(imageContainer);
                        f.addView(imageContainer);
                        FrameLayout.LayoutParams layoutParamsImage = new FrameLayout.LayoutParams(fullWidth ? FrameLayout.LayoutParams.MATCH_PARENT :  displayWidth, displayHeight);
                        layoutParamsImage.gravity = Gravity.CENTER;
                        imageContainer.setLayoutParams(layoutParamsImage);
                    }
                    if (imageHolder.getView() != null) {
                        bindViews(0, new String[]{"image"}, new View[]{imageHolder.getView()});
                        imageHolder.getView().setVisibility(View.VISIBLE);
                    }
                } else {
                    // Small when the shorter ad side is under 50, e.g. 320x50 is not small but
                    // 320x48 is; small ads get no margins, a one-line title and no button.
                    boolean isSmallNativeAd = Math.min(getAdWidth(), getAdHeight()) < 50;
                    if (nativeHolder == null) {
                        int margin;
                        if (isSmallNativeAd) {
                            margin = 0;
                        } else {
                            // Five units scaled by density, e.g. 10 px at density 2.0; the title's
                            // top margin uses half of it.
                            margin = Math.round(5.0f * density);
                        }
                        RelativeLayout nativeContainer = new RelativeLayout(context);
                        nativeContainer.setBackgroundColor(Color.WHITE);
                        nativeContainer.setVisibility(View.GONE);
                        nativeHolder = ViewHolder.wrap(nativeContainer);
                        f.addView(nativeContainer);
                        FrameLayout.LayoutParams layoutParamsNative = new FrameLayout.LayoutParams(fullWidth ? FrameLayout.LayoutParams.MATCH_PARENT : displayWidth, displayHeight);
                        layoutParamsNative.gravity = Gravity.CENTER;
                        nativeContainer.setLayoutParams(layoutParamsNative);
                        nativeContainer.setClickable(true);

                        ImageView iconContainer = new ImageView(context);
                        iconContainer.setScaleType(ImageView.ScaleType.FIT_XY);
                        // The icon is a square whose side is the shorter display dimension, so in
                        // a wide banner it fills the full height at the left edge.
                        RelativeLayout.LayoutParams iconImageParam = new RelativeLayout.LayoutParams(Math.min(displayWidth, displayHeight), Math.min(displayWidth, displayHeight));
                        iconImageParam.addRule(RelativeLayout.CENTER_VERTICAL, 1);
                        iconImageParam.setMargins(0, 0, 0, 0);
                        iconContainer.setLayoutParams(iconImageParam);
                        iconContainer.setId(1000);
                        nativeContainer.addView(iconContainer);

                        TextView textTitle = new TextView(context);
                        RelativeLayout.LayoutParams textTitleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        textTitleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
                        // The title sits between the icon (1000) and the button (1002); in the
                        // small layout no button is added, so no view carries 1002.
                        textTitleParams.addRule(RelativeLayout.RIGHT_OF, 1000);
                        textTitleParams.addRule(RelativeLayout.LEFT_OF, 1002);
                        textTitleParams.setMargins(margin, margin / 2, margin, 0);
                        textTitle.setLayoutParams(textTitleParams);
                        textTitle.setMaxLines(isSmallNativeAd ? 1 : 2);
                        textTitle.setEllipsize(TextUtils.TruncateAt.END);
                        textTitle.setTextSize(12.0f);
                        textTitle.setTextColor(Color.BLACK);
                        textTitle.setId(1001);
                        nativeContainer.addView(textTitle);

                        RatingBar ratingBar = new RatingBar(context, null, android.R.attr.ratingBarStyleSmall);
                        RelativeLayout.LayoutParams ratingBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        // Rating sits under the title and beside the icon, and the subtitle is
                        // placed to the right of the rating (1004).
                        ratingBarParams.addRule(RelativeLayout.BELOW, 1001);
                        ratingBarParams.addRule(RelativeLayout.RIGHT_OF, 1000);
                        ratingBarParams.setMargins(margin, 0, 0, 0);
                        ratingBar.setLayoutParams(ratingBarParams);
                        ratingBar.setNumStars(5);
                        ratingBar.setIsIndicator(true);
                        ratingBar.setStepSize(0.1f);
                        // Full five-star value shown before any binding, with steps of 0.1
                        // allowed.
                        ratingBar.setRating(5.0f);
                        ratingBar.setId(1004);
                        // The cast assumes the small rating bar style yields a LayerDrawable with
                        // at least three layers; layer 2 gets one tint and layers 0 and 1 share
                        // another.
                        LayerDrawable layerDrawable = (LayerDrawable) ratingBar.getProgressDrawable();
                        layerDrawable.getDrawable(2).setColorFilter(-26368, PorterDuff.Mode.SRC_ATOP);
                        layerDrawable.getDrawable(1).setColorFilter(-2039584, PorterDuff.Mode.SRC_ATOP);
                        layerDrawable.getDrawable(0).setColorFilter(-2039584, PorterDuff.Mode.SRC_ATOP);
                        nativeContainer.addView(ratingBar);

                        TextView textSubTitle = new TextView(context);
                        RelativeLayout.LayoutParams textSubTitleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        textSubTitleParams.addRule(RelativeLayout.BELOW, 1001);
                        textSubTitleParams.addRule(RelativeLayout.RIGHT_OF, 1004);
                        textSubTitleParams.addRule(RelativeLayout.LEFT_OF, 1002);
                        textSubTitleParams.setMargins(margin, 0, 0, 0);
                        textSubTitle.setLayoutParams(textSubTitleParams);
                        textSubTitle.setTextColor(Color.BLACK);
                        textSubTitle.setTextSize(10.0f);
                        textSubTitle.setSingleLine();
                        textSubTitle.setEllipsize(TextUtils.TruncateAt.END);
                        textSubTitle.setId(1005);
                        nativeContainer.addView(textSubTitle);

                        // The action button with id 1002 exists only in the larger layout.
                        if (!isSmallNativeAd) {
                            Button installButton = new Button(context);
                            RelativeLayout.LayoutParams installButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            installButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                            installButtonParams.addRule(RelativeLayout.CENTER_VERTICAL, 1);
                            installButtonParams.setMargins(0, 0, margin / 2, 0);
                            GradientDrawable shape = new GradientDrawable();
                            shape.setCornerRadius(10.0f);
                            shape.setColor(-11032273);
                            installButton.setBackground(shape);
                            installButton.setPadding(0, 0, 0, 0);
                            installButton.setTextColor(Color.WHITE);
                            installButton.setId(1002);
                            installButton.setLayoutParams(installButtonParams);
                            nativeContainer.addView(installButton);
                        }

                    }
                    if (nativeHolder.getView() != null) {
                        // The small layout omits "cta" because it has no button; field names are
                        // paired by position with the view ids in the second array.
                        if (isSmallNativeAd) {
                            bindViewIds(0, nativeHolder.getView(), new String[]{"title", "rate", "icon", "subtitle"}, new int[]{1001, 1004, 1000, 1005});
                        } else {
                            bindViewIds(0, nativeHolder.getView(), new String[]{"title", "rate", "icon", "cta", "subtitle"}, new int[]{1001, 1004, 1000, 1002, 1005});
                        }
                        nativeHolder.getView().setVisibility(View.VISIBLE);
                    }
                }
            }
        }

    }

    @Override
    public final View create() {
        if (this.holder != null && this.holder.getView() != null) {
            // The old container is released, emptied and detached from its parent so it no longer
            // appears in the host layout once the new one is returned.
            CommonUtils.releaseView(this.holder.getView());
            ((ViewGroup) this.holder.getView()).removeAllViews();
            ViewParent viewParent = this.holder.getView().getParent();
            if (viewParent instanceof ViewManager) {
                ((ViewManager) viewParent).removeView(this.holder.getView());
            }
        }
        // These views belonged to the old container. They must be cleared so onPrepared recreates
        // them inside the new one.
        this.imageHolder = null;
        this.nativeHolder = null;
        this.htmlHolder = null;
        // The new container uses the controller's context, and its child views are created later
        // in onPrepared.
        this.holder = ViewHolder.wrap(new FrameLayout(this.controller.context));
        // Starts loading right after the holder is set, because onPrepared relies on the holder
        // being present.
        this.refreshAll();
        return this.holder.getView();
    }

    @Override
    protected final void onAdClick(int adIndex) {
        IAdItem adItem = getAdItem(0);
        if (adItem != null && adItem.isAvailable()) {
            // Video ads record event 10 for this placement and open InterstitialActivity with the
            // placement in its bundle, returning before the reload that other clicks trigger.
            if (adItem.has("video")) {
                this.controller.recordEvent(this.placement, (NativeAdItem) adItem, 10);
                Bundle bundle = new Bundle();
                bundle.putString("placement", this.placement);
                ServicesManager.get(IActivityManager.class, this.controller.context).open(InterstitialActivity.class, bundle);
                return;
            }
            // Other clicks go to the superclass handler, then load fetches a replacement ad for
            // the banner.
            super.onAdClick(adIndex);
            load();
        }
    }

    @Override
    public final void onMraidViewLoaded() {
        Logger.debug("Banner : mraidViewLoaded");
    }

    @Override
    public final void onMraidViewExpand() {
        Logger.debug("Banner : mraidViewExpand");
    }

    @Override
    public final void onMraidViewClose() {
        Logger.debug("Banner : mraidViewClose");
    }

    @Override
    public final boolean onMraidViewResize() {
        Logger.debug("Banner : mraidViewResize");
        return true;
    }

    @Override
    public final boolean openUrl(String str) {
        IActivityManager manager = ServicesManager.get(IActivityManager.class, this.controller.context);
        Bundle bundle = new Bundle();
        bundle.putString("url", str);
        manager.open(BrowserActivity.class, bundle);
        load();
        return true;
    }

    @Override
    public final void onMraidViewProgress(int progress) {
        Logger.debug("Banner : mraidViewProgress " + progress);
    }
}
