/*
 * Binds a list of native ads to caller views and keeps them current. load asks the controller for
 * ads and stores the returned JSON array in adList. refreshAll then posts a pass on the handler
 * that calls bindAd for each index. bindViews and bindViewIds record which view shows which tag
 * for an index, then bind that index at once. bindAd fills text, image, rating, vote, video and
 * HTML views from item values, caching images by URL and rebinding when they finish loading. A
 * one-second autoplayChecker loop, started by the constructor, autoplays a fully visible idle
 * player while autoplay mode is on.
 */
package com.evlarex.nativead;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.adkit.data.FileCache;
import com.adkit.data.TaskHandler;
import com.adkit.event.EventListener;
import com.adkit.event.UpdateEvent;
import com.adkit.util.GifDecoder;
import com.adkit.view.ImageLoadable;
import com.adkit.view.ViewHolder;
import com.evlarex.IAdItem;
import com.evlarex.ICallback;
import com.evlarex.INativeAd;
import com.evlarex.ads.AdController;
import com.evlarex.ads.NativeAdItem;
import com.core.message.MessageBus;
import com.base.util.AdUtils;
import com.evlarex.widget.logging.Logger;
import com.evlarex.widget.mraid.MraidView;
import com.evlarex.widget.VideoPlayer;
import com.evlarex.widget.vote.VoteBar;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is for Native AD lists.
 */
public class NativeAdList extends BaseNativeAd implements INativeAd {

	/**
	 * Pairs views and tags by position: views[i] shows the value for tags[i]. Both arrays have the
	 * same length because views is sized from input whose length was checked against tags.
	 */
	final class BindingSet {
		// View mapping
		ViewHolder[] views;
		// tag name mapping
		String[] tags;
	}

	/**
	 * Read by autoplayChecker on each tick; while false, the visibility scan still runs but no
	 * player is started.
	 */
	boolean autoplayMode = false;
	/**
	 * Holds one image per URL, shared across indexes. Once a GifFrameImage is made for a URL it
	 * replaces the plain image here. clearCache empties it.
	 */
	private Map<String, ImageLoadable> adCache = new HashMap<String, ImageLoadable>();
	/**
	 * Null before the first result and while a load is pending, so getCount returns zero then.
	 */
	JSONArray adList = null;
	/**
	 * Fixed at count entries by the constructor, independent of how many ads a load returns;
	 * getAdItem bounds its index by this array.
	 */
	NativeAdItem[] adItems;
	/**
	 * One entry per index, null until bindViews or bindViewIds is called for it; bindAd skips null
	 * entries.
	 */
	BindingSet[] bindings;
	protected MessageBus messenger;
	TaskHandler handler;
	public FileCache fileCache;
	private String[] tags = null;
	protected int width;
	private int height;
	/**
	 * Receives the final status of each load, 2 or -1, on the handler, before onAdReady or
	 * onAdFailed runs.
	 */
	ICallback loadCallback = null;

	/**
	 * Plays the frames of a GIF file, falling back to the source image.
	 */
	final class GifFrameImage extends ImageLoadable implements Runnable {
		/**
		 * Shown whenever no frame is held: before the first frame, for a file that is not
		 * animated, and after the thread stops.
		 */
		private ImageLoadable source;
		private GifDecoder gifDecoder = null;
		private Bitmap frame = null;
		// set once the current frame has been fetched
		private boolean frameShown = true;
		/**
		 * Set by clearCache; it ends both the frame loop and the wait for a frame fetch.
		 */
		boolean cancelled = false;

		/**
		 * Reads three bytes to check the type, then decodes the whole file. The decoder is
		 * dropped, leaving getBitmap to return source, when the header does not match, the file
		 * has one frame or fewer, or reading fails. Only multi-frame files start the frame thread.
		 */
		public GifFrameImage(File file, ImageLoadable source) {
			this.source = source;
			try {
				FileInputStream stream = new FileInputStream(file);
				byte[] header = new byte[3];
				stream.read(header);
				stream.close();
				// only files starting with "GIF" are animated
				if (header[0] != 71 || header[1] != 73 || header[2] != 70) {
					return;
				}
				FileInputStream gifStream = new FileInputStream(file);
				// each image plays its own decoder
				gifDecoder = new GifDecoder();
				gifDecoder.read(gifStream, gifStream.available());
				if (gifDecoder.getFrameCount() <= 1) {
					gifDecoder = null;
					return;
				}
				new Thread(this).start();
			}
			catch (Exception e) {
				gifDecoder = null;
				Logger.error(e);
			}
		}

		/**
		 * Marks the current frame as fetched, which lets run move on to the next frame. With no
		 * frame held, it returns the source image's bitmap.
		 */
		@Override
		public final Bitmap getBitmap() {
			frameShown = true;
			if (frame != null) {
				return frame;
			}
			return source.getBitmap();
		}

		/**
		 * Each pass takes the current frame, advances and fires an UpdateEvent so listeners
		 * rebind. It then sleeps the frame delay and polls every 10 ms until getBitmap has fetched
		 * the frame, so playback pauses while nothing redraws the image. The loop ends on cancel.
		 */
		@Override
		public final void run() {
			while (!cancelled && gifDecoder != null) {
				frame = gifDecoder.getCurrentFrame();
				gifDecoder.advance();
				frameShown = false;
				getNotifier().fire(this, new UpdateEvent());
				try {
					Thread.sleep(gifDecoder.getDelay());
					// wait until the current frame has been fetched
					while (!frameShown && !cancelled) {
						Thread.sleep(10L);
					}
				}
				catch (InterruptedException e) {
				}
			}
			// Clearing the frame makes getBitmap fall back to the source bitmap once playback
			// stops.
			frame = null;
			gifDecoder = null;
		}
	}

	/**
	 * Creates one NativeAdItem and one empty binding slot per index up to count, then schedules
	 * the first autoplay check one second later on the handler.
	 */
	public NativeAdList(AdController controller, MessageBus messenger, FileCache fileCache, TaskHandler handler,
			String placement, int width, int height, int count, String[] tags) {
		super(controller, placement, count);
		this.messenger = messenger;
		this.fileCache = fileCache;
		this.handler = handler;
		this.width = width;
		this.height = height;
		this.tags = tags;
		adItems = new NativeAdItem[count];
		for (int i = 0; i < count; i++) {
			adItems[i] = new NativeAdItem(this.controller, this, i);
		}
		bindings = new BindingSet[count];
		handler.postDelayed(autoplayChecker, 1000);
		// an ad built by its caller is found by the activities too; a registered one stays
		this.controller.ads.putIfAbsent(placement, this);
	}

	// Every second, autoplays the video player that is fully visible, unless one is already playing.
	Runnable autoplayChecker = new Runnable() {

		// Picks, among shown players, the one with the largest visible percent. A player that is
		// already playing clears the pick and stops the scan, so nothing new starts. Only a
		// strictly larger percent replaces the pick, so on a tie the earlier index wins. Autoplay
		// then needs mode on, exactly 100 percent, and an idle, autoplayable player.
		@Override
		public final void run() {
			if (getCount() > 0) {
				VideoPlayer player = null;
				int maxVisible = 0;
				for (int i = 0; i < getCount(); i++) {
					NativeAdItem vi = (NativeAdItem) getAdItem(i);
					if (vi != null && vi.playerRef != null && vi.playerRef.get() != null
							&& vi.playerRef.get().isShown()) {
						VideoPlayer candidate = vi.playerRef.get();
						if (candidate.isPlaying()) {
							player = null;
							break;
						}
						Rect rect = new Rect();
						boolean visible = candidate.getGlobalVisibleRect(rect);
						double visibleArea = rect.width() * rect.height();
						double totalArea = candidate.getWidth() * candidate.getHeight();
						// Percent of the player that is on screen. For example, a 300x200 visible
						// rect on a 300x400 player gives 50. A player with no visible part counts
						// as 0.
						int visiblePercent = visible
								? (int) (visibleArea * 100.0 / totalArea) : 0;
						if (visiblePercent > maxVisible) {
							maxVisible = visiblePercent;
							player = candidate;
						}
					}
				}
				if (autoplayMode && player != null && maxVisible == 100 && player.isIdle()
						&& player.isAutoplayable()) {
					player.autoplay();
				}
			}
			// Reposts itself after each pass, which keeps the one-second loop going.
			handler.postDelayed(autoplayChecker, 1000);
		}
	};

	/**
	 * Attached to images still loading and to GIF frame images. Each update rebinds every index
	 * through refreshAll, which is how a downloaded image or a new GIF frame reaches its
	 * ImageView.
	 */
	private EventListener<UpdateEvent> imageLoadListener = new EventListener<UpdateEvent>() {

		@Override
		public final void onEvent(Object source, UpdateEvent event) {
			refreshAll();
		}
	};

	/**
	 * Hook run on the handler before each rebind pass in refreshAll; empty here.
	 */
	protected void onPrepared() {
	}

	/**
	 * Records event code 2 for this index's item with the controller, then runs the item's action.
	 */
	protected void onAdClick(int index) {
		NativeAdItem item = adItems[index];
		controller.recordEvent(placement, item, 2);
		item.performAction();
	}

	/**
	 * A video player gets a listener that does nothing, replacing any earlier one, so a tap on a
	 * player is not counted as an ad click. Every other bound view opens the ad.
	 */
	private void bindClickListener(final int index, View view) {
		if (view instanceof VideoPlayer) {
			view.setOnClickListener(new View.OnClickListener() {

				public final void onClick(View v) {
				}
			});
			return;
		}
		view.setOnClickListener(new View.OnClickListener() {

			public final void onClick(View v) {
				onAdClick(index);
			}
		});
	}

	/**
	 * Needs a binding and an available item at the index. The view's type is tested in the order
	 * VoteBar, TextView, ImageView, RatingBar, VideoPlayer, MraidView, so a view that extends
	 * several of these matches the first. An exception is logged and ends binding for the rest of
	 * this index's views.
	 */
	protected final void bindAd(int index) {
		try {
			if (bindings[index] != null && adItems[index] != null && adItems[index].isAvailable()) {
				NativeAdItem item = adItems[index];
				// report the view once
				if (!item.viewed) {
					item.viewed = true;
					controller.recordEvent(placement, item, 1);
				}

				// go through the binding view, bind data one by one.
				String[] keys = bindings[index].tags;
				for (int i = 0; i < keys.length; i++) {

					ViewHolder holder = bindings[index].views[i];
					Object o = adItems[index].getValue(keys[i]);
					// bypass the missing view.
					if (holder == null || holder.getView() == null) {
						continue;
					}
					bindClickListener(index, holder.getView());
					if (holder.getView() instanceof VoteBar) {
						VoteBar pb = ((VoteBar) holder.getView());
						NativeAdItem.Votes rating = ((NativeAdItem.Votes) o);
						Logger.debug(rating.likes + ":" + rating.dislikes);
						pb.setVotes(rating.likes, rating.dislikes);
					}
					else if (holder.getView() instanceof TextView) {
						TextView tv = (TextView) holder.getView();
						tv.setText((String) o);
						// Empty or blank text uses GONE, so the view also takes no layout space.
						tv.setVisibility(o == null || ((String) o).trim().length() == 0 ? View.GONE
								: View.VISIBLE);
					}
					else if (holder.getView() instanceof ImageView) {
						ImageView iv = (ImageView) holder.getView();
						if (o == null) {
							iv.setImageBitmap(null);
						}
						else if (o instanceof NativeAdItem.ImageInfo) {
							NativeAdItem.ImageInfo imageObj = (NativeAdItem.ImageInfo) o;
							// reuse the cached image
							ImageLoadable image = adCache.get(imageObj.url);
							if (image == null) {
								image = ImageLoadable.fromUrl(imageObj.url);
								adCache.put(imageObj.url, image);
							}
							// The listener's later rebind finds the bitmap loaded and takes the
							// else branch.
							if (image.getBitmap() == null) {
								image.addListener(imageLoadListener);
							}
							else {
								iv.setImageBitmap(image.getBitmap());

								// animate GIF frames, if possible.
								if (adItems.length == 1 && !(image instanceof GifFrameImage)) {
									File imgFile = fileCache.getFile(imageObj.url);
									if (imgFile.exists()) {
										GifFrameImage gif = new GifFrameImage(imgFile, image);
										adCache.put(imageObj.url, gif);
										gif.addListener(imageLoadListener);
									}
								}
							}
						}
						iv.setVisibility(o == null ? View.GONE : View.VISIBLE);
					}
					else if (holder.getView() instanceof RatingBar) {
						RatingBar rb = (RatingBar) holder.getView();
						if (o != null) {
							double rating = (Double) o;
							rb.setRating((float) rating);
							rb.setVisibility(View.VISIBLE);
						}
						else {
							rb.setVisibility(View.GONE);
						}
					}
					else if (holder.getView() instanceof VideoPlayer) {
						VideoPlayer player = (VideoPlayer) holder.getView();
						if (o == null) {
							player.setVideoUrl(null);
							player.setVisibility(View.GONE);
						}
						else {
							NativeAdItem.VideoInfo vd = (NativeAdItem.VideoInfo) o;
							NativeAdItem.ImageInfo imageObj = vd.cover;
							// The cover is made from its URL on each pass rather than through
							// adCache. Until it loads, the cover view gets a null bitmap and the
							// listener rebinds later.
							ImageLoadable image = ImageLoadable.fromUrl(imageObj.url);
							if (image.getBitmap() == null) {
								image.addListener(imageLoadListener);
							}
							player.getCoverImageView().setImageBitmap(image.getBitmap());

							// a player may only be bound to one item
							for (int j = 0; j < getCount(); j++) {
								NativeAdItem vi = (NativeAdItem) getAdItem(j);
								if (vi.playerRef != null && vi.playerRef.get() == player) {
									Logger.info("Unbind video player " + j);
									vi.playerRef = null;
								}
							}
							item.bindPlayer(player);
							player.setVideoUrl(vd.url);
							player.setVisibility(View.VISIBLE);
						}
					}
					else if (holder.getView() instanceof MraidView && o != null) {
						NativeAdItem.HtmlInfo html = (NativeAdItem.HtmlInfo) o;
						((MraidView) holder.getView()).loadHtml(html.html, html.url);
					}

				}
			}
		}
		catch (Exception logBug) {
			Logger.error(logBug);
		}
	}

	/**
	 * Posting keeps binding on the handler's thread; the GIF frame thread reaches this method
	 * through imageLoadListener.
	 */
	protected final void refreshAll() {
		handler.post(new Runnable() {

			@Override
			public final void run() {
				onPrepared();
				for (int i = 0; i < bindings.length; i++) {
					bindAd(i);
				}
			}
		});
	}

	/**
	 * A width of -1 means the screen width in density-independent units; for example, a 1080-pixel
	 * screen at density 3.0 gives 360. Other values pass through unchanged.
	 */
	protected int getAdWidth() {
		float density = AdUtils.getDensity(controller.context);

		if (width == -1) {
			return Math.round(AdUtils.getScreenWidth(controller.context) / density);
		}
		else {
			return width;
		}
	}

	protected int getAdHeight() {
		float density = AdUtils.getDensity(controller.context);

		// -1 means the screen height divided by density, as in getAdWidth.
		if (height == -1) {
			return Math.round(AdUtils.getScreenHeight(controller.context) / density);
		}
		else {
			return height;
		}
	}

	/**
	 * Type code sent with each ad request in load.
	 */
	@Override
	protected String getAdType() {
		return "n";
	}

	/**
	 * Each GIF frame thread is cancelled before the map is dropped; otherwise it would keep
	 * looping and firing updates.
	 */
	@Override
	protected void clearCache() {
		for (String key : adCache.keySet()) {
			ImageLoadable image = adCache.get(key);
			if (image instanceof GifFrameImage) {
				((GifFrameImage) image).cancelled = true;
			}
		}
		adCache.clear();
	}

	/**
	 * Number of ads in the last result, which can differ from count and from adItems.length.
	 */
	@Override
	public int getCount() {
		return adList == null ? 0 : adList.length();
	}

	/**
	 * Returns the original AD JSON at the given index, or null.
	 */
	public final JSONObject getAdJson(int index) {
		if (adList == null) {
			return null;
		}

		try {
			// Indexes at or past the end give null instead of an exception.
			return index < adList.length() ? adList.getJSONObject(index) : null;
		}
		catch (JSONException logBug) {
			Logger.error(logBug);
		}

		return null;
	}

	/**
	 * Replaces any earlier binding at the index and binds at once. If the ad is not available yet,
	 * the views are filled on the next refreshAll.
	 */
	public final void bindViews(int index, String[] tags, View[] views) {
		if (tags == null || views == null || tags.length != views.length) {
			Logger.warning("Parameter error!");
			return;
		}
		if (index < count) {
			bindings[index] = new BindingSet();
			bindings[index].tags = tags;
			bindings[index].views = new ViewHolder[views.length];

			for (int i = 0; i < views.length; i++) {
				ViewHolder holder = ViewHolder.wrap(views[i]);
				bindings[index].views[i] = holder;
			}

			bindAd(index);
		}
		else {
			Logger.warning("Index (" + index + ") should be less than count(" + count + ")");
		}
	}

	/**
	 * A holder or view that comes back null for an id is skipped by bindAd.
	 */
	public final void bindViewIds(int index, View parent, String[] tags, int[] ids) {

		if (parent == null || tags == null || ids == null || tags.length != ids.length) {
			Logger.warning("Parameter error!");
			return;
		}
		if (index < count) {
			bindings[index] = new BindingSet();
			bindings[index].tags = tags;
			bindings[index].views = new ViewHolder[ids.length];

			for (int i = 0; i < ids.length; i++) {
				ViewHolder holder = ViewHolder.find(parent, ids[i]);
				bindings[index].views[i] = holder;
			}

			bindAd(index);
			// Bound after bindAd, so the whole container opens the ad as well as its children.
			bindClickListener(index, parent);
		}
		else {
			Logger.warning("Index (" + index + ") should be less than count(" + count + ")");
		}
	}

	@Override
	public IAdItem getAdItem(int index) {
		if (index < 0 || index >= adItems.length) {
			return null;
		}
		return adItems[index];
	}

	/**
	 * Has no effect; request tags come from the constructor.
	 */
	@Override
	public void setTags(String[] tags) {
	}

	@Override
	public boolean isLoaded() {
		// State 2 is set only by a load whose result holds at least one ad.
		return state == 2;
	}

	@Override
	public void load() {
		// A call made while a request is pending, in state 1, is ignored.
		if (state == 1) {
			return;
		}
		setState(1);
		// Clearing adList makes getCount return zero until the result arrives.
		adList = null;
		// the new ads report their impressions once each
		for (NativeAdItem item : adItems) {
			item.viewed = false;
		}
		controller.requestAds(new ICallback() {

			@Override
			public void call(Object result) {
				// A null or empty result counts as failure: state -1, no rebind, and
				// onAdFailed(-1).
				adList = (JSONArray) result;
				final int status;
				if (adList == null || getCount() == 0) {
					status = -1;
					setState(-1);
				}
				else {
					status = 2;
					setState(2);
					refreshAll();
				}
				// The listener and hooks run on the handler after the state is set, so they
				// already see the updated isLoaded.
				handler.post(new Runnable() {

					@Override
					public final void run() {
						if (loadCallback != null) {
							loadCallback.call(status);
						}
						if (status == 2) {
							onAdReady();
						}
						else {
							onAdFailed(-1);
						}
					}
				});
			}
		}, placement, getAdType(), getAdWidth(), getAdHeight(), count, tags);

	}

	@Override
	public void setOnLoadLisenter(ICallback cb) {
		loadCallback = cb;
	}

	/**
	 * Returns whether a video in the list is playing in fullscreen mode.
	 */
	@Override
	public boolean isFullscreen() {
		// Scans the first getCount items and skips any whose player reference is unset or returns
		// null.
		for (int i = 0; i < getCount(); i++) {
			NativeAdItem vi = (NativeAdItem) getAdItem(i);
			if (vi != null) {
				if (vi.playerRef != null) {
					if (vi.playerRef.get() != null) {
						if (vi.playerRef.get().isFullscreenMode()) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	@Override
	public void closeFullscreen() {
		// Toggles only players that are in fullscreen mode, leaving the others unchanged.
		for (int i = 0; i < getCount(); i++) {
			NativeAdItem vi = (NativeAdItem) getAdItem(i);
			if (vi != null) {
				if (vi.playerRef != null) {
					if (vi.playerRef.get() != null) {
						if (vi.playerRef.get().isFullscreenMode()) {
							vi.playerRef.get().toggleFullscreen();
						}
					}
				}
			}
		}

	}

	@Override
	public boolean isAutoplayMode() {
		return autoplayMode;
	}

	/**
	 * Takes effect on the next autoplayChecker tick; turning the mode off does not stop a video
	 * that is already playing.
	 */
	@Override
	public void setAutoplayMode(boolean autoplayMode) {
		this.autoplayMode = autoplayMode;
	}
}
