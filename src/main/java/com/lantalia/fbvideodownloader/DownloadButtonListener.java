/*
 * Queues a system download of the offered video URL when the dialog button is clicked, after
 * clearing the activity's dialogShowing flag. The file goes to the public Downloads folder, inside
 * a sub-folder named by the package, under a name guessed from the URL with video/mp4 as the
 * fallback type.
 */
package com.lantalia.fbvideodownloader;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.crash.report.CrashReporter;

import java.io.File;

public class DownloadButtonListener implements DialogInterface.OnClickListener {

    private final BrowserActivity activity;
    private final String url;

    public DownloadButtonListener(BrowserActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.dialogShowing = false;
        // When requestStoragePermission reports false, nothing is queued and no toast is shown.
        if (!activity.requestStoragePermission()) {
            return;
        }
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // The sub-folder named by the package is where the downloads list looks for this app's files.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                    activity.getPackageName() + File.separator + URLUtil.guessFileName(url, null, "video/mp4"));
            // The system shows a notification while the download runs and keeps it after
            // completion.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            downloadManager.enqueue(request);
            Toast.makeText(activity.getApplicationContext(), "Download started", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            CrashReporter.logException(e);
            Toast.makeText(activity.getApplicationContext(), "This video cannot be downloaded", Toast.LENGTH_LONG).show();
        }
    }
}
