/*
 * Meant for its own thread: it calls loadDownloads, then sleeps one second. An interrupt during
 * the sleep ends it through the catch, and one during loading ends it at the next loop check.
 */
package com.lantalia.fbvideodownloader;

/**
 * Reloads the running downloads every second until its thread is interrupted.
 */
public class RefreshDownloadsRunnable implements Runnable {

    private final DownloadingListActivity activity;

    public RefreshDownloadsRunnable(DownloadingListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            activity.loadDownloads();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
