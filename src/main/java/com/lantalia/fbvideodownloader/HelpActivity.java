/*
 * Shows the help screen and starts HelpBackgroundTask on a new thread, while FinishButtonListener
 * handles the OK button. On open, an interstitial is tried under the shared InterstitialAdHolder
 * counter rule, and only while displayCount is below 2. The "show" launch extra decides whether
 * leaving with back tries another ad.
 */
package com.lantalia.fbvideodownloader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.appbrain.AppBrain;
import com.crash.report.CrashReporter;
import com.lantalia.InterstitialAdHolder;

import fb.fcb4on.downloader.R;

@SuppressWarnings("HardCodedStringLiteral")
public class HelpActivity extends Activity {

    boolean showHelpOnLaunch = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        AppBrain.init(this);

        Intent intent = getIntent();
        showHelpOnLaunch = intent.getBooleanExtra("show", false);
        // An ad shows only on an even counter, with the ad loaded and fewer than two displays so
        // far; otherwise the increment is undone so a later screen can try again.
        if (InterstitialAdHolder.adCounter++ % 2 == 0) {
            if (InterstitialAdHolder.interstitial != null && InterstitialAdHolder.interstitial.isLoaded()
                    && InterstitialAdHolder.displayCount < 2) {
                InterstitialAdHolder.interstitial.show();
            } else {
                InterstitialAdHolder.adCounter--;
            }
        }
        // If the thread or button setup throws, the user is sent to StartActivity and this screen
        // closes.
        try {
            new Thread(new HelpBackgroundTask(this)).start();

            findViewById(R.id.ok_finish_button).setOnClickListener(new FinishButtonListener(this));
        } catch (Exception e) {
            startActivity(new Intent(this, StartActivity.class));
            CrashReporter.logException(e);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The superclass already finishes the activity; the ad check afterward runs only when the
        // screen was launched with the show extra.
        super.onBackPressed();
        finish();
        if (showHelpOnLaunch) {
            if (InterstitialAdHolder.adCounter++ % 2 == 0) {
                if (InterstitialAdHolder.interstitial != null && InterstitialAdHolder.interstitial.isLoaded()
                        && InterstitialAdHolder.displayCount < 2) {
                    InterstitialAdHolder.interstitial.show();
                } else {
                    InterstitialAdHolder.adCounter--;
                }
            }
        }
    }
}
