// Stand-in for the ad SDK's start call. No ad service is rebuilt here: it does nothing.
package com.appbrain;

import android.content.Context;

public class AppBrain {

    public static void init(Context context) {
    }
}
