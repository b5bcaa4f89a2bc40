/*
 * Checks the first-launch flow. A new start screen opens help with show=true, and its button opens
 * the browser. After the help screen has run, the stored flag makes a later start screen open
 * nothing.
 */
package com.lantalia.fbvideodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import fb.fcb4on.downloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartAndHelpTest {

    /**
     * The test application's default preferences, the same store that StartActivity reads and
     * HelpBackgroundTask writes.
     */
    private final SharedPreferences preferences =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void firstLaunchShowsHelpAndButtonOpensBrowser() {
        StartActivity activity = Robolectric.setupActivity(StartActivity.class);
        ShadowActivity start = shadowOf(activity);
        Intent help = start.getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertTrue(help.getBooleanExtra("show", false));

        activity.findViewById(R.id.start_button).performClick();
        assertEquals(BrowserActivity.class.getName(), start.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void helpRecordsItWasShownAndOkFinishes() throws InterruptedException {
        HelpActivity help = Robolectric.setupActivity(HelpActivity.class);
        // The flag may be stored by a background task, so the test polls for up to five seconds
        // before going on.
        for (int i = 0; i < 50 && !preferences.getBoolean(HelpBackgroundTask.HELP_SHOWN, false); i++) {
            Thread.sleep(100);
        }
        help.findViewById(R.id.ok_finish_button).performClick();
        assertTrue(help.isFinishing());

        // With the flag stored, a new start screen starts no activity at all.
        assertNull(shadowOf(Robolectric.setupActivity(StartActivity.class)).getNextStartedActivity());
    }
}
