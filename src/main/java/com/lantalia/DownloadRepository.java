/*
 * Lazily creates one DownloadCache on the first call and returns that same instance afterwards;
 * synchronization keeps concurrent first calls from creating two.
 */
package com.lantalia;

import android.content.Context;

public final class DownloadRepository {

    private static DownloadCache instance;

    private DownloadRepository() {
    }

    public static synchronized DownloadCache getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadCache();
        }
        return instance;
    }
}
