package com.lantalia.fbvideodownloader;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Records that the help has been shown, so that the start screen opens it on the first launch only.
 */
@SuppressWarnings("deprecation")
public class HelpBackgroundTask implements Runnable {

    static final String HELP_SHOWN = "help_shown";

    private final Context context;

    public HelpBackgroundTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void run() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(HELP_SHOWN, true).commit();
    }
}
