/*
 * Pairs a download's row id with its display name; toString gives the name so that list rows show
 * it.
 */
package com.lantalia.fbvideodownloader;

public class DownloadItem {

    final long rowId;
    final String name;

    public DownloadItem(long rowId, String name) {
        this.rowId = rowId;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
