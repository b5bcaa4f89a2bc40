/*
 * Finishes the activity it was given whenever the view it listens on is clicked.
 */
package com.lantalia.fbvideodownloader;

import android.app.Activity;
import android.view.View;

public class FinishButtonListener implements View.OnClickListener {

    private final Activity activity;

    public FinishButtonListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
