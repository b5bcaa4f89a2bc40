package com.lantalia.fbvideodownloader;

import android.webkit.ValueCallback;

/**
 * Ends the log-out once the cookies are gone: clears the cache and opens the site's log-in page.
 */
public class CookiesRemovedCallback implements ValueCallback<Boolean> {

    private final BrowserActivity activity;

    public CookiesRemovedCallback(BrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceiveValue(Boolean removed) {
        activity.webView.clearCache(true);
        activity.webView.loadUrl("https://m.facebook.com");
    }
}
