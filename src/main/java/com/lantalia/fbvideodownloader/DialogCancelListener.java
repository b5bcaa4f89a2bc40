/*
 * Clears dialogShowing when the dialog is cancelled rather than dismissed by a button, a case that
 * no button listener sees.
 */
package com.lantalia.fbvideodownloader;

import android.content.DialogInterface;

public class DialogCancelListener implements DialogInterface.OnCancelListener {

    private final BrowserActivity activity;

    public DialogCancelListener(BrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.dialogShowing = false;
    }
}
