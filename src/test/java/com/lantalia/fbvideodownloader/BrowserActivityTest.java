/*
 * Runs BrowserActivity under Robolectric and checks it through shadows: the WebView's loaded URLs
 * and clients, started activities, toasts, dialogs, permission requests and queued downloads. Each
 * test begins with a freshly set-up activity whose startup launches have been cleared, so
 * nextStarted sees only what the test itself triggers. Video offers go through processVideo, the
 * method the page's script calls through the FBDownloader bridge. It is called from a background
 * thread and the main looper is then drained, so any dialog it posts is showing before the
 * assertions run. The activity's WebView clients are fetched from the shadow and invoked directly.
 */
package com.lantalia.fbvideodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.ProgressBar;

import fb.fcb4on.downloader.R;

import java.util.concurrent.CompletableFuture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    /**
     * An http URL whose last path segment is clip.mp4 and which carries a query, so the download
     * test can check that the saved name keeps only clip.mp4.
     */
    private static final String VIDEO = "https://video.example/v/clip.mp4?x=1";

    private ActivityController<BrowserActivity> controller;
    private BrowserActivity activity;
    private ShadowWebView webView;

    @Before
    public void startBrowser() {
        // setup() drives the activity through create, start and resume, so the WebView and its
        // clients exist before any test runs.
        controller = Robolectric.buildActivity(BrowserActivity.class).setup();
        activity = controller.get();
        webView = shadowOf(activity.webView);
        // Launches made during startup are discarded so that they cannot be mistaken for launches
        // caused by a test.
        shadowOf(activity).clearNextStartedActivities();
    }

    private String nextStarted() {
        // Pops the next started intent and returns its target class name; if nothing was started,
        // getNextStartedActivity gives null and this throws.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void opensTheSiteWithItsToolbarBridgeAndCookies() {
        assertEquals(activity.getString(R.string.browser_title), activity.getSupportActionBar().getTitle());
        assertEquals("https://m.facebook.com", webView.getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertEquals(activity, webView.getJavascriptInterface("FBDownloader"));
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void progressBarFollowsLoading() {
        ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.progressBar);
        // At 40 the bar shows with that value; at 100 it hides again.
        webView.getWebChromeClient().onProgressChanged(activity.webView, 40);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals(40, progressBar.getProgress());
        webView.getWebChromeClient().onProgressChanged(activity.webView, 100);
        assertEquals(View.GONE, progressBar.getVisibility());
    }

    @Test
    public void finishedPageAndTouchHookTheVideos() {
        // Finishing a page must load the hook script, a javascript: URL calling
        // FBDownloader.processVideo.
        webView.getWebViewClient().onPageFinished(activity.webView, "https://m.facebook.com");
        assertTrue(webView.getLastLoadedUrl().startsWith("javascript:"));
        assertTrue(webView.getLastLoadedUrl().contains("FBDownloader.processVideo("));

        // A page URL is loaded first, so the next check proves the touch, not the earlier page
        // finish, loaded the script again.
        activity.webView.loadUrl("https://m.facebook.com/watch");
        // The touch listener does not consume the up event, so dispatch reports false and the page
        // still receives the touch.
        assertFalse(activity.webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0)));
        assertEquals(BrowserWebViewClient.HOOK_VIDEOS_SCRIPT, webView.getLastLoadedUrl());
    }

    private AlertDialog offer(String url) {
        // The executor lambda starts a new Thread for the task, as the bridge calls arrive off the
        // UI thread, and join waits for processVideo to return.
        CompletableFuture.runAsync(() -> activity.processVideo(url), bridge -> new Thread(bridge).start()).join();
        // Runs the work that processVideo posted to the main thread, which is what shows the
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // A dialog delivers button clicks to its listeners through a handler message, so the
        // looper is drained before the click's effects are checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void offersEachVideoOnceAndRefusesCopyrightedOnes() {
        // A YouTube URL is refused with a toast, and no dialog is created at all.
        activity.processVideo("https://www.youtube.com/watch?v=1");
        assertEquals("Cannot download copyrighted material", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        AlertDialog dialog = offer(VIDEO);
        assertEquals(activity.getString(R.string.what_would_like_to_do), shadowOf(dialog).getMessage());
        // A second offer of the same URL while its dialog is still showing must add no dialog, so
        // exactly one has been shown.
        activity.processVideo(VIDEO);
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());

        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        // The neutral button must both dismiss the dialog and clear the flag that blocks new
        // offers.
        assertFalse(activity.dialogShowing || dialog.isShowing());
        // cancel() goes through the cancel listener rather than a button, and it must clear the
        // flag as well.
        offer(VIDEO).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.dialogShowing);
    }

    @Test
    public void downloadsIntoThePackageFolderOnlyWithPermission() {
        // The request made at startup is kept, so that a new request object later proves the
        // download click asked again.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Without the grant the click queues nothing and only requests the permission again.
        click(offer(VIDEO), AlertDialog.BUTTON_POSITIVE);
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());

        // Once the permission is granted, the same click queues exactly one request for the video
        // URL, stored under Download/fb.fcb4on.downloader/clip.mp4.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(offer(VIDEO), AlertDialog.BUTTON_POSITIVE);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertEquals(Uri.parse(VIDEO), shadowOf(shadowOf(manager).getRequest(0)).getUri());
        String destination = shadowOf(shadowOf(manager).getRequest(0)).getDestination().getPath();
        assertTrue(destination.endsWith(Environment.DIRECTORY_DOWNLOADS + "/fb.fcb4on.downloader/clip.mp4"));
        assertEquals("Download started", ShadowToast.getTextOfLatestToast());

        // An ftp URL is rejected when the download request is built, so the count stays at 1 and
        // the failure toast is shown.
        click(offer("ftp://video.example/clip.mp4"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertEquals("This video cannot be downloaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void watchOpensAPlayerOrSaysThereIsNone() {
        click(offer(VIDEO), AlertDialog.BUTTON_NEGATIVE);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(VIDEO), view.getData());
        assertEquals("video/*", view.getType());

        // With activity checking on, startActivity throws when nothing resolves the intent, and no
        // player resolves it here.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(offer(VIDEO), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("No video player found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuActions() {
        // Two history entries followed by goBack leave a forward entry, so the forward action has
        // somewhere to go.
        webView.pushEntryToHistory("https://m.facebook.com");
        webView.pushEntryToHistory("https://m.facebook.com/a");
        activity.webView.goBack();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_forward));
        assertEquals(1, webView.getGoForwardInvocations());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh_webview));
        assertEquals(1, webView.getReloadInvocations());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_help_browser));
        assertEquals(HelpActivity.class.getName(), nextStarted());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_currently_downloading));
        assertEquals(DownloadingListActivity.class.getName(), nextStarted());

        // A cookie and a non-start page are set up first, so that logging out visibly removes
        // cookies, clears the cache and returns to the start URL.
        CookieManager.getInstance().setCookie("https://m.facebook.com", "c_user=1");
        activity.webView.loadUrl("https://m.facebook.com/a");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
        assertFalse(CookieManager.getInstance().hasCookies());
        assertTrue(webView.wasClearCacheCalled());
        assertEquals("https://m.facebook.com", webView.getLastLoadedUrl());

        // The home button must finish the activity.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backGoesBackInThePageThenCloses() {
        // With two history entries, the first back press moves back within the page; with none
        // left, the second one closes the screen.
        webView.pushEntryToHistory("https://m.facebook.com");
        webView.pushEntryToHistory("https://m.facebook.com/a");
        activity.onBackPressed();
        assertEquals("https://m.facebook.com", activity.webView.getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** The system's media store: it answers the scan that starting a camera intent for a file asks of it. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Answers every call with a bundle whose EXTRA_STREAM is a fixed media Uri, which is all
         * the camera-file scan needs; the other operations return empty results.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void fileInputGetsTheChosenFile() {
        // Registers the provider under the media store authority, so the calls made while the
        // camera intent is built are answered.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        // A one-element array lets the anonymous callback hand back the value it receives.
        final Uri[][] received = new Uri[1][];
        webView.getWebChromeClient().onShowFileChooser(activity.webView, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                received[0] = value;
            }
        }, null);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser must use request code 1 and offer a camera capture intent as an extra
        // initial entry.
        assertEquals(1, chooser.requestCode);
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The stored path is "file:" followed by the path of the same file that the camera Uri
        // points to.
        assertEquals("file:" + activity.cameraImageUri.getPath(), activity.cameraImagePath);

        Uri picked = Uri.parse("content://media/external/images/1");
        // A RESULT_OK result for code 1 must pass the picked Uri to the waiting callback and then
        // clear the activity's pending callback.
        activity.onActivityResult(1, BrowserActivity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, received[0][0]);
        assertNull(activity.fileUploadCallbackLollipop);
    }

    @Test
    public void fullScreenVideoReplacesThePageAndReturns() {
        final boolean[] hidden = new boolean[1];
        View video = new View(activity);
        // Showing a custom view must put it into fullscreenContent and hide the page layout.
        webView.getWebChromeClient().onShowCustomView(video, new WebChromeClient.CustomViewCallback() {
            @Override
            public void onCustomViewHidden() {
                hidden[0] = true;
            }
        });
        assertEquals(video, activity.fullscreenContent.getChildAt(0));
        assertEquals(View.VISIBLE, activity.fullscreenContent.getVisibility());
        assertEquals(View.GONE, activity.linearLayout.getVisibility());

        // Hiding it must call the callback, empty fullscreenContent and show the page layout
        // again.
        webView.getWebChromeClient().onHideCustomView();
        assertTrue(hidden[0]);
        assertEquals(0, activity.fullscreenContent.getChildCount());
        assertEquals(View.VISIBLE, activity.linearLayout.getVisibility());
    }

    @Test
    public void refusedStoragePermissionReturnsToStart() {
        // Denying the storage permission for request code 1 must open the start screen and finish
        // the browser.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(StartActivity.class.getName(), nextStarted());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageSurvivesARestart() {
        activity.webView.loadUrl("https://m.facebook.com/story");
        Bundle state = new Bundle();
        // The state saved by the first activity is passed to a fresh one, which must reload the
        // last URL.
        controller.saveInstanceState(state);
        BrowserActivity restarted = Robolectric.buildActivity(BrowserActivity.class).setup(state).get();
        assertEquals("https://m.facebook.com/story", shadowOf(restarted.webView).getLastLoadedUrl());
    }
}
