package com.lantalia.fbvideodownloader;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the screens that set a toolbar as their action bar.
 */
public class ToolbarActivity extends AppCompatActivity {
}
