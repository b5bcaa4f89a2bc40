package com.lantalia.fbvideodownloader;

import java.util.ArrayList;

/**
 * Shows the loaded downloads in the list; runs on the UI thread.
 */
public class UpdateDownloadsRunnable implements Runnable {

    private final DownloadingListActivity activity;
    private final ArrayList<DownloadItem> downloads;

    public UpdateDownloadsRunnable(DownloadingListActivity activity, ArrayList<DownloadItem> downloads) {
        this.activity = activity;
        this.downloads = downloads;
    }

    @Override
    public void run() {
        activity.downloadsAdapter.clear();
        activity.downloadsAdapter.addAll(downloads);
    }
}
