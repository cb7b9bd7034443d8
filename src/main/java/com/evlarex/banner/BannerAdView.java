/*
 * Shows a single ad inside a FrameLayout that create returns, with the list built for one item.
 * Once data arrives, onPrepared either shows a full-size image when the entry has one, or shows a
 * text layout of icon, title, rating, subtitle and, for larger sizes, a CTA button, filled by view
 * id. Child views are built once per container and afterwards only hidden or shown; create
 * discards the old container so they are rebuilt. setReloadInterval drives repeated load calls
 * through a Handler, and a click either uses the list's default handling and reloads, or opens a
 * video activity.
 */
package com.evlarex.banner;

import android.content.Context;
import android.content.Intent;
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
import com.adkit.view.ViewHolder;
import com.base.util.AdUtils;
import com.core.common.CommonUtils;
import com.core.message.MessageBus;
import com.evlarex.IAdItem;
import com.evlarex.IBannerAd;
import com.evlarex.VideoAdActivity;
import com.evlarex.ads.AdController;
import com.evlarex.ads.NativeAdItem;
import com.evlarex.nativead.NativeAdList;

final public class BannerAdView extends NativeAdList implements IBannerAd {
    // View
    private ViewHolder container = null;
    /**
     * Created on first use in onPrepared and reset to null by create.
     */
    private ViewHolder imageHolder = null;
    private ViewHolder contentHolder = null;

    // Reload Interval
    Handler handler = new Handler();

    /**
     * Seconds between reloads; 0 or less means no periodic reload.
     */
    int reloadInterval = 0;

    /**
     * Type code this list reports to its base class.
     */
    @Override
    protected String getAdType() {
        return "b";
    }

    @Override
    public int getReloadInterval() {
        return reloadInterval;
    }

    @Override
    public void setReloadInterval(int sec) {
        // Removing pending callbacks first keeps at most one reload chain; a positive value loads
        // at once and then every sec seconds, e.g. 30 posts each next run 30000 ms later.
        this.reloadInterval = sec;
        this.handler.removeCallbacks(reloadTask);
        if (sec > 0) this.handler.post(reloadTask);
    }

    Runnable reloadTask = new Runnable() {
        @Override
        public void run() {
            load();
            // Read again on every run, so a later change of interval takes effect from the next
            // post.
            if (reloadInterval > 0)
                handler.postDelayed(reloadTask, reloadInterval * 1000);
        }
    };

    public BannerAdView(AdController controller, MessageBus messenger, FileCache fileCache,
                        TaskHandler handler, String placement,
                        int width, int height, String[] relatedFilters) {
        // The 1 passed as item count is why the rest of this class reads only item 0.
        super(controller, messenger, fileCache, handler, placement, width, height, 1, relatedFilters);
    }

    /**
     * Runs after ad data is ready and swaps the visible child; nothing happens until create has
     * supplied a container whose view still exists.
     */
    @Override
    protected void onPrepared() {
        final IAdItem adItem = this.getAdItem(0);

        if (adItem == null || !adItem.isAvailable()) return;

        if (container == null) return;
        View v = container.getView();
        if (v == null) return;

        // The cast holds because create always wraps a FrameLayout.
        FrameLayout parent = (FrameLayout) v;
        Context context = parent.getContext();

        // set ad regular size
        float density = AdUtils.getDensity(context);
        int pixelWidth = Math.round(this.getAdWidth() * density);
        int pixelHeight = Math.round(this.getAdHeight() * density);

        // hide previous view
        if (contentHolder != null && contentHolder.getView() != null) {
            // Both children are hidden first, so switching from a text ad to an image ad or back
            // never leaves both visible.
            contentHolder.getView().setVisibility(View.GONE);
        }
        if (imageHolder != null && imageHolder.getView() != null) {
            imageHolder.getView().setVisibility(View.GONE);
        }

        // image view
        if (adItem.has("image")) {
            // The image view is built once, centered at the ad size, and the return below keeps
            // image ads from ever creating the text views.
            if (imageHolder == null) {
                ImageView imageView = new ImageView(context);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setVisibility(View.GONE);
                imageView.setId(1003);
                this.imageHolder = ViewHolder.wrap(imageView);
                parent.addView(imageView);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(pixelWidth, pixelHeight);
                lp.gravity = Gravity.CENTER;
                imageView.setLayoutParams(lp);
            }

            if (this.imageHolder.getView() != null) {
                this.bindViews(0, new String[]{"image"},
                        new View[]{this.imageHolder.getView()});
                this.imageHolder.getView().setVisibility(View.VISIBLE);
            }
            return;
        }

        // compact layout for small ad sizes
        boolean isSmall = Math.min(this.getAdWidth(), this.getAdHeight()) < 50;

        // content view
        if (contentHolder == null) {
            // isSmall holds when the smaller of width and height, in dp, is below 50, e.g. 320x50
            // is not small but 320x48 is; small drops margins to 0, limits the title to one line
            // and omits the CTA.
            int small_space = isSmall ? 0 : Math.round(5 * density);

            // parent
            RelativeLayout rl = new RelativeLayout(context);
            rl.setBackgroundColor(Color.WHITE);
            rl.setVisibility(View.GONE);
            this.contentHolder = ViewHolder.wrap(rl);
            parent.addView(rl);
            FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(pixelWidth, pixelHeight);
            rlp.gravity = Gravity.CENTER;
            rl.setLayoutParams(rlp);
            rl.setClickable(true);

            // add image view
            ImageView icon = new ImageView(context);
            icon.setScaleType(ImageView.ScaleType.FIT_XY);
            RelativeLayout.LayoutParams ilp = new RelativeLayout.LayoutParams(
                    Math.min(pixelWidth, pixelHeight), Math.min(pixelWidth, pixelHeight));
            ilp.addRule(RelativeLayout.CENTER_VERTICAL, 1);
            ilp.setMargins(0, 0, 0, 0);
            icon.setLayoutParams(ilp);
            // These ids tie the layout together. RelativeLayout rules refer to them, and
            // bindViewIds looks views up by them. Changing one means changing both.
            icon.setId(1000);
            rl.addView(icon);

            // title
            TextView title = new TextView(context);
            RelativeLayout.LayoutParams tlp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            tlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
            tlp.addRule(RelativeLayout.RIGHT_OF, 1000);
            tlp.addRule(RelativeLayout.LEFT_OF, 1002);
            tlp.setMargins(small_space, small_space / 2, small_space, 0);
            title.setLayoutParams(tlp);
            title.setMaxLines(isSmall ? 1 : 2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setTextSize(12);
            title.setTextColor(Color.BLACK);
            title.setId(1001);
            rl.addView(title);

            // Rating Bar
            RatingBar ratingBar = new RatingBar(context, null, android.R.attr.ratingBarStyleSmall);
            RelativeLayout.LayoutParams ralp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            ralp.addRule(RelativeLayout.BELOW, 1001);
            ralp.addRule(RelativeLayout.RIGHT_OF, 1000);
            ralp.setMargins(small_space, 0, 0, 0);
            ratingBar.setLayoutParams(ralp);
            ratingBar.setNumStars(5);
            ratingBar.setIsIndicator(true);
            ratingBar.setStepSize(0.1f);
            // Starts at five stars; this view is passed to bindViewIds under the rate field.
            ratingBar.setRating(5.0f);
            ratingBar.setId(1004);
            // Layers 0, 1 and 2 are the background, secondary and filled-star progress of the
            // platform's rating drawable; the cast and indices assume that three-layer
            // LayerDrawable.
            LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
            stars.getDrawable(2).setColorFilter(0xFFFF9900, PorterDuff.Mode.SRC_ATOP);
            stars.getDrawable(1).setColorFilter(0xFFE0E0E0, PorterDuff.Mode.SRC_ATOP);
            stars.getDrawable(0).setColorFilter(0xFFE0E0E0, PorterDuff.Mode.SRC_ATOP);
            rl.addView(ratingBar);

            // subtitle
            TextView subtitle = new TextView(context);
            RelativeLayout.LayoutParams slp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            slp.addRule(RelativeLayout.BELOW, 1001);
            // The subtitle sits right of the rating bar, not the icon, so both share the line
            // below the title.
            slp.addRule(RelativeLayout.RIGHT_OF, 1004);
            slp.addRule(RelativeLayout.LEFT_OF, 1002);
            slp.setMargins(small_space, 0, 0, 0);
            subtitle.setLayoutParams(slp);
            subtitle.setTextColor(Color.BLACK);
            subtitle.setTextSize(10);
            subtitle.setSingleLine();
            subtitle.setEllipsize(TextUtils.TruncateAt.END);
            subtitle.setId(1005);
            rl.addView(subtitle);

            // The small layout has no view with id 1002, which is why its binding below omits cta.
            if (!isSmall) {
                // CTA [View with rounded corners]
                Button cta = new Button(context);
                RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                clp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                clp.addRule(RelativeLayout.CENTER_VERTICAL, 1);
                clp.setMargins(0, 0, small_space / 2, 0);

                GradientDrawable shape = new GradientDrawable();
                shape.setCornerRadius(10);
                shape.setColor(0xFF57A92F);
                cta.setBackground(shape);
                cta.setPadding(0, 0, 0, 0);
                cta.setTextColor(Color.WHITE);
                cta.setId(1002);
                cta.setLayoutParams(clp);
                rl.addView(cta);
            }
        }

        if (this.contentHolder.getView() != null) {
            // Field i is paired with id i, so the two arrays must stay the same length and order.
            if (isSmall) {
                this.bindViewIds(0, this.contentHolder.getView(),
                        new String[]{"title", "rate", "icon", "subtitle"},
                        new int[]{1001, 1004, 1000, 1005});
            } else {
                this.bindViewIds(0, this.contentHolder.getView(),
                        new String[]{"title", "rate", "icon", "cta", "subtitle"},
                        new int[]{1001, 1004, 1000, 1002, 1005});
            }
            this.contentHolder.getView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns a fresh container each time; refreshAll is called after it exists because onPrepared
     * returns early without one.
     */
    @Override
    public View create() {
        if (this.container != null && this.container.getView() != null) {
            // The previous container is released, emptied and detached from its parent, so a view
            // handed out earlier ends up empty.
            CommonUtils.releaseView(this.container.getView());
            ((ViewGroup) container.getView()).removeAllViews();
            ViewParent parent = this.container.getView().getParent();
            if (parent instanceof ViewManager) {
                ((ViewManager) parent).removeView(this.container.getView());
            }
        }
        // Child holders belonged to the old container. Clearing them makes onPrepared rebuild
        // into the new one.
        this.imageHolder = null;
        this.contentHolder = null;
        this.container = ViewHolder.wrap(new FrameLayout(this.controller.context));
        this.refreshAll();
        return this.container.getView();
    }

    @Override
    protected void onAdClick(int index) {
        // Reads item 0 regardless of index, since the list holds one item.
        final IAdItem adItem = this.getAdItem(0);

        if (adItem == null || !adItem.isAvailable()) return;

        boolean hasVideoData = adItem.has("video");
        // Entries without video fall back to the list's default click handling.
        if (!hasVideoData) super.onAdClick(index);

        if (hasVideoData) {
            // Records code 10, the same code the player listener records at playback begin.
            controller.recordEvent(placement, (NativeAdItem) adItem, 10);
            Bundle extras = new Bundle();
            extras.putString("placement", this.placement);
            Intent intent = new Intent(controller.context, VideoAdActivity.class);
            intent.putExtras(extras);
            // NEW_TASK is required because controller.context may not be an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            controller.context.startActivity(intent);
        }

        // Only non-video clicks reload; a video click leaves the current ad in place.
        if (!hasVideoData)
            this.load();
    }
}
