package com.lantalia.fbvideodownloader;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class WatchButtonListener implements DialogInterface.OnClickListener {

    private final BrowserActivity activity;
    private final String url;

    public WatchButtonListener(BrowserActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.dialogShowing = false;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/*");
        // When no app can handle the intent, startActivity throws ActivityNotFoundException; a
        // toast reports this instead of crashing.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity.getApplicationContext(), "No video player found", Toast.LENGTH_LONG).show();
        }
    }
}
