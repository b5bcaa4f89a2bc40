/*
 * Lists this app's DownloadManager entries that are still pending, running or paused. onResume
 * registers a download-complete receiver and starts a background thread with
 * RefreshDownloadsRunnable. loadDownloads queries DownloadManager off the UI thread and posts the
 * built list to the UI thread in UpdateDownloadsRunnable. onPause and onDestroy unregister the
 * receiver and interrupt the thread; loadDownloads checks for that interrupt, so a stopped refresh
 * does not post its list.
 */
package com.lantalia.fbvideodownloader;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;

import com.crash.report.CrashReporter;

import fb.fcb4on.downloader.R;

import java.io.File;
import java.util.ArrayList;

@SuppressWarnings("HardCodedStringLiteral")
public class DownloadingListActivity extends ToolbarActivity {

    /**
     * A new thread is made on each onResume and interrupted in onPause and onDestroy.
     */
    private Thread refreshThread;
    DownloadsAdapter downloadsAdapter;
    BroadcastReceiver downloadReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloading_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.downloadingToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        downloadReceiver = new DownloadCompleteReceiver(this);
        ListView currentDownloading = (ListView) findViewById(R.id.current_downloads_listView);
        downloadsAdapter = new DownloadsAdapter(new ArrayList<DownloadItem>(), this);
        currentDownloading.setAdapter(downloadsAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on each resume and unregistered in both onPause and onDestroy; unregistering
        // a receiver twice throws IllegalArgumentException, which the empty catches absorb.
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager
                .ACTION_DOWNLOAD_COMPLETE));
        startRefreshThread();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(downloadReceiver);
        } catch (Exception e) {
        }
        if (refreshThread != null && !refreshThread.isInterrupted()) {
            refreshThread.interrupt();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            unregisterReceiver(downloadReceiver);
        } catch (Exception e) {
        }
        if (refreshThread != null && !refreshThread.isInterrupted()) {
            refreshThread.interrupt();
        }
    }

    public void startRefreshThread() {
        // Interrupt only asks the previous thread to stop; the reference is then replaced by the
        // new thread.
        if (refreshThread != null && !refreshThread.isInterrupted()) {
            refreshThread.interrupt();
        }
        refreshThread = new Thread(new RefreshDownloadsRunnable(this));
        refreshThread.start();
    }

    /**
     * Synchronized on the activity, so overlapping callers build and post their lists one at a
     * time.
     */
    final synchronized void loadDownloads() {
        ArrayList<DownloadItem> downloadingFilesList = new ArrayList<>();

        DownloadManager downloadManager;
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        DownloadManager.Query query = new DownloadManager.Query();
        // The status flags are combined, so the query matches any of the three states.
        query.setFilterByStatus(DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PENDING
                | DownloadManager.STATUS_PAUSED);
        Cursor cursor = downloadManager.query(query);
        if (cursor != null) {
            try {

                if (cursor.moveToFirst()) {
                    int columnIndexId = cursor.getColumnIndex(DownloadManager.COLUMN_ID);
                    int columnIndexTitle = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                    do {
                        // Checked on each row: an interrupted refresh closes the cursor and
                        // returns without posting anything.
                        if (Thread.currentThread().isInterrupted()) {
                            cursor.close();
                            return;
                        }
                        long rowId = cursor.getLong(columnIndexId);
                        String fullName = cursor.getString(columnIndexTitle);
                        if (fullName != null) {
                            // Only paths containing this app's package name are listed, showing
                            // just the part after the last separator, so ".../pkg/clip.mp4"
                            // becomes "clip.mp4". Rows with no local path are listed as "Unknown
                            // file".
                            if (fullName.toLowerCase().contains(getPackageName())) {
                                String name = fullName.substring(fullName.lastIndexOf
                                        (File.separator) + 1);
                                downloadingFilesList.add(new DownloadItem(rowId, name));
                            }
                        } else {
                            downloadingFilesList.add(new DownloadItem(rowId, "Unknown file"));
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                // After an error the cursor is closed if it is still open and the exception is
                // logged; the rows gathered so far are still posted below.
                if (cursor != null) {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
                CrashReporter.logException(e);
            }
        }

        // Thread.currentThread is the refresh thread here, so an interrupt from onPause stops a
        // stale list from reaching the adapter.
        if (!Thread.currentThread().isInterrupted()) {
            this.runOnUiThread(new UpdateDownloadsRunnable(this,
                    downloadingFilesList));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // finish runs first, and the superclass still gets the item afterward.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
