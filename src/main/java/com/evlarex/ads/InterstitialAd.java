/*
 * Shows a full-screen interstitial for one placement on top of the NativeAdList loading machinery.
 * popup either shows a loaded ad at once or starts a load and records in the private state field
 * that it should be shown when onAdReady fires. Showing means opening InterstitialActivity with
 * the placement and timeout, or, for state 2, an InterstitialOverlay. createContainer hands out a
 * fresh FrameLayout, and onPrepared fills it from the single ad item. An HTML item gets an
 * MraidView, a video item gets its own view, and any other item gets an image with icon, title,
 * rating, subtitle, body and call-to-action views arranged below it in portrait or beside it in
 * landscape. The MraidListener callbacks mostly log, and openUrl forwards clicks to a browser
 * activity and then closes the ad.
 */
package com.evlarex.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.base.json.JsonUtils;
import com.base.util.AdUtils;
import com.core.common.CommonUtils;
import com.core.message.MessageBus;
import com.evlarex.IActivityManager;
import com.evlarex.IAdItem;
import com.evlarex.IInterstitialAd;
import com.evlarex.ServicesManager;
import com.evlarex.nativead.NativeAdList;
import com.evlarex.widget.logging.Logger;
import com.evlarex.widget.VideoPlayer;
import com.evlarex.widget.mraid.MraidListener;
import com.evlarex.widget.mraid.MraidView;

/**
 * Implements MraidListener so that onPrepared can pass this object to the MraidView it creates for
 * HTML items.
 */
public final class InterstitialAd extends NativeAdList implements IInterstitialAd, MraidListener
{
    /**
     * Preferred ad size, compared in getAdWidth and getAdHeight against screen pixels divided by
     * density. It applies only in portrait and only when both values are nonzero.
     */
    int width;
    int height;
    /**
     * Size used in landscape or when width or height is zero; -1 in either value means the full
     * screen extent in that direction.
     */
    int fallbackWidth;
    int fallbackHeight;

    public InterstitialAd(AdController controller, MessageBus messenger, FileCache imageCache, TaskHandler handler, String placement, int w, int h, int fw, int fh, String[] relatedFilters)
    {
        super(controller, messenger, imageCache, handler, placement, w, w, 1, relatedFilters);
        this.width = w;
        this.height = h;
        this.fallbackWidth = fw;
        this.fallbackHeight = fh;
    }

    @Override
    protected String getAdType()
    {
        return "i";
    }

    /**
     * Taller than wide counts as portrait, so a square screen is treated as landscape.
     */
    private boolean isPortrait()
    {
        int width = AdUtils.getScreenWidth(controller.context);
        int height = AdUtils.getScreenHeight(controller.context);
        return height > width;        
    }
    
    @Override
    protected int getAdWidth()
    {
        // The result is in pixels divided by density, and onPrepared multiplies it back by density
        // to size views.
        float density = AdUtils.getDensity(controller.context);
        // A single zero in width or height makes the product zero, so the fallback pair is used
        // even in portrait.
        boolean hasSize = width * height != 0;
        int w = isPortrait() && hasSize ? width : fallbackWidth;
        if (w == -1)
        {
            // Example: a 1080 px wide screen at density 2.625 gives 1080 / 2.625 = 411.43, rounded
            // to 411.
            w = Math.round(AdUtils.getScreenWidth(controller.context) / density);
        }

        return w;
    }

    @Override
    protected int getAdHeight()
    {
        float density = AdUtils.getDensity(controller.context);
        boolean hasSize = width * height != 0;
        // Picks height and fallbackHeight by the same rule as getAdWidth, so both dimensions
        // always come from the same pair.
        int h = isPortrait() && hasSize ? height : fallbackHeight;
        if (h == -1)
        {
            h = Math.round(AdUtils.getScreenHeight(controller.context) / density);
        }

        return h;
    }

    private void showAd()
    {
        // Opens the activity only when exactly one ad is held; any other count logs and resets
        // instead of showing.
        if (this.getCount() == 1)
        {
            // The activity receives only the placement and timeout through the Bundle, not the ad
            // itself.
            Bundle params = new Bundle();
            params.putString("placement", placement);
            params.putInt("timeout", timeout);
            ServicesManager.get(IActivityManager.class, this.controller.context).open(InterstitialActivity.class, params);
        }
        else
        {
            Logger.debug("No ads fetched and close the interstitial!");
            this.reset();
        }

        // Cleared on both paths so that a later onAdReady does not show the ad a second time.
        this.state = 0;
    }    
    
    /**
     * Pending-display flag private to this class: 0 means nothing pending, 1 means open the
     * activity when the ad becomes ready, and 2 means show an overlay instead. It is separate from
     * the inherited state that popup reads through super.state.
     */
    private int state = 0;

    @Override
    public void popup(int timeout)
    {
        // Stored before either branch so that showAd, or a later onAdReady, passes the caller's
        // timeout rather than the previous one.
        this.timeout = timeout;
        if (this.isLoaded())
        {
            this.showAd();
        }
        else
        {
            // Reads the parent's state, not the flag below, so a load is started only when the
            // inherited state is 0. In every case the request is remembered for onAdReady.
            if (super.state == 0)
            {
                this.load();
            }

            this.state = 1;
        }
    }
        
    @Override
    public void close()
    {
        // Closing is done by broadcasting on the message bus with the placement as payload, so
        // this method does not touch the views itself.
        this.messenger.send(this, "msg://close.interstitial", placement);
    }
     
    public void reset()
    {
        // Clears the controller's active interstitial only when it is this placement, so resetting
        // one placement never clears another that is active.
        if (placement.equals(controller.activeInterstitial))
        {
            this.controller.setActiveInterstitial(null);
        }

        setState(0);
    }
    
    /**
     * Ten until popup sets it; the no-argument popup passes -1.
     */
    private int timeout = 10;
    /**
     * The outer frame returned by createContainer, and the inner RelativeLayout that onPrepared
     * builds once per frame.
     */
    private ViewHolder primaryContainer = null;
    private ViewHolder nativeContainer = null;

    @Override
    protected void onAdReady()
    {
        // Depending on the pending flag, the ready ad is shown as an activity or as an overlay,
        // and nothing happens while the flag is 0.
        if (state == 1)
        {
            showAd();
        }
        else if (state == 2)
        {
            // Same single-ad check as showAd, so an overlay is never built for an empty or
            // multi-ad result.
            if (getCount() == 1)
            {
                InterstitialOverlay overlay = new InterstitialOverlay(controller, placement);
                overlay.show(timeout);
            }
            else
            {
                Logger.debug("No ads fetched and close the interstitial!");
                reset();
            }

            state = 0;
        }
    }

    @Override
    protected void onAdFailed(int errorCode)
    {
        // The parent handles the failure first, then the close message is broadcast so that
        // whatever is displaying this placement can dismiss itself.
        super.onAdFailed(errorCode);
        close();
    }

    /**
     * Tears down any previous container before building a new one: recycles it through CommonUtils,
     * empties it and detaches it from its parent, so repeated calls never leave two ad frames
     * attached.
     */
    public View createContainer()
    {
        if (primaryContainer != null && primaryContainer.getView() != null)
        {        
            CommonUtils.releaseView(primaryContainer.getView());
            // The cast holds because the holder is only ever filled with a FrameLayout at the end
            // of this method.
            ViewGroup views = (ViewGroup) primaryContainer.getView();
            views.removeAllViews();
            ViewParent viewParent = primaryContainer.getView().getParent();
            // The view is detached only when its parent can remove children, as any ViewGroup can;
            // otherwise the old frame stays where it is.
            if (viewParent instanceof ViewManager) {
                ((ViewManager) viewParent).removeView(primaryContainer.getView());
            }
        }
        
        // The native layout belongs to the old frame, so it is dropped here; onPrepared
        // rebuilds it only while nativeContainer is null.
        nativeContainer = null;
        primaryContainer = ViewHolder.wrap(new FrameLayout(controller.context));
        // The new frame must be stored before refreshAll, because rendering reads
        // primaryContainer and returns early while it is null.
        this.refreshAll();
        return primaryContainer.getView();
    }

    @Override
    protected void onPrepared()
    {
        // Always renders the first item; with no item there is nothing to build or bind.
        NativeAdItem item = (NativeAdItem) this.getAdItem(0);
        if (item == null) return;
        
        // Called before createContainer has stored a frame, this returns without building
        // anything.
        if (primaryContainer == null || primaryContainer.getView() == null) return;

        Context context = primaryContainer.getView().getContext();
        FrameLayout container = (FrameLayout)primaryContainer.getView();
        float density = AdUtils.getDensity(context);

        // Icon side of 50 dp and margin of 5 dp; at density 3 these are 150 px and 15 px.
        int iconWH = Math.round(50 * density);
        int margin = Math.round(5 * density);

        // A border is drawn only when the item supplies a positive width under "bw" and a
        // background colour. The width is scaled by density, so bw 2 at density 3 gives 6 px of
        // padding in the background colour.
        Integer borderWidth = JsonUtils.getInteger(item.getAdJson(), "bw", null);
        Integer bgColor = item.getBackgroundColor();
        if (borderWidth != null && borderWidth > 0 && bgColor != null)
        {
            Integer padding = Math.round(borderWidth * density);
            container.setBackgroundColor(bgColor);
            container.setPadding(padding, padding, padding, padding);
        }
        else
        {
            // Reset explicitly because the frame is reused across calls and may still carry the
            // border from an earlier item.
            container.setBackgroundColor(Color.TRANSPARENT);
            container.setPadding(0, 0, 0, 0);
        }

        // Used only to position the title in the landscape layout; the icon view itself is added
        // whether or not the item has one.
        boolean hasIcon = item.has("icon");
        IAdItem.ISize imageSize = item.getImageSize("image");

        // The layout is built only once per container. Later calls skip straight to binding, so
        // the view ids created below (1000 to 1006) must match the ids passed to bindViewIds.
        if (nativeContainer == null)
        {
            int screenWidth = AdUtils.getScreenWidth(context);
            int screenHeight = AdUtils.getScreenHeight(context);
            // Converts the ad size back to pixels, so every layout size below is in pixels.
            int w = Math.round(getAdWidth() * density);
            int h = Math.round(getAdHeight() * density);

            boolean portrait = screenHeight > screenWidth;

            RelativeLayout adView = new RelativeLayout(context);
            adView.setBackgroundColor(Color.WHITE);
            nativeContainer = ViewHolder.wrap(adView);
            container.addView(adView);
            adView.setClickable(true);
            if (item.has("html"))
            {
                MraidView mraidView = new MraidView(context, this);
                NativeAdItem.HtmlInfo htmlInfo = (NativeAdItem.HtmlInfo)item.getValue("html");
                IAdItem.ISize htmlSize = new HtmlInfoSize(htmlInfo);

                if (portrait)
                {
                    // Keeps the HTML aspect ratio at full ad width. Example: w 1080 and a 320 x
                    // 480 creative give 1080 * 480 / 320 = 1620; a zero width gives 0, and then
                    // the full height h is used.
                    int htmlHeight = htmlSize.getWidth() <= 0 ? 0 : (w * htmlSize.getHeight() / htmlSize.getWidth());
                    mraidView.setLayoutParams(new RelativeLayout.LayoutParams(w, htmlHeight == 0 ? h : htmlHeight));
                }
                else
                {
                    // Landscape mirror of the case above: the width follows the ratio at full
                    // height, and w is used when the creative height is not positive.
                    int htmlWidth = htmlSize.getHeight() <= 0 ? 0 : (h * htmlSize.getWidth() / htmlSize.getHeight());
                    mraidView.setLayoutParams(new RelativeLayout.LayoutParams(htmlWidth == 0 ? w: htmlWidth, h));                   
                }

                adView.addView(mraidView);
                // HTML items are bound through bindViews under the single "html" key and return
                // here, skipping the id-based binding at the end.
                this.bindViews(0, new String[]{"html"}, new View[]{mraidView});
                return;
            }
            else
            {
                if (item.has("video"))
                {
                    adView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    // These ten pixels are raw, not scaled by density like the border padding
                    // above.
                    container.setPadding(10, 10, 10, 10);
                    adView.addView(item.createView());
                    // Returns before the ratio-based layout, so the video checks inside the
                    // portrait and landscape branches below are reached only if this return is
                    // removed.
                    return;
                }

                if (portrait)
                {
                    // Image height at full ad width by integer division. Example: w 1080 and a
                    // 1200 x 628 image give 1080 * 628 / 1200 = 565; a missing size or zero width
                    // gives 0.
                    int mediaHeight = imageSize != null && imageSize.getWidth() > 0 ? w * imageSize.getHeight() / imageSize.getWidth() : 0;

                    // text views are only added when the image leaves enough room below it
                    boolean hasText = mediaHeight < screenHeight / 2 && mediaHeight < h / 2;
                    RelativeLayout.LayoutParams alp;
                    if (item.has("video"))
                    {
                        NativeAdItem.VideoInfo videoInfo = (NativeAdItem.VideoInfo) item.getValue("video");
                        // The added 1 keeps the divisor nonzero for a zero video width. Example:
                        // 1080 * 720 / 1281 = 607.
                        int videoHeight = w * videoInfo.height / (videoInfo.width + 1);
                        alp = new RelativeLayout.LayoutParams(w, videoHeight);
                        VideoPlayer videoPlayer = new VideoPlayer(context);
                        videoPlayer.setLayoutParams(alp);
                        videoPlayer.setId(1003);
                        adView.addView(videoPlayer);
                        hasText = true;
                    }
                    else
                    {
                        // Only the width is fixed, so the layout height wraps the image plus
                        // whatever text views follow.
                        adView.setLayoutParams(new FrameLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT));
                        ImageView imageView = new ImageView(context);
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        alp = new RelativeLayout.LayoutParams(w, mediaHeight);
                        imageView.setLayoutParams(alp);
                        imageView.setId(1003);
                        adView.addView(imageView);                        
                    }

                    // The text views below the image all chain off id 1003, so the media view must
                    // keep that id.
                    if (hasText)
                    {
                        // add icon
                        ImageView iconView = new ImageView(context);
                        iconView.setScaleType(ImageView.ScaleType.FIT_XY);
                        RelativeLayout.LayoutParams ilp = new RelativeLayout.LayoutParams(iconWH, iconWH);
                        ilp.addRule(RelativeLayout.BELOW, 1003);
                        ilp.addRule(RelativeLayout.ALIGN_LEFT, 1003);
                        ilp.setMargins(margin, margin, 0, 0);
                        iconView.setLayoutParams(ilp);
                        iconView.setId(1000);

                        adView.addView(iconView);

                        // add title
                        TextView titleView = new TextView(context);
                        RelativeLayout.LayoutParams tlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        tlp.addRule(RelativeLayout.BELOW, 1003);
                        tlp.addRule(RelativeLayout.RIGHT_OF, 1000);
                        // Aligning to the right edge of the media keeps long titles inside the
                        // image width; two lines at most, then ellipsized.
                        tlp.addRule(RelativeLayout.ALIGN_RIGHT, 1003);
                        tlp.setMargins(margin, 0, margin, 0);
                        titleView.setLayoutParams(tlp);
                        titleView.setMaxLines(2);
                        titleView.setEllipsize(TextUtils.TruncateAt.END);
                        titleView.setTypeface(null, Typeface.BOLD);
                        titleView.setTextColor(Color.BLACK);
                        titleView.setId(1001);

                        adView.addView(titleView);

                        // add rate
                        RatingBar ratingBar = new RatingBar(context, null, android.R.attr.ratingBarStyleSmall);
                        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        rlp.addRule(RelativeLayout.BELOW, 1001);
                        rlp.addRule(RelativeLayout.RIGHT_OF, 1000);
                        rlp.setMargins(margin, 0, 0, 0);
                        ratingBar.setLayoutParams(rlp);
                        ratingBar.setNumStars(5);
                        ratingBar.setIsIndicator(true);
                        ratingBar.setStepSize(0.1f);
                        // Starts at a full five-star rating, with half-visible steps of 0.1,
                        // before any binding.
                        ratingBar.setRating(5.0f);
                        ratingBar.setId(1004);
                        // The RatingBar progress drawable is a LayerDrawable whose layers 0, 1 and
                        // 2 are the background, secondary progress and progress. Each is tinted
                        // with a fixed ARGB value.
                        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
                        stars.getDrawable(2).setColorFilter(0xFFFF9900, PorterDuff.Mode.SRC_ATOP);
                        stars.getDrawable(1).setColorFilter(0xFFE0E0E0, PorterDuff.Mode.SRC_ATOP);
                        stars.getDrawable(0).setColorFilter(0xFFE0E0E0, PorterDuff.Mode.SRC_ATOP);                        

                        adView.addView(ratingBar);

                        // add subtitle
                        TextView subtitleView = new TextView(context);
                        RelativeLayout.LayoutParams stlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        stlp.addRule(RelativeLayout.BELOW, 1004);
                        stlp.addRule(RelativeLayout.RIGHT_OF, 1000);
                        stlp.setMargins(margin, 0, 0, 0);
                        subtitleView.setLayoutParams(stlp);
                        subtitleView.setTextColor(Color.BLACK);
                        subtitleView.setSingleLine();
                        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
                        subtitleView.setId(1006);
                        adView.addView(subtitleView);

                        // add body
                        TextView bodyView = new TextView(context);
                        RelativeLayout.LayoutParams blp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        blp.addRule(RelativeLayout.BELOW, 1006);
                        blp.addRule(RelativeLayout.ALIGN_LEFT, 1003);
                        blp.addRule(RelativeLayout.ALIGN_RIGHT, 1003);
                        blp.setMargins(margin, 0, margin, margin);
                        bodyView.setLayoutParams(blp);
                        bodyView.setTextColor(Color.BLACK);
                        bodyView.setId(1005);
                        adView.addView(bodyView);

                        // add cta button
                        Button ctaView = new Button(context);
                        // Declared MATCH_PARENT, but the left and right alignment rules to 1003
                        // limit the button to the media width.
                        RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        clp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                        clp.addRule(RelativeLayout.BELOW, 1005);
                        clp.addRule(RelativeLayout.ALIGN_LEFT, 1003);
                        clp.addRule(RelativeLayout.ALIGN_RIGHT, 1003);
                        clp.setMargins(margin, margin, margin, margin);
                        GradientDrawable shape = new GradientDrawable();
                        // The corner radius is in raw pixels and is not multiplied by density.
                        shape.setCornerRadius(10);
                        shape.setColor(0xFF57A92F);
                        ctaView.setBackground(shape);
                        ctaView.setTextColor(Color.WHITE);
                        ctaView.setLayoutParams(clp);
                        ctaView.setId(1002);

                        adView.addView(ctaView);
                    }
                }
                else
                {
                    // Image width at full ad height. Example: h 1080 and a 628 x 1200 image give
                    // 1080 * 628 / 1200 = 565, which is under half of a 1920 px w and half of a
                    // 2160 px screen, so text is shown.
                    int mediaWidth = imageSize != null && imageSize.getHeight() > 0 ? h * imageSize.getWidth() / imageSize.getHeight() : 0;

                    // text views are only added when the image leaves enough room beside it
                    boolean hasText = mediaWidth < screenWidth / 2 && mediaWidth < w / 2;
                    if (item.has("video"))
                    {
                        NativeAdItem.VideoInfo videoInfo = (NativeAdItem.VideoInfo) item.getValue("video");
                        mediaWidth = h * videoInfo.width / (videoInfo.height + 1);
                        RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(mediaWidth, h);
                        VideoPlayer videoPlayer = new VideoPlayer(context);
                        videoPlayer.setLayoutParams(vlp);
                        videoPlayer.setId(1003);
                        adView.addView(videoPlayer);
                        hasText = true;
                    }
                    else
                    {
                        // The image view is capped at the screen width, while the ad view below
                        // uses the uncapped mediaWidth when there is no text.
                        RelativeLayout.LayoutParams alp = new RelativeLayout.LayoutParams(Math.min(screenWidth, mediaWidth), h);
                        ImageView imageView = new ImageView(context);
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageView.setLayoutParams(alp);
                        imageView.setId(1003);
                        adView.addView(imageView);
                    }

                    // With text, the ad view spans the full ad width so the text column fits
                    // beside the media; without text, it hugs the media width.
                    adView.setLayoutParams(new FrameLayout.LayoutParams(hasText ? w : mediaWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

                    if (hasText)
                    {
                        // add icon
                        ImageView iconView = new ImageView(context);
                        iconView.setScaleType(ImageView.ScaleType.FIT_XY);
                        RelativeLayout.LayoutParams ilp = new RelativeLayout.LayoutParams(iconWH, iconWH);
                        ilp.addRule(RelativeLayout.RIGHT_OF, 1003);
                        ilp.addRule(RelativeLayout.ALIGN_TOP, 1003);
                        ilp.setMargins(margin, margin, 0, 0);
                        iconView.setLayoutParams(ilp);
                        iconView.setId(1000);

                        adView.addView(iconView);

                        // add title
                        TextView titleView = new TextView(context);
                        RelativeLayout.LayoutParams tlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Items without an icon start the title directly beside the media rather
                        // than beside the empty icon slot.
                        if (hasIcon)
                        {
                            tlp.addRule(RelativeLayout.ALIGN_TOP, 1000);
                            tlp.addRule(RelativeLayout.RIGHT_OF, 1000);
                        }
                        else
                        {
                            tlp.addRule(RelativeLayout.ALIGN_TOP, 1003);
                            tlp.addRule(RelativeLayout.RIGHT_OF, 1003);
                        }
                        tlp.setMargins(margin, 0, margin, 0);
                        titleView.setLayoutParams(tlp);
                        titleView.setMaxLines(2);
                        titleView.setEllipsize(TextUtils.TruncateAt.END);
                        titleView.setTypeface(null, Typeface.BOLD);
                        titleView.setTextColor(Color.BLACK);
                        titleView.setId(1001);

                        adView.addView(titleView);

                        // add rate
                        RatingBar ratingBar = new RatingBar(context, null, android.R.attr.ratingBarStyleSmall);
                        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        rlp.addRule(RelativeLayout.BELOW, 1001);
                        // The rating, subtitle and title stack share the title's left edge, so
                        // they follow whichever anchor the title chose.
                        rlp.addRule(RelativeLayout.ALIGN_LEFT, 1001);
                        rlp.setMargins(margin, 0, 0, 0);
                        ratingBar.setLayoutParams(rlp);
                        ratingBar.setNumStars(5);
                        ratingBar.setIsIndicator(true);
                        ratingBar.setStepSize(0.1f);
                        ratingBar.setRating(5.0f);
                        ratingBar.setId(1004);
                        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
                        stars.getDrawable(2).setColorFilter(0xFFFF9900, PorterDuff.Mode.SRC_ATOP);
                        stars.getDrawable(1).setColorFilter(0xFFE0E0E0, PorterDuff.Mode.SRC_ATOP);
                        stars.getDrawable(0).setColorFilter(0xFFE0E0E0, PorterDuff.Mode.SRC_ATOP);                        

                        adView.addView(ratingBar);

                        // add subtitle
                        TextView subtitleView = new TextView(context);
                        RelativeLayout.LayoutParams stlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        stlp.addRule(RelativeLayout.BELOW, 1004);
                        stlp.addRule(RelativeLayout.ALIGN_LEFT, 1001);
                        stlp.setMargins(margin, 0, 0, 0);
                        subtitleView.setLayoutParams(stlp);
                        subtitleView.setTextColor(Color.BLACK);
                        subtitleView.setSingleLine();
                        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
                        subtitleView.setId(1006);
                        adView.addView(subtitleView);

                        // add body
                        TextView bodyView = new TextView(context);
                        RelativeLayout.LayoutParams blp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        blp.addRule(RelativeLayout.BELOW, 1006);
                        blp.addRule(RelativeLayout.RIGHT_OF, 1003);
                        blp.setMargins(margin, 0, margin, margin);
                        bodyView.setLayoutParams(blp);
                        bodyView.setTextColor(Color.BLACK);
                        bodyView.setId(1005);
                        adView.addView(bodyView);

                        // add cta button
                        Button ctaView = new Button(context);
                        // The button fills the space to the right of the media below the body
                        // text, and in landscape it has no right-edge constraint.
                        RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        clp.addRule(RelativeLayout.RIGHT_OF, 1003);
                        clp.addRule(RelativeLayout.BELOW, 1005);
                        clp.setMargins(margin, margin, margin, margin);
                        GradientDrawable shape = new GradientDrawable();
                        shape.setCornerRadius(10);
                        shape.setColor(0xFF57A92F);
                        ctaView.setBackground(shape);
                        ctaView.setTextColor(Color.WHITE);
                        ctaView.setLayoutParams(clp);
                        ctaView.setId(1002);

                        adView.addView(ctaView);
                    }
                }
            }
        }

        // Binding runs on every call after the layout exists. The keys and ids are paired by
        // index, so both arrays must keep the same length and order. Only id 1003 changes its key,
        // between "video" and "image".
        if (nativeContainer.getView() != null)
        {
            if (item.has("video"))
            {
                this.bindViewIds(0, nativeContainer.getView(), new String[]{"title", "rate", "icon", "cta", "video", "body", "subtitle"}, new int[]{1001, 1004, 1000, 1002, 1003, 1005, 1006});
            }
            else
            {
                this.bindViewIds(0, nativeContainer.getView(), new String[]{"title", "rate", "icon", "cta", "image", "body", "subtitle"}, new int[]{1001, 1004, 1000, 1002, 1003, 1005, 1006});
            }
        }
    }

    @Override
    public void popup()
    {
        // Negative timeout value passed along to showAd or the overlay; nothing in this method
        // interprets it.
        popup(-1);
    }
    
    @Override
    public void onMraidViewLoaded()
    {
        Logger.debug("Interstitial : mraidViewLoaded");
    }

    @Override
    public void onMraidViewExpand()
    {
        Logger.debug("Interstitial : mraidViewExpand");
    }

    @Override
    public void onMraidViewClose()
    {
        Logger.debug("Interstitial : mraidViewClose");
    }
    
    @Override
    public boolean onMraidViewResize()
    {
        Logger.debug("Interstitial : mraidViewResize");
        // Returning true for every resize request, with no checks, accepts it.
        return true;
    }
    
    @Override
    public boolean openUrl(String url)
    {
        // Every URL the creative opens goes to BrowserActivity, and the interstitial is then
        // closed through the message bus. The true return marks the URL as handled here.
        IActivityManager activityManager = ServicesManager.get(IActivityManager.class, controller.context);
        Bundle param = new Bundle();
        param.putString("url", url);
        activityManager.open(BrowserActivity.class, param);
        close();
        return true;
    }

    @Override
    public void onMraidViewProgress(int progress)
    {
        Logger.debug("Interstitial : mraidViewProgress " + progress);
    }
}
