package com.evlarex.nativead;

import com.evlarex.ads.AdController;
import com.evlarex.widget.logging.Logger;

/**
 * Common state of an ad placement: its controller, name, size of the ad list and load state
 * (0 idle, 1 loading, 2 loaded, -1 failed).
 */
public abstract class BaseNativeAd {
	protected AdController controller;
	public String placement;
	/**
	 * Number of ad slots. Subclasses size their per-slot arrays by it and request this many ads.
	 */
	protected int count;
	protected int state = 0;

	public BaseNativeAd(AdController controller, String placement, int count) {
		this.controller = controller;
		this.placement = placement;
		this.count = count;
	}

	/**
	 * Entering state 1 (a new load) drops what the previous ads cached.
	 */
	protected void setState(int state) {
		this.state = state;
		if (state == 1) {
			clearCache();
		}
	}

	/**
	 * Type code sent with every ad request.
	 */
	protected abstract String getAdType();

	/**
	 * Called from setState whenever a new load starts.
	 */
	protected abstract void clearCache();

	/**
	 * Hook run on the handler thread once a load has filled the list.
	 */
	protected void onAdReady() {
		Logger.debug("Ads ready : " + placement);
	}

	/**
	 * Hook run on the handler thread when a load failed or brought no ad.
	 */
	protected void onAdFailed(int errorCode) {
		Logger.warning("Ads failed (" + errorCode + ") : " + placement);
	}
}
