/*
 * Follows an ad link one hop at a time from browser.url, storing each hop in browser.currentUrl
 * and the final body in browser.content. Non-HTTP links and Play Store app-detail links go to
 * AdUtils.openUrl and close the activity. 301, 302, 303 and 307 responses are resolved by
 * BrowserActivity.resolveRedirect and fetched again. Other statuses below 400 are read and shown
 * through BrowserShowPage on the UI thread, and errors close the activity.
 */
package com.evlarex.ads;

import com.base.util.AdUtils;
import com.core.util.IoUtils;
import com.evlarex.network.redirect.RedirectTracker;
import com.evlarex.widget.logging.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class BrowserLoadTask implements Runnable
{
	final BrowserActivity browser;
	
	BrowserLoadTask(BrowserActivity browser)
	{
		this.browser = browser;
	}
		
	@Override
	public final synchronized void run()
	{
		// Each run restarts from browser.url and clears content, so a rerun never shows the
		// previous page's text.
		browser.currentUrl = browser.url;
		browser.content = "";
		Logger.debug("Source URL : " + browser.currentUrl);
		
        RedirectTracker redirectTracker = new RedirectTracker();
        
        // redirect goes false before each fetch and only a redirect status sets it again, so the
        // first non-redirect response ends the loop.
        boolean redirect = true;
        int hops = 0;
        HttpURLConnection connection = null;
        try {
	        while (redirect) 
	        {
				if (browser.currentUrl == null) 
				{
					return;
				}
				if (!browser.currentUrl.startsWith("http://") && !browser.currentUrl.startsWith("https://"))
				{
					AdUtils.openUrl(browser.activity, browser.currentUrl);
					browser.activity.finish();
					return;
				}
				else if (browser.currentUrl.startsWith("https://play.google.com/store/apps/details")) 
				{
					AdUtils.openUrl(browser.activity, browser.currentUrl);
					browser.activity.finish();
					return;
				} 
				else
				{
					redirect = false;
					URL url = new URL(browser.currentUrl);
					connection = (HttpURLConnection) url.openConnection();
					String ua = System.getProperty("http.agent");
					if (ua == null)
						ua = "Android";
					connection.setRequestProperty("User-Agent", ua);
					connection.setConnectTimeout(60000);
					connection.setReadTimeout(300000);
					// The connection does not follow redirects itself, so each hop comes back to
					// this loop and passes the scheme and store checks before it is fetched.
					connection.setInstanceFollowRedirects(false);
					connection.setUseCaches(false);
					
					redirectTracker.beforeConnect(connection);
					connection.connect();
					redirectTracker.afterConnect(connection);
					
					// if HTTP status code is a redirect
					switch (connection.getResponseCode()) 
					{
						case HttpURLConnection.HTTP_MOVED_TEMP:
						case HttpURLConnection.HTTP_MOVED_PERM:
						case HttpURLConnection.HTTP_SEE_OTHER:
						case 307: // temporary redirect
							browser.currentUrl = BrowserActivity.resolveRedirect(browser.currentUrl, connection);
							// After finish() the loop still runs once more and then exits at the
							// null check at the top; past MAX_REDIRECTS hops it ends here at once.
							if (browser.currentUrl == null || ++hops > BrowserActivity.MAX_REDIRECTS)
								browser.activity.finish();
							Logger.debug("Redirect to URL : " + browser.currentUrl);
							redirect = hops <= BrowserActivity.MAX_REDIRECTS;
							break;
						default:
							Logger.debug("Final URL (" + connection.getResponseCode() + " " + connection.getContentType() + "): " + browser.currentUrl);
							// Statuses of 400 and above close the activity. For lower ones, a
							// failed body read is only logged: content stays empty and the page is
							// still shown.
							if (connection.getResponseCode() < 400) 
							{
								try 
								{
									browser.content = "";
									InputStream contentStream = connection.getInputStream();
									try
									{
										browser.content = IoUtils.readString(contentStream, "UTF-8");
									}
									finally
									{
										contentStream.close();
									}
								} 
								catch (Exception err)
								{
									Logger.error(err);
								}
								browser.activity.runOnUiThread(new BrowserShowPage(this));
							} 
							else 
							{
								browser.activity.finish();
							}
							break;
					}
	
					connection.disconnect();
				}
			}
        } 
        catch (Exception err) 
        {
			// Any exception, such as a malformed redirect URL or a timeout, disconnects the last
			// connection and closes the activity.
			if (connection != null)
				connection.disconnect();
			browser.activity.finish();
			Logger.error(err);
        }
    }
}
