/*
 * Start screen: its button opens the browser screen, and on creation it opens the help screen
 * until the help-shown preference has been stored.
 */
package com.lantalia.fbvideodownloader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import fb.fcb4on.downloader.R;

@SuppressWarnings("deprecation")
public class StartActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        findViewById(R.id.start_button).setOnClickListener(this);

        // The preference defaults to false, so a first launch opens help with the extra show=true;
        // once HelpBackgroundTask has stored true, help is skipped.
        if (!PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(HelpBackgroundTask.HELP_SHOWN, false)) {
            Intent helpIntent = new Intent(this, HelpActivity.class);
            helpIntent.putExtra("show", true);
            startActivity(helpIntent);
        }
    }

    @Override
    public void onClick(View view) {
        startActivity(new Intent(this, BrowserActivity.class));
    }
}
