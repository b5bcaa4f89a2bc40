/*
 * Hosts an in-app WebView browser that opens a mobile start page, rewrites the WebView user agent
 * from strings decoded at start-up, and offers a download, watch or cancel dialog when page script
 * reports a video through the JavaScript bridge. onCreate must run first: it decodes the
 * byte-array fields through KeyDecoder into the string fields that the user-agent rewrite reads.
 * It then wires the WebView to helper client, chrome-client and touch-listener classes that each
 * receive this activity. A counter shared in InterstitialAdHolder is checked on back, close and
 * downloads-list navigation, so an interstitial is tried on every second such exit.
 * onActivityResult hands a picked or captured file back to whichever upload callback field is
 * pending.
 */
package com.lantalia.fbvideodownloader;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.appbrain.AppBrain;
import com.crash.report.CrashReporter;
import com.lantalia.DownloadCache;
import com.lantalia.DownloadRepository;
import com.lantalia.InterstitialAdHolder;

import fb.fcb4on.downloader.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings("FieldCanBeLocal, deprecation, unused")
public class BrowserActivity extends ToolbarActivity {

    /**
     * Start page, replaced by the URL saved in onSaveInstanceState; a missing or empty saved
     * value, or any failure reading it, puts this default back.
     */
    String currentUrl = "https://m.facebook.com";

    LinearLayout linearLayout;
    FrameLayout fullscreenContent;
    WebView webView;
    ValueCallback fileUploadCallback;
    String tag = this.getClass().getSimpleName();
    String currentVideoUrl = "";

    /**
     * Set just before the download dialog is shown, and checked on the UI thread by processVideo
     * so that a second report from page script does not stack a second dialog; onBackPressed and a
     * failed show clear it.
     */
    volatile boolean dialogShowing = false;
    boolean pendingAction = false;

    WebChromeClient.CustomViewCallback customViewCallback;

    /**
     * onCreate reads each array as new String(bytes) and passes it, with the derived key, to
     * either KeyDecoder.decode or KeyDecoder.decodeAlternate; which of the two a field uses is
     * fixed there.
     */
    byte[] encryptedDecodedKeyA = new byte[]{};
    byte[] encryptedFallbackUserAgent = new byte[]{};
    byte[] encryptedUserAgentMarker = new byte[]{};
    byte[] encryptedDecodedKeyB = new byte[]{};
    byte[] encryptedReplacementUserAgentToken = new byte[]{};

    byte[] encryptedUserAgentDeviceMarker = new byte[]{};
    byte[] encryptedUserAgentDeviceReplacement = new byte[]{};
    byte[] encryptedUserAgentDeviceEnd = new byte[]{};

    DownloadCache downloadCache;

    /**
     * Must still be null when onCreate reaches its guard; onCreate assigns them only after that
     * check, from the decoded arrays.
     */
    String decodedKeyA = null;
    String decodedKeyB = null;

    /**
     * Results of decoding, read only by the user-agent rewrite in onCreate: the marker finds the
     * part to swap, the token replaces it, and the fallback is used whenever that swap cannot be
     * made.
     */
    String fallbackUserAgent;
    String replacementUserAgentToken;
    String userAgentMarker;
    String userAgentDeviceMarker;
    String userAgentDeviceReplacement;
    String userAgentDeviceEnd;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the page the WebView is showing rather than currentUrl, so navigation done inside
        // the page survives recreation.
        outState.putString("url", webView.getUrl());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Same restore as in onCreate; this callback runs after onCreate has already called
        // loadUrl, so here it only updates the field.
        if (savedInstanceState != null) {
            try {
                currentUrl = savedInstanceState.getString("url");
                if (currentUrl == null || "".equals(currentUrl)) {
                    currentUrl = "https://m.facebook.com";
                }
            } catch (Exception e) {
                currentUrl = "https://m.facebook.com";
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Cleared first so that a later video report can open a new dialog even if back was used
        // to leave one.
        dialogShowing = false;
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            // Tries an interstitial when the counter is even before the increment; if the ad has
            // not loaded, the increment is undone so the next exit tries again. From 2 an ad shows
            // and the counter becomes 3; the next exit sees 3, shows nothing and moves to 4.
            if (InterstitialAdHolder.adCounter++ % 2 == 0 && InterstitialAdHolder.interstitial != null) {
                if (InterstitialAdHolder.interstitial.isLoaded()) {
                    InterstitialAdHolder.interstitial.show();
                } else {
                    InterstitialAdHolder.adCounter--;
                }
            }
            finish();
        }
    }

    int retryCount = 0;

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        AppBrain.init(this);

        if (savedInstanceState != null) {
            try {
                currentUrl = savedInstanceState.getString("url");
                if (currentUrl == null || "".equals(currentUrl)) {
                    currentUrl = "https://m.facebook.com";
                }
            } catch (Exception e) {
                currentUrl = "https://m.facebook.com";
            }
        }

        // The keys must not be set before decoding; this is reported and then stops on a null dereference.
        if (decodedKeyA != null || decodedKeyB != null) {
            try {
                throw new Exception("Not encrypted");
            } catch (Exception e) {
                e.printStackTrace();
                CrashReporter.logException(e);
                decodedKeyA = null;
                decodedKeyA.equals("");
                decodedKeyA = "";
                decodedKeyB = "";
                fallbackUserAgent = "";
                currentUrl = "";
            }
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.mainToolbar);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setTitle(R.string.browser_title);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setHomeAsUpIndicator(R.drawable.ic_action_navigation_close);

        //Decoding
        String key = KeyDecoder.deriveKey(getApplicationContext());
        String decodedKeyA = KeyDecoder.decode(new String(encryptedDecodedKeyA), key);
        this.decodedKeyA = decodedKeyA;
        String decodedKeyB = KeyDecoder.decodeAlternate(new String(encryptedDecodedKeyB), key);
        this.decodedKeyB = decodedKeyB;

        userAgentMarker = KeyDecoder.decode(new String(encryptedUserAgentMarker), key);
        replacementUserAgentToken = KeyDecoder.decodeAlternate(new String(encryptedReplacementUserAgentToken), key);
        fallbackUserAgent = KeyDecoder.decode(new String(encryptedFallbackUserAgent), key);

        userAgentDeviceMarker = KeyDecoder.decodeAlternate(new String(encryptedUserAgentDeviceMarker), key);
        userAgentDeviceReplacement = KeyDecoder.decode(new String(encryptedUserAgentDeviceReplacement), key);
        userAgentDeviceEnd = KeyDecoder.decodeAlternate(new String(encryptedUserAgentDeviceEnd), key);
        //End decoding

        downloadCache = DownloadRepository.getInstance(getApplicationContext());

        findViewById(R.id.progressBar).bringToFront();

        linearLayout = (LinearLayout) findViewById(R.id.linearlayout);
        fullscreenContent = (FrameLayout) findViewById(R.id.fullscreen_custom_content);
        webView = (WebView) findViewById(R.id.webView1);
        // JavaScript is enabled and this activity is exposed to page script as FBDownloader, so
        // scripts the page runs can call processVideo.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, "FBDownloader");
        try {
            // A failure of this rendering hint is only logged, so setup goes on.
            webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        //Changes the user agent.
        String fullUserAgent = webView.getSettings().getUserAgentString();

        // Swaps the text from userAgentMarker up to, but not including, the next ';' for
        // replacementUserAgentToken. With a default agent "A (X; M Y; Z)" and marker M, the result
        // is "A (X; " + token + "; Z)".
        int startAgent = fullUserAgent.indexOf(userAgentMarker);
        String correctUserAgent;
        // No marker, or no ';' after it, means no usable swap point, so the whole fallback agent
        // is used.
        if (startAgent == -1) {
            correctUserAgent = fallbackUserAgent;
        } else {
            int endUserAgent = fullUserAgent.indexOf(";", startAgent);
            if (endUserAgent == -1) {
                correctUserAgent = fallbackUserAgent;
            } else {
                correctUserAgent = fullUserAgent.substring(0, startAgent) +
                        replacementUserAgentToken + fullUserAgent.substring(endUserAgent);
            }
        }
        // Falls back when the token replacement did not take effect.
        if (!correctUserAgent.contains(replacementUserAgentToken)) {
            correctUserAgent = fallbackUserAgent;
        }
        // Second pass: the text from userAgentDeviceMarker up to the next space becomes
        // userAgentDeviceReplacement, but only if that space comes no later than the first
        // userAgentDeviceEnd. When the end string is absent, indexOf gives -1 and the check fails,
        // so the agent is left as is.
        int startMarkerDevice = correctUserAgent.indexOf(userAgentDeviceMarker);
        if (startMarkerDevice != -1) {
            int endPartDevice = correctUserAgent.indexOf(" ", startMarkerDevice);
            if (endPartDevice != -1) {
                int maxIndexEnd = correctUserAgent.indexOf(userAgentDeviceEnd);
                if (endPartDevice <= maxIndexEnd) {
                    correctUserAgent = correctUserAgent.substring(0, startMarkerDevice) +
                            userAgentDeviceReplacement + correctUserAgent.substring(endPartDevice);
                }
            }
        }
        //setting the new changed useragent.
        webView.getSettings().setUserAgentString(correctUserAgent);

        // The legacy CookieSyncManager must be created before getInstance is called on it; any
        // failure here is only logged, so the page still loads.
        try {
            CookieSyncManager.createInstance(this);
            CookieManager.getInstance().setAcceptCookie(true);
            CookieSyncManager.getInstance().startSync();
        } catch (Exception e) {
            CrashReporter.logException(e);
        }

        // From Lollipop on, third-party cookies in a WebView are off unless turned on per view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Each helper gets this activity, so it can reach the fields and methods here.
        webView.setWebViewClient(new BrowserWebViewClient(this));

        webView.setWebChromeClient(new BrowserChromeClient(this));
        webView.bringToFront();
        webView.setOnTouchListener(new WebViewTouchListener(this));

        // Loads only after every setting and the user agent are in place, so the first request
        // already carries the rewritten agent.
        webView.loadUrl(currentUrl);
        // webView.bringToFront above put the WebView on top, so the layout and progress bar are
        // raised over it again.
        findViewById(R.id.linearlayout).bringToFront();
        findViewById(R.id.progressBar).bringToFront();
        // The request runs after loading starts; a denial is handled in
        // onRequestPermissionsResult.
        requestStoragePermission();
    }

    @JavascriptInterface
    public void processVideo(final String arg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!dialogShowing) {
                    showDownloadDialog(arg, false);
                }
            }
        });
    }

    /**
     * Returns true before Android M or when access is already granted; otherwise it starts an
     * asynchronous request with code 1 and returns false, with the answer arriving in
     * onRequestPermissionsResult.
     */
    public boolean requestStoragePermission() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
                    , 1);
            granted = false;
        }
        return granted;
    }

    public void showDownloadDialog(String url, boolean javascript) {
        // Setting the counter to 2, which is even, makes the next exit that checks it try an
        // interstitial.
        InterstitialAdHolder.adCounter = 2;
        String result = "";
        if (javascript) {
            result = extractVideoUrl(url);
        } else {
            result = url;
        }
        // extractVideoUrl returns "" on failure, so after trimming the value is never null here.
        result = result.trim();
        // Any URL containing google.com/ or youtube.com/ gets a toast and no dialog.
        if (isCopyrightedUrl(result)) {
            Toast.makeText(getApplicationContext(), "Cannot download copyrighted material", Toast.LENGTH_LONG).show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(BrowserActivity.this);
            builder.setMessage(getString(R.string.what_would_like_to_do));
            // Each listener gets the final URL; the cancel listeners reset the state through this
            // activity.
            builder.setPositiveButton(getString(R.string.confirm_download), new DownloadButtonListener(this, result));
            builder.setNegativeButton(getString(R.string.watch), new WatchButtonListener(this, result));
            builder.setNeutralButton(getString(R.string.cancel), new CancelButtonListener(this));
            builder.setOnCancelListener(new DialogCancelListener(this));
            // Set before show; if show throws, the flag is reset so that later video reports are
            // not blocked forever.
            dialogShowing = true;
            try {
                builder.show();
            } catch (Exception e) {
                CrashReporter.logException(e);
                dialogShowing = false;
            }
        }
    }

    /**
     * Works in three phases: unescape characters, keep the text after the start marker, then cut
     * at the end marker. Any exception from the replacements or substring calls is logged and
     * gives an empty result.
     */
    public String extractVideoUrl(String url) {
        String videoUrl = "";
        try {
            //First phase: unescape the encoded characters.
            String unescapedUrl = url.replace(
                    "", ":")
                    .replace("", "/")
                    .replace("%26", "&")
                    .replace("", "?")
                    .replace("", "=")
                    .replace("?src=", "").replace("%25", "%");
//Second phase: keep the part after the start marker.
            int indexStartMarker = unescapedUrl.indexOf("");
            // Skips six characters from where the start marker begins.
            String decodedPart = unescapedUrl.substring(indexStartMarker + 6, unescapedUrl.length());
            String first_source = "&source=";
            String second_source = "";
            // Every "&source=" parameter is removed before the end cut, so it cannot end up in the
            // returned URL.
            decodedPart = decodedPart.replace(first_source, second_source);
//Third phase: cut at the end marker.
            int indexEndSource = decodedPart.indexOf("");
            videoUrl = decodedPart.substring(0, indexEndSource);
        } catch (Exception e) {
            CrashReporter.logException(e);
            videoUrl = "";
        }
        return videoUrl;
    }

///////////Menu section
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.browser_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        switch (id) {
            case android.R.id.home: {
                // Closing uses the same every-second-exit interstitial rule as onBackPressed.
                if (InterstitialAdHolder.adCounter++ % 2 == 0 && InterstitialAdHolder.interstitial != null) {
                    if (InterstitialAdHolder.interstitial.isLoaded()) {
                        InterstitialAdHolder.interstitial.show();
                    } else {
                        InterstitialAdHolder.adCounter--;
                    }
                }
                finish();
                break;
            }
            case R.id.action_refresh_webview: {
                if (webView != null) {
                    webView.reload();
                }
                break;
            }
            case R.id.action_forward: {
                if (webView != null) {
                    if (webView.canGoForward()) {
                        webView.goForward();
                    }
                }
                break;
            }
            case R.id.action_help_browser: {
                Intent helpIntent = new Intent(this, HelpActivity.class);
                startActivity(helpIntent);
                break;
            }

            case R.id.action_currently_downloading: {
                // Opening the downloads list also uses the every-second-time interstitial rule
                // before starting the activity.
                if (InterstitialAdHolder.adCounter++ % 2 == 0 && InterstitialAdHolder.interstitial != null) {
                    if (InterstitialAdHolder.interstitial.isLoaded()) {
                        InterstitialAdHolder.interstitial.show();
                    } else {
                        InterstitialAdHolder.adCounter--;
                    }
                }
                Intent downloadingIntent = new Intent(this, DownloadingListActivity.class);
                startActivity(downloadingIntent);
                break;
            }
            case R.id.action_logout: {
                // From Lollipop on, cookie removal is asynchronous and the follow-up runs in
                // CookiesRemovedCallback. Older versions remove cookies synchronously, then clear
                // the cache and reload the start page here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager.getInstance().removeAllCookies(new CookiesRemovedCallback(this));
                } else {
                    CookieManager.getInstance().removeAllCookie();
                    webView.clearCache(true);
                    webView.loadUrl("https://m.facebook.com");
                }
                break;
            }
            default:
                // Unhandled items go to the superclass; every handled case falls to return true,
                // which marks the item as consumed.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A cancelled request gives an empty result array, so it is treated like a denial: the
        // user is sent to StartActivity and this browser closes.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            //nothing needs to be changed...
        } else {
            Intent startIntent = new Intent(this, StartActivity.class);
            startActivity(startIntent);
            finish();
        }
    }

    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT
            , ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

    /**
     * A plain substring test anywhere in the URL; a null URL counts as not blocked.
     */
    boolean isCopyrightedUrl(String url) {
        if (url != null) {
            if (url.contains("google.com/") || url.contains("youtube.com/")) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    ValueCallback fileUploadCallbackLollipop;
    String cameraImagePath;

    Uri cameraImageUri = null;

    /**
     * Request code 1 is the file-chooser request; other codes, or no pending callback, go to the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode != 1 || fileUploadCallbackLollipop == null) {
                super.onActivityResult(requestCode, resultCode, intent);
            } else {
                Uri[] results = null;
                // check that the response is a positive result
                if (resultCode == RESULT_OK) {
                    // With RESULT_OK, a null intent is treated as a camera capture and
                    // cameraImagePath is used; otherwise the intent's data string is used. On a
                    // cancel the callback receives null.
                    if (intent == null) {
                        if (this.cameraImagePath != null) {
                            results = new Uri[]{Uri.parse(cameraImagePath)};
                        }
                    } else {
                        String dataString = intent.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                }
                // The field is cleared right after the callback is invoked, so each pending
                // callback is answered once.
                fileUploadCallbackLollipop.onReceiveValue(results);
                fileUploadCallbackLollipop = null;
            }
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            if (requestCode == 1 && fileUploadCallback != null) {
                Uri result = null;
                try {
                    if (resultCode != RESULT_OK) {
                        result = null;
                    } else {
                        // A null intent with RESULT_OK means a camera capture, so the stored
                        // cameraImageUri is returned; any exception is shown as a toast and null
                        // is returned.
                        result = intent == null ? cameraImageUri : intent.getData();
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "activity :" + e,
                            Toast.LENGTH_LONG).show();
                    result = null;
                }
                fileUploadCallback.onReceiveValue(result);
                fileUploadCallback = null;
            } else {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    /**
     * Makes a new empty file in the public Pictures directory, named JPEG_ plus the formatted
     * current date, an underscore, digits chosen by createTempFile and .jpg, so the names do not
     * collide. It throws IOException if the file cannot be created.
     */
    final File createImageFile() throws IOException {
        SimpleDateFormat sdf = new SimpleDateFormat("");
        String timeStamp = sdf.format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return imageFile;
    }
}
