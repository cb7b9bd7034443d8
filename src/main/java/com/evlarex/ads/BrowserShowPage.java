package com.evlarex.ads;

/**
 * Shows the fetched page in the browser's web view, on the UI thread.
 */
final class BrowserShowPage implements Runnable
{
	final BrowserLoadTask task;

	BrowserShowPage(BrowserLoadTask task)
	{
		this.task = task;
	}

	@Override
	public final void run()
	{
		BrowserActivity browser = task.browser;
		browser.setProgress(0);
		// The page is loaded from a string; currentUrl as base URL lets its relative links
		// resolve, and about:blank is the history entry.
		browser.webView.loadDataWithBaseURL(browser.currentUrl, browser.content, "text/html", "UTF-8", "about:blank");
	}
}
