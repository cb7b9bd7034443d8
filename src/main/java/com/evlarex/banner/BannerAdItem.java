/*
 * Wraps one entry of a NativeAdList as an ad item and holds no copy of the ad data: every accessor
 * reads the entry's JSON again through getData. getValue maps field names to JSON paths and builds
 * ImageInfo or VideoInfo records whose URLs the controller resolves. openCmp chooses a launcher
 * call from the campaign type and flags. buildView assembles a video player plus an optional
 * call-to-action strip, and the shared player listener reports playback milestones through the
 * controller while stopping other playing players in the same list.
 */
package com.evlarex.banner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.base.json.JsonUtils;
import com.base.util.AdUtils;
import com.evlarex.IAdItem;
import com.evlarex.ads.AdController;
import com.evlarex.ads.NativeAdItem;
import com.evlarex.nativead.NativeAdList;
import com.evlarex.widget.logging.Logger;
import com.evlarex.widget.IVideoPlayerListener;
import com.evlarex.widget.VideoPlayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

final public class BannerAdItem implements IAdItem {
    /**
     * Image reference parsed from JSON; url is already resolved by the controller, and width and
     * height are 0 when the w or h keys are missing.
     */
    final public static class ImageInfo {
        public String url;
        public int width;
        public int height;
    }

    /**
     * cover comes from a cover object nested inside the video field and is null when that object
     * is missing or its URL resolves to null.
     */
    final public static class VideoInfo {
        public String url;
        public int width;
        public int height;
        public ImageInfo cover;
    }

    final public static class WebViewInfo {

    }

    // size view over an ImageInfo
    private static final class ImageInfoSize implements IAdItem.ISize {
        private final ImageInfo info;

        ImageInfoSize(ImageInfo info) {
            this.info = info;
        }

        @Override
        public int getWidth() {
            return info.width;
        }

        @Override
        public int getHeight() {
            return info.height;
        }
    }

    AdController controller;
    NativeAdList adList;
    /**
     * Position of this item's entry in adList; every data lookup, bind call and event report
     * passes it to the list.
     */
    private int index;

    boolean ready = false;

    public BannerAdItem(AdController controller, NativeAdList adList, int index) {
        this.controller = controller;
        this.adList = adList;
        this.index = index;
    }

    /**
     * Returns null when bc is missing or Color.parseColor rejects it, e.g. "#FF0000" gives opaque
     * red while an unknown name gives null.
     */
    public Integer getBgColor() {
        JSONObject data = this.getData();
        return parseColor(JsonUtils.getString(data, "bc", null));
    }

    private ImageInfo getImage(String field) {
        JSONObject data = this.getData();
        return parseImage(data, field);
    }

    /**
     * Reads field/url, field/w and field/h as slash paths into root, so for field "icon" it looks
     * up icon/url, icon/w and icon/h.
     */
    private ImageInfo parseImage(JSONObject root, String field) {
        if (root == null || !root.has(field)) return null;

        ImageInfo obj = new ImageInfo();
        obj.url = this.controller.resolveUrl(JsonUtils.getString(root, field + "/url", null), false);
        obj.width = JsonUtils.getInt(root, field + "/w", 0);
        obj.height = JsonUtils.getInt(root, field + "/h", 0);

        // Sizes alone do not count: an entry whose URL resolves to null is reported as no image,
        // which has() and getImageSize rely on.
        if (obj.url == null) return null;

        return obj;
    }

    /**
     * Every parse failure, including an unknown color name, is caught and becomes null instead of
     * an exception.
     */
    private static Integer parseColor(String colorString) {
        if (colorString == null) return null;
        try {
            return Color.parseColor(colorString);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Fetched on each call rather than cached, so values follow whatever the list holds at this
     * index after a reload.
     */
    final JSONObject getData() {
        return this.adList.getAdJson(this.index);
    }

    /**
     * Only a null lookup is replaced by def; an empty string that is present comes back as is.
     */
    private Object getOrDefault(String name, Object def) {
        Object obj = this.getValue(name);
        if (obj == null) return def;
        return obj;
    }

    /**
     * Null or unknown names return null, and callers treat null as absent; all other cases read
     * the current entry's JSON.
     */
    public Object getValue(String name) {
        JSONObject root = this.getData();
        if (name == null) return null;
        switch (name) {
            case "icon":
                return this.getImage("icon");
            case "image":
                return this.getImage("image");
            case "rate":
                // convertValue runs only on a present rate, so a missing rate stays null.
                Object v = JsonUtils.getObject(root, "rate", null);
                if (v == null) return null;
                return JsonUtils.convertValue(v);
            case "cta":
                return JsonUtils.getString(root, "cta", null);
            case "body":
                return JsonUtils.getString(root, "body", null);
            case "title":
                return JsonUtils.getString(root, "title", null);
            case "subtitle":
                return JsonUtils.getString(root, "subtitle", null);
            case "video":
                return this.parseVideo(this.getData(), "video");
            case "rwv":
                return this.parseWebView(this.getData(), "rwv");
            case "ctv_id":
                return JsonUtils.getString(root, "id", null);
            case "cmp_id":
                return JsonUtils.getString(root, "cmp/id", null);
            case "grp_id":
                return JsonUtils.getString(root, "grp/id", null);
            case "cmp_tp":
                return JsonUtils.getString(root, "cmp/t", null);
            case "cmp_uri":
                return JsonUtils.getString(root, "cmp/url", null);
            // Unlike the other keys this yields true rather than null when cmp/wo is missing, so
            // has("cmp_wo") is true whenever the entry exists.
            case "cmp_wo":
                return JsonUtils.getBoolean(root, "cmp/wo", true);
            // Reads the same title key as the title case.
            case "cmp_title":
                return JsonUtils.getString(root, "title", null);
            default:
        }
        return null;
    }

    /**
     * Unlike parseImage this returns a record even when the URL resolves to null, so has("video")
     * depends only on the video key being present.
     */
    private Object parseVideo(JSONObject root, String field) {
        if (root == null || !root.has(field)) return null;
        VideoInfo obj = new VideoInfo();
        obj.url = this.controller.resolveUrl(JsonUtils.getString(root, field + "/url", null), false);
        obj.width = JsonUtils.getInt(root, field + "/w", 0);
        obj.height = JsonUtils.getInt(root, field + "/h", 0);
        // The cover is read from the video object itself, e.g.
        // {"video":{"url":...,"cover":{"url":...}}}, not from the entry root.
        obj.cover = this.parseImage((JSONObject) JsonUtils.getObject(root, field, null), "cover");
        return obj;
    }

    /**
     * Resolves the url and file entries through the controller and returns an empty marker, so
     * callers learn only whether rwv is present.
     */
    private Object parseWebView(JSONObject root, String field) {
        if (root == null || !root.has(field)) return null;
        WebViewInfo obj = new WebViewInfo();
        this.controller.resolveUrl(JsonUtils.getString(root, field + "/url", null), false);
        this.controller.resolveUrl(JsonUtils.getString(root, field + "/file", null), false);
        return obj;
    }

    /**
     * True as long as the list holds JSON at this index.
     */
    @Override
    public boolean isAvailable() {
        return this.getData() != null;
    }

    /**
     * Both conditions are needed: getValue alone can return non-null defaults, such as for cmp_wo.
     */
    @Override
    public boolean has(String name) {
        return this.isAvailable() && this.getValue(name) != null;
    }

    /**
     * Only icon and image produce an ImageInfo, so other names or a missing image give null; the
     * returned size reads the record's fields on each call.
     */
    @Override
    public IAdItem.ISize getImageSize(String name) {
        Object v = this.getValue(name);
        if (v instanceof ImageInfo) {
            ImageInfo imgInfo = (ImageInfo) v;
            return new ImageInfoSize(imgInfo);
        }
        return null;
    }

    /**
     * A missing cmp/url becomes an empty string, so callers can call contains and trim without a
     * null check.
     */
    private String getCmpUrl() {
        return JsonUtils.getString(this.getData(), "cmp/url", "").trim();
    }

    /**
     * Link and video campaigns need a URL with a scheme, and use launchPackage only when an app id
     * exists and gpj is set, else launch; app campaigns use launch when a URL exists and either no
     * file is given or gp is set, else launchWithFile. Any other type does nothing.
     */
    public void openCmp() {
        JSONObject root = this.getData();

        String type = JsonUtils.getString(root, "cmp/t", null);
        String uri = this.getCmpUrl();

        // cmp/appid wins over cmp/package; an appid that is present but empty does not fall back
        // to package, it becomes null on the next line.
        String appId = JsonUtils.getString(root, "cmp/appid",
                JsonUtils.getString(root, "cmp/package", null));
        if (appId != null && appId.isEmpty()) appId = null;

        if (!uri.contains("://")) uri = null;

        if (uri != null && ("link".equals(type) || "video".equals(type))) {
            boolean gpj = JsonUtils.getBoolean(root, "cmp/gpj", false);

            if (appId != null && gpj) {
                this.controller.launcher.launchPackage(appId, (NativeAdItem) adList.getAdItem(index));
                return;
            }

            this.controller.launcher.launch(appId, (NativeAdItem) adList.getAdItem(index));
            return;
        }

        if ("app".equals(type)) {
            boolean gp = JsonUtils.getBoolean(root, "cmp/gp", false);
            String file = JsonUtils.getString(root, "cmp/file", null);

            if (uri != null && (file == null || gp)) {
                this.controller.launcher.launch(appId, (NativeAdItem) adList.getAdItem(index));
                return;
            }

            // Reached when the URL is missing, or a file is given without gp, e.g. type app, a
            // valid URL, file "a.apk" and gp false; the file goes through resolveUrl like the
            // media URLs.
            this.controller.launcher.launchWithFile(appId, (NativeAdItem) adList.getAdItem(index), this.controller.resolveUrl(file, false));
        }
    }

    // IAdItem interfaces

    @Override
    public int getIndex() {
        return this.index;
    }

    @Override
    public void bind(String[] fields, View[] views) {
        // Binding is delegated to the list, which fills the views for the entry at this index.
        this.adList.bindViews(this.index, fields, views);
    }

    @Override
    public void bind(View view, String[] fields, int[] ids) {
        this.adList.bindViewIds(this.index, view, fields, ids);
    }

    /**
     * Shared by the strip and the button: opens the campaign first, then records event 2, then
     * posts a close message for the placement.
     */
    private View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            openCmp();
            controller.recordEvent(adList.placement, (NativeAdItem) adList.getAdItem(index), 2);
            // The sender passed here is the listener object, not the BannerAdItem.
            controller.messenger.send(this, "msg://close.interstitial", adList.placement);
        }
    };

    // reports each playback milestone once: 10 begin, 9 past 5s, 1000 + percent watched
    private IVideoPlayerListener playerListener = new IVideoPlayerListener() {
        // Last whole percent seen in onPlaying; onEnd uses it to decide whether playback counts as
        // complete.
        private int lastPercent = 0;
        // Milestones already sent in the current playback; reportMilestone checks it so each code
        // is recorded once per playback.
        private ArrayList<Integer> reportedMilestones = new ArrayList<>();

        private void reportMilestone(int milestone) {
            if (reportedMilestones.contains(milestone)) return;
            reportedMilestones.add(milestone);
            controller.recordEvent(adList.placement, (NativeAdItem) adList.getAdItem(index), milestone);
        }

        @Override
        public void onBegin(VideoPlayer player) {
            // stop all other players
            NativeAdList adList = BannerAdItem.this.adList;
            // Only one video plays at a time across the list. Other live players that are playing
            // are reset. This cast assumes every item in the list is a NativeAdItem.
            for (int i = 0; i < adList.getCount(); i++) {
                NativeAdItem adItem = (NativeAdItem) adList.getAdItem(i);
                if (adItem.playerRef != null && adItem.playerRef.get() != null
                        && adItem.playerRef.get() != player && adItem.playerRef.get().isPlaying()) {
                    adItem.playerRef.get().reset();
                }
            }

            // Cleared after the other players are stopped, so restarting this player reports every
            // milestone again.
            reportedMilestones.clear();
            lastPercent = 0;
            reportMilestone(10);
        }

        @Override
        public void onEnd(VideoPlayer player) {
            Logger.debug("End @" + lastPercent + "%");
            // Completion needs the last progress update to have reached 99 percent, e.g. a
            // lastPercent of 98 sends nothing.
            if (lastPercent >= 99)
                reportMilestone(1100);
        }

        @Override
        public void onPlaying(VideoPlayer player, int current, int total) {
            // Guards the division below against an unknown or zero duration.
            if (total <= 0) return;

            // Checked before the unchanged-percent early return, so it can fire on any update.
            if (current > 5000) reportMilestone(9);

            // Integer math truncates, e.g. 15000 of 60000 gives 25; current * 100 stays in int
            // range only while current is below about 21,474,836.
            int currentPercent = (int) (current * 100 / total);
            if (currentPercent == lastPercent) return;
            lastPercent = currentPercent;

            // Only the highest band reached is reported per update, so a jump from 10 to 80
            // percent records 1075 and skips 1025 and 1050.
            if (currentPercent >= 75) reportMilestone(1075);
            else if (currentPercent >= 50) reportMilestone(1050);
            else if (currentPercent >= 25) reportMilestone(1025);
            else reportMilestone(1000);
        }
    };

    /**
     * Held weakly so that keeping this item does not keep the player view reachable.
     */
    WeakReference<VideoPlayer> playerRef = null;

    /**
     * Each call replaces the tracked player, while one listener instance, with its milestone
     * state, is shared by every player attached to this item.
     */
    public void attachPlayer(VideoPlayer player) {
        player.setVideoPlayerListener(playerListener);
        player.setAutoplayable(true);
        playerRef = new WeakReference<>(player);
    }

    /**
     * Returns null when the entry has no video; otherwise stacks a 250dp player over a 60dp white
     * strip, which appears only for non-empty cta text, e.g. density 2.0 gives a 500 px player and
     * a 120 px strip with a 120x120 icon.
     */
    public View buildView() {
        float density = AdUtils.getDensity(this.controller.context);
        int pixelWidth = Math.round(300 * density);
        int pixelHeight = Math.round(60 * density);
        int vpHeight = Math.round(250 * density);
        int small_space = Math.round(5 * density);
        Context context = this.controller.context;

        // The cast relies on the video case of getValue producing a VideoInfo.
        VideoInfo videoInfo = (VideoInfo) this.getValue("video");
        if (videoInfo == null) return null;

        LinearLayout lr = new LinearLayout(context);
        lr.setOrientation(LinearLayout.VERTICAL);

        // player
        VideoPlayer player = new VideoPlayer(context);
        this.attachPlayer(player);
        player.setVideoUrl(videoInfo.url);
        // The cover goes through the list's file cache into the player's cover view; without a
        // cover that view is left as is.
        if (videoInfo.cover != null)
            adList.fileCache.display(videoInfo.cover.url, player.getCoverImageView());
        lr.addView(player, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, vpHeight));

        // A missing cta becomes an empty string through getOrDefault, so the check below sees
        // length 0.
        String cta = JsonUtils.asString(getOrDefault("cta", ""));
        this.getCmpUrl();
        boolean bReadyCta = cta != null & cta.length() > 0;

        if (bReadyCta) {
            // parent
            RelativeLayout rl = new RelativeLayout(context);
            rl.setBackgroundColor(Color.WHITE);
            rl.setClickable(true);
            rl.setOnClickListener(closeListener);
            lr.addView(rl, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pixelHeight));

            // add image view
            ImageView icon = new ImageView(context);
            icon.setScaleType(ImageView.ScaleType.FIT_XY);
            RelativeLayout.LayoutParams ilp = new RelativeLayout.LayoutParams(
                    Math.min(pixelWidth, pixelHeight), Math.min(pixelWidth, pixelHeight));
            ilp.addRule(RelativeLayout.CENTER_VERTICAL, 1);
            ilp.setMargins(0, 0, 0, 0);
            icon.setLayoutParams(ilp);
            // Ids 1000, 1001, 1002 and 1005 are what the RelativeLayout rules in this strip refer
            // to.
            icon.setId(1000);
            rl.addView(icon);

            // title
            TextView title = new TextView(context);
            RelativeLayout.LayoutParams tlp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            tlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
            tlp.addRule(RelativeLayout.RIGHT_OF, 1000);
            // Refers to the button added later; RelativeLayout resolves rules at layout time, so
            // the title still sits between icon and button.
            tlp.addRule(RelativeLayout.LEFT_OF, 1002);
            tlp.setMargins(small_space, small_space / 2, small_space, 0);
            title.setLayoutParams(tlp);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setTextSize(12);
            title.setTextColor(Color.BLACK);
            title.setId(1001);
            rl.addView(title);

            // subtitle
            TextView subtitle = new TextView(context);
            RelativeLayout.LayoutParams slp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            slp.addRule(RelativeLayout.BELOW, 1001);
            slp.addRule(RelativeLayout.RIGHT_OF, 1000);
            slp.addRule(RelativeLayout.LEFT_OF, 1002);
            slp.setMargins(small_space, 0, 0, 0);
            subtitle.setLayoutParams(slp);
            subtitle.setTextColor(Color.BLACK);
            subtitle.setTextSize(10);
            subtitle.setMaxLines(2);
            subtitle.setEllipsize(TextUtils.TruncateAt.END);
            subtitle.setId(1005);
            rl.addView(subtitle);

            // CTA [View with rounded corners]
            Button ctaButton = new Button(context);
            RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            clp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            clp.addRule(RelativeLayout.CENTER_VERTICAL, 1);
            clp.setMargins(0, 0, small_space / 2, 0);

            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(10);
            shape.setColor(0xFF57A92F);
            ctaButton.setBackground(shape);
            ctaButton.setPadding(10, 0, 10, 0);
            ctaButton.setTextColor(Color.WHITE);
            ctaButton.setId(1002);
            ctaButton.setLayoutParams(clp);
            ctaButton.setOnClickListener(closeListener);
            rl.addView(ctaButton);

            title.setText(JsonUtils.asString(getOrDefault("title", "")));
            subtitle.setText(JsonUtils.asString(getOrDefault("subtitle", "")));
            ctaButton.setText(cta);
            ctaButton.setVisibility(cta.length() == 0 ? View.GONE : View.VISIBLE);

            // The icon loads through the file cache; without an icon the image view stays empty
            // but keeps its square space.
            ImageInfo iconInfo = (ImageInfo) this.getValue("icon");
            if (iconInfo != null)
                adList.fileCache.display(iconInfo.url, icon);
        }

        return lr;
    }
}
