/*
 * Handles the browser screen's WebChromeClient events: it shows load progress, opens a file
 * chooser for the page's file inputs, and swaps the page for a full-screen view. It holds no state
 * of its own and writes into BrowserActivity's fields instead: the pending upload callback, the
 * camera file path and Uri, and the custom-view callback. The activity's result handling reads
 * these fields once the chooser started under request code 1 returns. onShowCustomView and
 * onHideCustomView must pair up, because the hide step undoes only what the show step stored.
 */
package com.lantalia.fbvideodownloader;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.crash.report.CrashReporter;

import fb.fcb4on.downloader.R;

import java.io.File;
import java.io.IOException;

public class BrowserChromeClient extends WebChromeClient {

    private final BrowserActivity activity;

    public BrowserChromeClient(BrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.progressBar);
        // Any value below 100 shows the bar at that value, so 40 leaves it visible at 40; 100
        // means the page has loaded, and the bar is hidden.
        if (newProgress < 100) {
            progressBar.setProgress(newProgress);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        // If a chooser is already pending, its callback is answered with null first, so that the
        // page's earlier request is closed before the new callback replaces it.
        if (activity.fileUploadCallbackLollipop != null) {
            activity.fileUploadCallbackLollipop.onReceiveValue(null);
        }
        activity.fileUploadCallbackLollipop = filePathCallback;
        openChooser();
        // Returning true tells the WebView that the app shows the chooser and will answer
        // filePathCallback itself.
        return true;
    }

    // Called by the WebView of KitKat and older.
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        // This older path does not answer an earlier pending callback before replacing it.
        activity.fileUploadCallback = uploadMsg;
        openChooser();
    }

    private void openChooser() {
        Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentIntent.setType("*/*");
        Intent chooser = Intent.createChooser(contentIntent, null);
        // The camera entry is added only when a temporary image file can be created; on
        // IOException the error is logged and the chooser still opens, offering content only.
        try {
            File imageFile = activity.createImageFile();
            // The same file is kept twice, as a "file:" path and as a Uri, because the camera
            // intent needs the Uri as its output target.
            activity.cameraImagePath = "file:" + imageFile.getAbsolutePath();
            activity.cameraImageUri = Uri.fromFile(imageFile);
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, activity.cameraImageUri);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
        } catch (IOException e) {
            CrashReporter.logException(e);
        }
        activity.startActivityForResult(chooser, 1);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // The page area is hidden while the WebView's view fills fullscreenContent; keeping the
        // callback is what allows onHideCustomView to undo this.
        activity.fullscreenContent.addView(view, activity.layoutParams);
        activity.fullscreenContent.setVisibility(View.VISIBLE);
        activity.linearLayout.setVisibility(View.GONE);
        activity.customViewCallback = callback;
    }

    @Override
    public void onHideCustomView() {
        // With no stored callback no custom view is showing, so there is nothing to restore.
        if (activity.customViewCallback == null) {
            return;
        }
        activity.fullscreenContent.removeAllViews();
        activity.fullscreenContent.setVisibility(View.GONE);
        activity.linearLayout.setVisibility(View.VISIBLE);
        // The WebView is told the view is gone before the callback is cleared, so a second hide
        // call returns early.
        activity.customViewCallback.onCustomViewHidden();
        activity.customViewCallback = null;
    }
}
