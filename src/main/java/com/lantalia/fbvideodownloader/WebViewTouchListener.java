package com.lantalia.fbvideodownloader;

import android.view.MotionEvent;
import android.view.View;

/**
 * Hooks the videos that the page has added since it finished loading.
 */
public class WebViewTouchListener implements View.OnTouchListener {

    private final BrowserActivity activity;

    public WebViewTouchListener(BrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            activity.webView.loadUrl(BrowserWebViewClient.HOOK_VIDEOS_SCRIPT);
        }
        return false;
    }
}
