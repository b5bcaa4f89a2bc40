/*
 * Turns each broadcast it receives into a call to the list activity's startRefreshThread; which
 * broadcasts arrive depends on where the receiver is registered.
 */
package com.lantalia.fbvideodownloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Refreshes the list at once when a download completes.
 */
public class DownloadCompleteReceiver extends BroadcastReceiver {

    private final DownloadingListActivity activity;

    public DownloadCompleteReceiver(DownloadingListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.startRefreshThread();
    }
}
