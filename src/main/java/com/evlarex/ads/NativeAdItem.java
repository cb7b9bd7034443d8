/*
 * Wraps one entry of a NativeAdList, fetched by index on every access and never cached, and turns
 * its JSON into typed values. getValue maps fixed keys to JSON paths, media info objects, votes,
 * or cached image files and bitmaps. performAction picks a launcher call from the campaign type.
 * Clicks on the built view run that action, record an event and send a close message. Video
 * players bound to the item report playback codes once per play, and starting one player resets
 * other playing players of the same list. When the list has no JSON for the index, isAvailable is
 * false.
 */
package com.evlarex.ads;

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
import com.evlarex.widget.logging.Logger;
import com.evlarex.IAdItem;
import com.evlarex.nativead.NativeAdList;
import com.evlarex.widget.IVideoPlayerListener;
import com.evlarex.widget.VideoPlayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativeAdItem implements IAdItem
{	
	/**
	 * Supplies URL resolution, the image cache, the launcher, the messenger and event recording to
	 * every method below.
	 */
	AdController controller;
	NativeAdList adList;
	/**
	 * Position in adList; all reads go back through adList.getAdJson(index) instead of keeping a
	 * copy of the JSON.
	 */
	private int index;
	
	/**
	 * Built by parseImageInfo from an object holding url, w and h; a missing w or h gives 0.
	 */
	public final static class ImageInfo
	{
		public int width;
		public int height;
		public String url;
	}
	
	/**
	 * url may be null, while html defaults to an empty string and the sizes default to 0.
	 */
	public final static class HtmlInfo
	{
		public int width;
		public int height;
		public String url;
		public String html;
	}

	/**
	 * Counts default to 0, so getValue("votes") returns an object even when the JSON has no votes.
	 */
	public final static class Votes
	{
		public int likes;
		public int dislikes;
	}

	/**
	 * cover is parsed from the "cover" child of the video object itself.
	 */
	public final static class VideoInfo
	{
		public ImageInfo cover;
		public int width;
		public int height;
		public String url;
	}

	boolean opened = false;
	
	public NativeAdItem(AdController controller, NativeAdList adList, int index)
	{
		this.controller = controller;
		this.adList = adList;
		this.index = index;
	}
	
	/**
	 * Reads "bc" and returns null when it is missing or not a string Color.parseColor accepts; for
	 * example "#FF0000" gives the opaque red int 0xFFFF0000.
	 */
	public final Integer getBackgroundColor()
	{
		return parseColor(JsonUtils.getString(getAdJson(), "bc", null));
	}

	private ImageInfo getMedia(String path)
	{
		return parseImageInfo(getAdJson(), path);
	}
	
	/**
	 * Reads slash paths under the given key, such as icon/url, icon/w and icon/h. Returns null
	 * when the object or key is absent, and also when the resolved url is null, so sizes alone
	 * never yield an ImageInfo.
	 */
	private ImageInfo parseImageInfo(JSONObject adJson, String path)
	{
		if(adJson != null && adJson.has(path))
		{
			ImageInfo img = new ImageInfo();
			img.url = controller.resolveUrl(JsonUtils.getString(adJson, path + "/url", null), false);
			img.width = JsonUtils.getInt(adJson, path + "/w", 0);
			img.height = JsonUtils.getInt(adJson, path + "/h", 0);
			if (img.url == null)
				return null;
			return img;
		}
		return null;
	}
	
	private static Integer parseColor(String color)
	{
		if (color == null)
			return null;
		try 
		{
			return Color.parseColor(color);
		}
		//invalid color, will not interpret as error
		catch(Exception ex){}
		return null;
	}

	final JSONObject getAdJson()
	{
		return adList.getAdJson(index);
	}
	
	/**
	 * Substitutes defaultValue only for null; an empty string from the JSON is returned as it is.
	 */
	private Object getOrDefault(String key, Object defaultValue)
	{
		Object value = getValue(key);
		if (value == null)
			return defaultValue;
		return value;
	}
	
	/**
	 * Returns null when there is no "trackers" key, the array is empty, or any entry is malformed;
	 * returns an empty array when entries exist but none match the type. The url of a matching
	 * entry may be one string or an array of strings, and both are flattened into the result in
	 * order. An item no longer in the list has no trackers either (null).
	 */
	public final String[] getTrackers(String trackerType)
	{
		JSONObject adJson = getAdJson();
		if(adJson == null || !adJson.has("trackers"))
			return null;
		try
		{
			JSONArray trackers = adJson.getJSONArray("trackers");
			if (trackers.length() <= 0)
				return null;
			
			List<String> result = new ArrayList<String>();
			for (int i = 0; i < trackers.length(); i++)
			{
				JSONObject tr = trackers.getJSONObject(i);
				if (!trackerType.equals(tr.optString("type", null)))
					continue;
				if (!tr.has("url"))
					continue;
				// A url that is neither a string nor an array, such as a number, is skipped
				// without error.
				if (tr.get("url") instanceof String)
				{
					String url = tr.optString("url");
					result.add(url);
				}
				else if(tr.get("url") instanceof JSONArray)
				{
					JSONArray urls = tr.getJSONArray("url");
					for(int j=0; j<urls.length(); ++j)
					{
						String url = urls.getString(j);
						result.add(url);
					}
				}
			}
			return result.toArray(new String[0]);
		}
		catch(Exception ex)
		{
			Logger.error(ex);
			return null;
		}
	}
	
	/**
	 * Dispatches on exact key strings; an unknown key, or a cache key whose media is missing,
	 * falls through to the final null. Some keys share paths: cmp_title and title both read
	 * "title", and ctv_id reads the top-level "id".
	 */
	public final Object getValue(String key)
	{
		JSONObject adJson = getAdJson();
		if ("icon".equals(key))
		{
			return getMedia("icon");
		}
		if ("image".equals(key))
		{
			return getMedia("image");
		}
		if ("rate".equals(key))
		{
			Object value = JsonUtils.getObject(adJson, "rate", null);
			if (value == null)
				return null;
			value = JsonUtils.convertValue(value);
			return value;
		}
		if ("cta".equals(key))
		{
			return JsonUtils.getString(adJson, "cta", null);
		}
		if ("body".equals(key))
		{
			return JsonUtils.getString(adJson, "body", null);
		}
		if ("title".equals(key))
		{
			return JsonUtils.getString(adJson, "title", null);
		}
		if ("subtitle".equals(key))
		{
			return JsonUtils.getString(adJson, "subtitle", null);
		}		
		if ("video".equals(key))
		{
			JSONObject adJson2 = getAdJson();
			String adName = "video";
			if (adJson2 != null && adJson2.has(adName))
			{
				VideoInfo video = new VideoInfo();
				// Video URLs are resolved with true as the second argument, while image and html
				// URLs pass false. Unlike ImageInfo, a VideoInfo is returned even when its url
				// resolves to null.
				video.url = controller.resolveUrl(JsonUtils.getString(adJson2, adName + "/url", null), true);
				video.width = JsonUtils.getInt(adJson2, adName + "/w", 0);
				video.height = JsonUtils.getInt(adJson2, adName + "/h", 0);
				JSONObject cover = (JSONObject) JsonUtils.getObject(adJson2, adName, null);
				video.cover = parseImageInfo(cover, "cover");
				return video;
			}
			return null;
		}
		if ("html".equals(key))
		{
			JSONObject adJson2 = getAdJson();
			String adName = "html";
			if (adJson2 != null && adJson2.has(adName))
			{
				HtmlInfo html = new HtmlInfo();
				html.url = controller.resolveUrl(JsonUtils.getString(adJson2, adName + "/url", null), false);
				html.html = JsonUtils.getString(adJson2, adName + "/html", "");
				html.width = JsonUtils.getInt(adJson2, adName + "/w", 0);
				html.height = JsonUtils.getInt(adJson2, adName + "/h", 0);
				return html;
			}
			return null;
		}
		if ("votes".equals(key))
		{
			Votes votes = new Votes();
			votes.likes = JsonUtils.getInt(adJson, "votes/likes", 0);
			votes.dislikes = JsonUtils.getInt(adJson, "votes/dislikes", 0);
			return votes;
		}
		if ("ctv_id".equals(key))
		{
			return JsonUtils.getString(adJson,"id",null);
		}
		if ("cmp_id".equals(key))
		{
			return JsonUtils.getString(adJson,"cmp/id",null);
		}
		if ("grp_id".equals(key))
		{
			return JsonUtils.getString(adJson,"grp/id",null);
		}
		if ("cmp_tp".equals(key))
		{
			return JsonUtils.getString(adJson,"cmp/t",null);
		}
		if ("cmp_uri".equals(key))
		{
			return JsonUtils.getString(adJson,"cmp/url",null);
		}
		// An absent cmp/wo reads as true.
		if ("cmp_wo".equals(key))
		{
			return JsonUtils.getBoolean(adJson,"cmp/wo",true);
		}
		if ("cmp_title".equals(key))
		{
			return JsonUtils.getString(adJson,"title",null);
		}
		// The four cache keys look up the resolved media URL in controller.imageCache, returning
		// either a file or a bitmap.
		if("image#cache.file".equals(key))
		{
			ImageInfo img = getMedia("image");
			if(img != null && img.url != null)
			{
				//cached image file
				return controller.imageCache.getFile(img.url);
			}
		}
		else if("image#cache.bitmap".equals(key))
		{
			ImageInfo img = getMedia("image");
			if(img != null && img.url != null)
			{
				//cached image bitmap
				return controller.imageCache.getBitmap(img.url);
			}
		}
		else if("icon#cache.file".equals(key))
		{
			ImageInfo img = getMedia("icon");
			if(img != null && img.url != null)
			{
				//cached image file
				return controller.imageCache.getFile(img.url);
			}
		}
		else if("icon#cache.bitmap".equals(key))
		{
			ImageInfo img = getMedia("icon");
			if(img != null && img.url != null)
			{
				//cached image bitmap
				return controller.imageCache.getBitmap(img.url);
			}
		}

		return null;
	}
	
	@Override
	public final boolean isAvailable()
	{
		return getAdJson() != null;
	}
	
	/**
	 * Any key that getValue maps to a non-null object counts, so "votes" is present for every
	 * available item.
	 */
	@Override
	public final boolean has(String key)
	{
		return isAvailable() && getValue(key) != null;
	}
	
	/**
	 * Only keys whose value is an ImageInfo (icon and image) give a size; video, html and the rest
	 * return null. The anonymous ISize reads the ImageInfo captured at call time.
	 */
	@Override
	public final ISize getImageSize(String key)
	{
		Object image = getValue(key);
		if (image instanceof ImageInfo)
		{
			final ImageInfo img = (ImageInfo)image;
			return new ISize() {
				
				@Override
				public int getWidth() {
					return img.width;
				}
				
				@Override
				public int getHeight() {
					return img.height;
				}
			};
		}
		return null;
	}
		
	/**
	 * A missing cmp/url becomes an empty string, so it can be trimmed and tested with contains
	 * without a null check.
	 */
	private String getCmpUrl()
	{
		return JsonUtils.getString(getAdJson(), "cmp/url", "").trim();
	}
	
	/**
	 * The campaign type cmp/t decides the path. For link and video with a usable URL,
	 * launchPackage is called when a package is set and cmp/gpj is true; otherwise launch is
	 * called. For app, launch is called when there is a URL and either cmp/file is absent or
	 * cmp/gp is true; otherwise launchWithFile gets the resolved file URL. Any other type, and
	 * link or video without a usable URL, does nothing.
	 */
	public final void performAction()
	{
		JSONObject json = getAdJson();
		String cmp_tp = JsonUtils.getString(json, "cmp/t", null);
		String cmp_url = getCmpUrl();
		// cmp/appid is tried first and cmp/package is only its default; an empty result counts as
		// no package.
		String cmp_package = JsonUtils.getString(json, "cmp/appid", JsonUtils.getString(json, "cmp/package", null));
		if (cmp_package != null && cmp_package.isEmpty()) cmp_package = null;
		// A URL without "://", such as "example" or the empty default, counts as missing.
		if (!cmp_url.contains("://"))
			cmp_url = null;
		
		if (cmp_url != null && ("link".equals(cmp_tp) || "video".equals(cmp_tp)))
		{
			boolean openInternal = JsonUtils.getBoolean(json, "cmp/gpj", false);
			if (cmp_package != null && openInternal)
			{
				controller.launcher.launchPackage(cmp_package, this);
				return;
			}
			controller.launcher.launch(cmp_package, this);
			return;
		}
		
		if ("app".equals(cmp_tp))
		{
			boolean openStore = JsonUtils.getBoolean(json, "cmp/gp", false);
			String cmp_file = JsonUtils.getString(json, "cmp/file", null);
			
			// Example: for type app with a URL, cmp/file set and cmp/gp false, this branch is
			// skipped and launchWithFile is used. With no URL, launchWithFile runs even when
			// cmp/file is null.
			if (cmp_url != null && (cmp_file == null || openStore))
			{
				controller.launcher.launch(cmp_package, this);
				return;
			}
			controller.launcher.launchWithFile(cmp_package, this, controller.resolveUrl(cmp_file, false));
			return;
		}
	}
	
	/**
	 * Shared by the footer and the CTA button. The action runs first, then the event is recorded
	 * and the close message sent for this placement.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			performAction();
			//fire click event
			controller.recordEvent(adList.placement, NativeAdItem.this, 2);
			//close ad view
			controller.messenger.send(this, "msg://close.interstitial", adList.placement);			
		}
	};
	
	/**
	 * One listener per item, shared by every player bound to it. reportedEvents lets each action
	 * code reach recordEvent at most once per play, and onBegin clears it.
	 */
	private IVideoPlayerListener playerListener = new IVideoPlayerListener() {
		
		private int percent;
		
		private ArrayList<Integer> reportedEvents = new ArrayList<Integer>();
		
		{
			percent = 0;
		}
		
		private void reportEvent(int action)
		{
			if(reportedEvents.contains(action))
				return;
			reportedEvents.add(action);
			controller.recordEvent(adList.placement, NativeAdItem.this, action);
		}
		
		@Override
		public void onPlaying(VideoPlayer player, int position, int duration) 
		{
			// A duration of zero or less would make the percent division fail, so such updates
			// report nothing.
			if(duration <= 0)
				return;
			// Code 9 is sent once position passes 5000, regardless of the percent buckets.
			if(position > 5000)
				reportEvent(9);
			// Example: position 30000 of duration 120000 gives 25 and reports 1025. A later 26
			// updates percent, but 1025 is already recorded, so nothing more is sent. Only the
			// bucket for the current percent is reported, so jumping straight past 25 skips 1025.
			int newPercent = (position * 100) / duration;
			if(newPercent == percent)
				return;
			percent = newPercent;
			if(newPercent >= 75)
				reportEvent(1075);
			else if(newPercent >= 50)
				reportEvent(1050);
			else if(newPercent >= 25)
				reportEvent(1025);
			else
				reportEvent(1000);
		}
		
		@Override
		public void onEnd(VideoPlayer player) 
		{	
			Logger.debug("End @" + percent + "%");
			// 1100 depends on the last percent seen in onPlaying, so an end reached before an
			// update of 99 or more is not reported.
			if(percent >= 99)
				reportEvent(1100);
		}
		
		@Override
		public void onBegin(VideoPlayer player) 
		{
			// Resets every other still-playing player bound to an item of the same list, so
			// starting this video stops the others.
			for(int i=0; i<adList.getCount(); ++i)
			{
				NativeAdItem item = (NativeAdItem) adList.getAdItem(i);
				if(item != null && item.playerRef != null && item.playerRef.get() != null)
					if(item.playerRef.get() != player)
						if(item.playerRef.get().isPlaying())
							item.playerRef.get().reset();
			}
			// Clearing before reporting 10 lets a replay send every code again.
			reportedEvents.clear();
			percent = 0;
			reportEvent(10);
		}
	};
	
	/**
	 * Weak so the item does not keep a discarded player alive; sibling items read it in onBegin to
	 * stop this player.
	 */
	public WeakReference<VideoPlayer> playerRef = null;

	// set once the item's impression has been reported
	public boolean viewed = false;
	
	/**
	 * Rebinding replaces playerRef, so only the latest player can be reached and reset from other
	 * items.
	 */
	public final void bindPlayer(VideoPlayer player) 
	{
		player.setVideoPlayerListener(playerListener);
		player.setAutoplayable(true);
		playerRef = new WeakReference<VideoPlayer>(player);
	}
	
	/**
	 * Returns null when there is no video. Otherwise it builds a vertical layout with a 250dp-high
	 * player and, when cta is non-empty, a 60dp white clickable footer with icon, title, subtitle
	 * and a green CTA button. Sizes are dp values scaled by AdUtils.getDensity; at density 2 the
	 * footer is 120 px.
	 */
	public final View createView()
	{
		Context context = controller.context;
		float scale = AdUtils.getDensity(context);
		
		int MaxWidth = Math.round(300 * scale);
		int foot_height = Math.round( 60 * scale);
		int imgView_height = Math.round(250 * scale);
		int padding_small = Math.round( 5 * scale);
		
		VideoInfo video = (VideoInfo)getValue("video");
		if(video == null) return null;
		LinearLayout LNLayout = new LinearLayout(context);
		LNLayout.setOrientation(LinearLayout.VERTICAL);
		//video player
		VideoPlayer player = new VideoPlayer(context);
		bindPlayer(player);
		player.setVideoUrl(video.url);
		if(video.cover != null)
			adList.fileCache.display(video.cover.url, player.getCoverImageView());
		LinearLayout.LayoutParams videoViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imgView_height);
		LNLayout.addView(player, videoViewParams);

		// Without a call-to-action, the video is returned alone, with no footer and no click
		// handling.
		String cta = JsonUtils.asString(getOrDefault("cta", ""));
		if (cta == null || cta.length() <= 0)
			return LNLayout;
			
		RelativeLayout rlFooter = new RelativeLayout(context);
		rlFooter.setBackgroundColor(Color.WHITE);
		rlFooter.setClickable(true);
		rlFooter.setOnClickListener(clickListener);
		LinearLayout.LayoutParams footerParams  = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, foot_height);
		LNLayout.addView(rlFooter, footerParams);
				
		//for icon
		ImageView iconView = new ImageView(context);
		iconView.setScaleType(ImageView.ScaleType.FIT_XY);
		// The icon is square at the footer height, capped at the 300dp maximum width.
		RelativeLayout.LayoutParams iconViewParams = new RelativeLayout.LayoutParams(Math.min(MaxWidth, foot_height), Math.min(MaxWidth, foot_height));
		iconViewParams.addRule(RelativeLayout.CENTER_VERTICAL, 1);
		iconViewParams.setMargins(0, 0, 0, 0);
		iconView.setLayoutParams(iconViewParams);
		// IDs 1000, 1001, 1002 and 1005 are local to the footer and wire the RelativeLayout rules.
		// Both texts sit right of the icon (1000) and left of the button (1002), and the subtitle
		// sits below the title (1001).
		iconView.setId(1000);
		rlFooter.addView(iconView);
		
		//for title abd description
		TextView titleTextView  = new TextView(context);
		RelativeLayout.LayoutParams titleTextViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		titleTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
		titleTextViewParams.addRule(RelativeLayout.RIGHT_OF, 1000);
		titleTextViewParams.addRule(RelativeLayout.LEFT_OF, 1002);
		titleTextViewParams.setMargins(padding_small, padding_small / 2, padding_small, 0);
		titleTextView.setLayoutParams(titleTextViewParams);
		titleTextView.setMaxLines(2);
		titleTextView.setEllipsize(TextUtils.TruncateAt.END);
		titleTextView.setTextSize(12);
		titleTextView.setTextColor(Color.BLACK);
		titleTextView.setId(1001);
		rlFooter.addView(titleTextView);
		
		TextView descTextView  = new TextView(context);
		RelativeLayout.LayoutParams descTextViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		descTextViewParams.addRule(RelativeLayout.BELOW, 1001);
		descTextViewParams.addRule(RelativeLayout.RIGHT_OF, 1000);
		descTextViewParams.addRule(RelativeLayout.LEFT_OF, 1002);
		descTextViewParams.setMargins(padding_small, 0, 0, 0);
		descTextView.setLayoutParams(descTextViewParams);
		descTextView.setTextColor(Color.BLACK);
		descTextView.setTextSize(10);
		descTextView.setMaxLines(2);
		descTextView.setEllipsize(TextUtils.TruncateAt.END);
		descTextView.setId(1005);
		rlFooter.addView(descTextView);
		
		Button ctaBtn = new Button(context);
		RelativeLayout.LayoutParams ctaBtnParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// RelativeLayout treats any nonzero subject as TRUE, so TRUE (-1) and 1 both enable the rule.
		ctaBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		ctaBtnParams.addRule(RelativeLayout.CENTER_VERTICAL, 1);
		ctaBtnParams.setMargins(0, 0, padding_small / 2, 0);

        GradientDrawable shape = new GradientDrawable();  
        shape.setCornerRadius(10);
        shape.setColor(0xFF57A92F);  
		ctaBtn.setBackground(shape);
		
		ctaBtn.setPadding(10, 0, 10, 0);
		ctaBtn.setTextColor(Color.WHITE);
		ctaBtn.setId(1002);
		ctaBtn.setLayoutParams(ctaBtnParams);
		ctaBtn.setOnClickListener(clickListener);
		rlFooter.addView(ctaBtn);
		
		String title = JsonUtils.asString(getOrDefault("title", ""));
		// The second text line shows "subtitle", not "body".
		String body = JsonUtils.asString(getOrDefault("subtitle", ""));

		titleTextView.setText(title);
		descTextView.setText(body);
		ctaBtn.setText(cta);
		ctaBtn.setVisibility((cta.length() == 0 ? View.GONE : View.VISIBLE));
		
		ImageInfo iconImg = (ImageInfo)getValue("icon");
		if(iconImg != null)
			adList.fileCache.display(iconImg.url, iconView);
		return LNLayout;
	}

	/**
	 * Supports go, report with one Integer, and get with one String; wrong arguments log a
	 * warning. Every path except a successful get returns null. get turns an ImageInfo into a
	 * JSONObject with url, w and h, and passes other values through unchanged.
	 */
	@Override
	public final Object execute(String command, Object[] args) 
	{
		if("go".equals(command))
		{
			performAction();
		}
		else if("report".equals(command))
		{
			if(args != null && args.length == 1 && args[0] instanceof Integer)
			{
				int action = (Integer)args[0];
				controller.recordEvent(adList.placement, NativeAdItem.this, action);
			}
			else
			{
				Logger.warning("AdItem 'report' command argument error!");
			}
		}
		else if("get".equals(command))
		{
			if(args != null && args.length == 1 && args[0] instanceof String)
			{
				String key = (String)args[0];
				Object value = getValue(key);
				if(value instanceof ImageInfo)
				{
					try {
						ImageInfo nativeImage = (ImageInfo)value;
						JSONObject jImage = new JSONObject();
						jImage.put("url", nativeImage.url);
						jImage.put("w", nativeImage.width);
						jImage.put("h", nativeImage.height);
						value = jImage;
					} catch (JSONException e) {
						// A JSONException makes the result null instead of a partial object.
						value = null;
					}
				}
				
				return value; 
			}
			else
			{
				Logger.warning("AdItem 'get' command argument error!");
			}
		}
		return null;
	}
	
	// implements IAdItem interface
	@Override
	public final int getIndex() {
		return index;
	}
	
	/**
	 * Both bind overloads delegate to adList with this item's index, so the list keeps track of
	 * the bound views.
	 */
	@Override
	public final void bind(String[] ids, View[] views) {
		adList.bindViews(this.index, ids, views);
		
	}
	
	@Override
	public final void bind(View view, String[] ids, int[] actions) {
		adList.bindViewIds(this.index, view, ids, actions);
	}
}
