// Stand-in for the ad SDK's start call. No ad service is rebuilt here: it does nothing.
package com.appbrain;

import android.app.Activity;

public class h_2 {

    public static void a(Activity activity) {
    }
}
