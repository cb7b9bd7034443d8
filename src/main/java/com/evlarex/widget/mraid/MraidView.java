package com.evlarex.widget.mraid;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evlarex.widget.logging.Logger;

/**
 * A WebView for HTML creatives. The page's load and progress, its mraid://close, mraid://expand
 * and mraid://resize commands and every other link it opens go to the MraidListener.
 */
public class MraidView extends WebView {

    private final MraidListener listener;

    public MraidView(Context context, MraidListener listener) {
        super(context);
        this.listener = listener;
        setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                MraidView.this.listener.onMraidViewLoaded();
            }

            // Both overloads route to handleUrl; this string form serves platforms older than the
            // WebResourceRequest form.
            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(request.getUrl().toString());
            }
        });
        setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                MraidView.this.listener.onMraidViewProgress(newProgress);
            }
        });
    }

    /**
     * Shows the html with url as its base, so relative links in the creative resolve against it.
     */
    public void loadHtml(String html, String url) {
        getSettings().setJavaScriptEnabled(true);
        loadDataWithBaseURL(url, html, "text/html", "UTF-8", null);
    }

    /**
     * Every url is handled here, so the WebView itself never navigates away from the creative.
     */
    private boolean handleUrl(String url) {
        Logger.debug("MraidView : " + url);
        if ("mraid://close".equals(url)) {
            listener.onMraidViewClose();
        } else if ("mraid://expand".equals(url)) {
            listener.onMraidViewExpand();
        } else if ("mraid://resize".equals(url)) {
            listener.onMraidViewResize();
        } else {
            listener.openUrl(url);
        }
        // True cancels the WebView's own load for every url, commands included.
        return true;
    }
}
