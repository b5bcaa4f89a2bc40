package com.lantalia.fbvideodownloader;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BrowserWebViewClient extends WebViewClient {

    /**
     * Makes each video of the page hand its source to the app's bridge when it is played.
     */
    static final String HOOK_VIDEOS_SCRIPT = "javascript:(function(){"
            + "var videos=document.getElementsByTagName('video');"
            + "for(var i=0;i<videos.length;i++){videos[i].onplay=function(){"
            + "FBDownloader.processVideo(this.currentSrc||this.src);};}})()";

    public BrowserWebViewClient(BrowserActivity activity) {
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        view.loadUrl(HOOK_VIDEOS_SCRIPT);
    }
}
