/*
 * Resolves an ad click URL by following HTTP redirects by hand and ends in one of three places. A
 * market link or a package download is handed to InstallTask, any other non-web scheme goes to
 * AdUtils.openUrl, and an HTML page is shown in a WebView. onCreate reads options from the bundle,
 * builds the WebView, close image and bottom progress bar, and starts loadTask on a background
 * thread. Links tapped in the page restart loadTask with the new url instead of letting the
 * WebView load them. The background thread reaches views only through handler posts and
 * runOnUiThread, and openWithOptions packs the bundle and asks IActivityManager to open this
 * delegate.
 */
package com.evlarex.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.core.common.CommonUtils;
import com.base.util.AdUtils;
import com.core.util.IoUtils;
import com.evlarex.IActivityManager;
import com.evlarex.ServicesManager;
import com.evlarex.widget.logging.Logger;

import com.evlarex.network.redirect.RedirectTracker;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebRedirectActivity extends ActivityDelegate {
        public WebRedirectActivity(Activity activity, Bundle bundle) {
                super(activity, bundle);
        }
        
        /**
         * Next URL for loadTask to resolve; set from the bundle and replaced by each link tapped
         * in the page.
         */
        String url              = null;
        /**
         * URL of the current hop; it is also the WebView base URL when the final page is shown.
         */
        String currentUrl       = null;
        String trackerTemplate  = null;
        String htmlContent      = null;
        WebView webView         = null;
        ProgressBar progressBar = null;
        private Handler handler = new Handler();
        /**
         * Download URL passed to InstallTask for market links; the gp.download.url bundle key
         * overrides it.
         */
        String downloadUrl      = "http://cdn.ads.example/files/gp/";
        /**
         * These four flags keep their defaults when the bundle lacks the matching key; open and
         * openWithOptions never set auto.download or gp.download.url, so on that path autoDownload
         * and downloadUrl keep the values given here.
         */
        boolean wifiOnly        = true;
        boolean openApp         = false;
        boolean autoDownload    = true;
        boolean autoInstall     = false;
        // at most this many redirects are followed, as HttpURLConnection itself does
        static final int MAX_REDIRECTS = 20;
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
                RelativeLayout layout = new RelativeLayout(activity.getApplicationContext());
                layout.setBackgroundColor(Color.WHITE);
                activity.setContentView(layout);
                
                // A missing url ends the activity before any view is created.
                url = bundle.getString("url");
                if (url == null) {
                        activity.finish();
                        return;
                }
                
                if (bundle.containsKey("tracker.template"))
                        trackerTemplate = bundle.getString("tracker.template");
                if (bundle.containsKey("gp.download.url"))
                        downloadUrl = bundle.getString("gp.download.url");
                if (bundle.containsKey("auto.download"))
                        autoDownload = bundle.getBoolean("auto.download");
                if (bundle.containsKey("auto.install"))
                        autoInstall = bundle.getBoolean("auto.install");
                if (bundle.containsKey("open.app"))
                        openApp = bundle.getBoolean("open.app");
                if (bundle.containsKey("wifi.only"))
                        wifiOnly = bundle.getBoolean("wifi.only");
                
                webView = new WebView(activity);
                webView.setId(1001);
                webView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                layout.addView(webView);
                // The update is posted, not run, so when onCreate runs on the handler's thread it
                // executes only after onCreate returns, by which time progressBar exists.
                setProgress(0);

                webView.setWebChromeClient(new WebChromeClient() {
                        public void onProgressChanged(WebView view, int progress) {
                                setProgress(progress);
                        }
                });

                webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String newUrl) {
                                Logger.warning("Goto " + newUrl);
                                // about:blank closes the activity and returns false.
                                if ("about:blank".equals(newUrl)) {
                                        activity.finish();
                                        return false;
                                }
                                // Returning true keeps the WebView from loading the link itself; a
                                // new loadTask thread resolves it instead and may end in the
                                // store, a download or a new page.
                                url = newUrl;
                                new Thread(loadTask).start();
                                return true;
                        }
            
                        @Override
                        public void onPageFinished(WebView view, String url) {
                                Logger.debug("Loaded : " + url);
                                super.onPageFinished(view, url);
                                // Hides the bar, since setProgress treats 100 as done.
                                setProgress(100);
                        }
                        
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }            
            
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // After the default handling of the certificate error, the whole activity closes
                // instead of showing the page.
                super.onReceivedSslError(view, handler, error);
                activity.finish();
            }
                });
                
                webView.setScrollContainer(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setFocusableInTouchMode(false);
        // Takes focus on press and release because focus in touch mode was turned off above;
        // returning false leaves the event to the WebView.
        webView.setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                    break;
                }
                return false;
            }
        });
                
                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                
                ImageView imageView = new ImageView(activity);
                InputStream in = this.getClass().getResourceAsStream("/com/evlarex/assets/close.png");
                Bitmap bitmap = CommonUtils.decodeBitmap(in, -1, -1);
                imageView.setImageBitmap(bitmap);
                // 25 dp, e.g. 75 px at density 3.0.
                int size = Math.round(25 * AdUtils.getDensity(activity));
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
                // Anchored to the WebView's id 1001, so the close image sits at its top-right
                // corner.
                params.addRule(RelativeLayout.ALIGN_TOP, 1001);
                params.addRule(RelativeLayout.ALIGN_RIGHT, 1001);
                imageView.setLayoutParams(params);
                imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.finish();
                    }
                });
                imageView.setId(1002);
                layout.addView(imageView);
                
                progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
                RelativeLayout.LayoutParams lp = 
                                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 
                                                (int) (3 * AdUtils.getDensity(activity)));
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                progressBar.setLayoutParams(lp);
                progressBar.setPadding(0, 0, 0, 0);
                progressBar.setMax(100);
                progressBar.setIndeterminate(true);
                layout.addView(progressBar);
                
                // First resolution of the bundle's url; its result reaches the screen only through
                // handler posts or runOnUiThread.
                new Thread(loadTask).start();
        }
        
        @Override
        public void onBackPressed() {
            super.onBackPressed();
            activity.finish();
        }
        
        public final void setProgress(final int progress) {
                // Posting keeps view changes on the handler's thread, so loadTask's background
                // thread may call this; 100 or more hides the bar, lower values show it.
                handler.post(new Runnable() {
                        @Override
                        public void run() {
                                progressBar.setProgress(progress);
                                progressBar.setVisibility(progress >= 100 ? View.GONE : View.VISIBLE);
                        }
            });
        }
        
        public static void open(Context context, String url) {
                // Defaults: Wi-Fi only, no app opening, no auto install and no tracker template.
                openWithOptions(context, url, true, false, false, null);
        }
        
        public static void openWithOptions(Context context, String url, boolean wifiOnly, boolean openApp, boolean autoInstall, String trackerTemplate) {
                IActivityManager activityManager = ServicesManager.get(IActivityManager.class, context);
                Bundle data = new Bundle();
                data.putString("url", url);
                data.putBoolean("wifi.only", wifiOnly);
                data.putBoolean("open.app", openApp);
                data.putBoolean("auto.install", autoInstall);
                // An absent template leaves the key out, so onCreate keeps trackerTemplate null.
                if (trackerTemplate != null)
                        data.putString("tracker.template", trackerTemplate);
                activityManager.open(WebRedirectActivity.class, data);
        }
        
        /*
         * Follows redirects and opens the final target
         */
        
        Runnable loadTask = new Runnable() {
            // Synchronized on the runnable itself, so the thread from onCreate and threads started
            // by tapped links resolve one at a time and do not interleave writes to currentUrl and
            // htmlContent.
            public synchronized void run() {
                // Takes url as it is at start; a link tapped meanwhile is picked up by the thread
                // that link starts.
                currentUrl = url;
                htmlContent = "";
                Logger.debug("Source URL : " + currentUrl);
                boolean redirect = true;
                RedirectTracker redirectTracker = new RedirectTracker();
                int hops = 0;
                HttpURLConnection connection = null;
                try {
                    while (redirect) {
                        if (currentUrl == null) {
                            return;
                        }
                        if (currentUrl.startsWith("https://play.google.com/store/apps/details")) {
                            currentUrl = "market://details" + currentUrl.substring(42, currentUrl.length());
                        }
                        // Cleared on each hop; only a redirect response sets it again.
                        redirect = false;
                        // Any scheme other than http or https, including the market form made
                        // above, ends resolution here.
                        if (!currentUrl.startsWith("http://") && !currentUrl.startsWith("https://")) {
                            // not web link
                            if (CommonUtils.isMarketLink(currentUrl)) {
                                InstallTask task = new InstallTask(activity.getApplicationContext(), currentUrl, null, trackerTemplate);
                                // Market links download from the configured downloadUrl, while
                                // direct package responses below pass null in its place.
                                task.configureDownload(autoDownload, downloadUrl, wifiOnly);
                                task.openApp = openApp;
                                task.setAutoInstall(autoInstall);
                                task.start();
                            } else {
                                AdUtils.openUrl(activity, currentUrl);
                            }
                            activity.finish();
                            return;
                        }
                        URL urlObject = new URL(currentUrl);
                        connection = (HttpURLConnection) urlObject.openConnection();
                        String userAgent = System.getProperty("http.agent");
                        if (userAgent == null) {
                            userAgent = "Android";
                        }
                        connection.setRequestProperty("User-Agent" , userAgent);
                        // 60 seconds to connect and 5 minutes to read.
                        connection.setConnectTimeout(60 * 1000);
                        connection.setReadTimeout(5 * 60 * 1000);
                        // The connection does not follow redirects itself, so each hop passes
                        // through this loop, where market rewriting, the hop limit and
                        // redirectTracker see it.
                        connection.setInstanceFollowRedirects(false);
                        connection.setUseCaches(false);
                        redirectTracker.beforeConnect(connection);
                        connection.connect();
                        redirectTracker.afterConnect(connection);
                        switch (connection.getResponseCode()) {
                        case HttpURLConnection.HTTP_MOVED_PERM:
                        case HttpURLConnection.HTTP_MOVED_TEMP:
                        case HttpURLConnection.HTTP_SEE_OTHER:
                        // 307 has no named constant in HttpURLConnection; other codes, including
                        // 308, go to the default branch.
                        case 307:
                            // redirect
                            currentUrl = resolveRedirect(currentUrl, connection);
                            // A missing Location or more than 20 redirects closes the activity.
                            // With hops still at most 20, a null URL keeps the loop going only
                            // until the null check at its top returns. Example: the 21st redirect
                            // makes hops 21, so redirect becomes false and the loop ends after
                            // disconnect.
                            if (currentUrl == null || ++hops > MAX_REDIRECTS) {
                                activity.finish();
                            }
                            Logger.debug("Redirect to URL : " + currentUrl);
                            redirect = hops <= MAX_REDIRECTS;
                            break;
                        default:
                            Logger.debug("Final URL (" + connection.getResponseCode() + " " + connection.getContentType() + "): " + currentUrl);
                            // Codes below 400 are either a package to install or a page to
                            // display; 400 and above close the activity.
                            if (connection.getResponseCode() < 400) {
                                // Content types are matched by prefix, so parameters such as a
                                // charset do not prevent a match.
                                if (connection.getContentType() != null && 
                                        (connection.getContentType().startsWith("application/octet-stream")
                                                || connection.getContentType().startsWith("application/vnd.android.package-archive")
                                                || connection.getContentType().startsWith("application/java-archive")
                                                || connection.getContentType().startsWith("application/apk")
                                                || connection.getContentType().startsWith("application/jar")
                                                )) {
                                    InstallTask task = new InstallTask(activity.getApplicationContext(), currentUrl, null, trackerTemplate);
                                    task.configureDownload(autoDownload, null, wifiOnly);
                                    task.openApp = openApp;
                                    task.setAutoInstall(autoInstall);
                                    task.start();
                                    activity.finish();
                                }
                                else
                                {
                                    try {
                                        htmlContent = "";
                                        // Read response to html content
                                        InputStream is = connection.getInputStream();
                                        try {
                                            // The body is read as UTF-8 whatever charset the
                                            // response declares.
                                            htmlContent = IoUtils.readString(is, "UTF-8");
                                        } finally {
                                            is.close();
                                        }
                                    } catch (Exception e) {
                                        activity.finish();
                                        Logger.error(e);
                                        // the closing activity shows no page
                                        break;
                                    }
                                    
                                    // Run on the UI thread because the WebView is used there;
                                    // setProgress(0) shows the bar again until onPageFinished
                                    // hides it.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setProgress(0);
                                            // With currentUrl as the base, relative links and
                                            // resources in the HTML resolve against the final hop;
                                            // about:blank is the history URL.
                                            webView.loadDataWithBaseURL(currentUrl, htmlContent, "text/html", "UTF-8", "about:blank");
                                        }
                                    });
                                }
                            } else {
                                activity.finish();
                            }
                        }
                        // Each hop's connection is closed before the next one opens; a read error
                        // breaks out of the switch and still reaches this line.
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    // Any exception, such as a malformed URL or a network failure, closes the
                    // connection if one was opened and ends the activity.
                    if (connection != null) {
                        connection.disconnect();
                    }
                    activity.finish();
                    Logger.error(e);
                }
            }
        };
        /**
         * Returns the Location header as an absolute URL, or null when the header is absent. Text
         * containing :// after its first character is taken as absolute; anything else is resolved
         * against baseUrl, so location c on base path /a/b gives /a/c on the same host, and /c
         * gives /c. If baseUrl or the result cannot be parsed, the raw location is returned.
         */
        static String resolveRedirect(String baseUrl, HttpURLConnection connection) {
            String location = connection.getHeaderField("Location");
            if (location == null) {
                return null;
            }
            String result = location;
            if (location.indexOf("://")>0) {
                // Full URL, used as is
            } else {
                // Relative URL
                try {
                    URL baseUrlObject = new URL(baseUrl);
                    URL newUrl = new URL(baseUrlObject, location);
                    result = newUrl.toString();
                } catch (Exception e) {
                    // keep the location as given
                }
            }
            return result;
        }

}
