/*
 * Clears the activity's dialogShowing flag when the dialog button it is attached to is clicked, so
 * another video can be offered.
 */
package com.lantalia.fbvideodownloader;

import android.content.DialogInterface;

public class CancelButtonListener implements DialogInterface.OnClickListener {

    private final BrowserActivity activity;

    public CancelButtonListener(BrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.dialogShowing = false;
    }
}
