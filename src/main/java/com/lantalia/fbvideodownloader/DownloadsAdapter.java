/*
 * Shows DownloadItems as one-line text rows through their toString, and reports each row's id as
 * the item's download row id rather than its position.
 */
package com.lantalia.fbvideodownloader;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class DownloadsAdapter extends ArrayAdapter<DownloadItem> {

    public DownloadsAdapter(ArrayList<DownloadItem> downloads, Context context) {
        super(context, android.R.layout.simple_list_item_1, downloads);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).rowId;
    }
}
