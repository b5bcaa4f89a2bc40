// Stand-in for the crash reporting service: it writes the exception to the Android log.
package com.crash.report;

import android.util.Log;

public class CrashReporter {

    public static void logException(Throwable throwable) {
        Log.e("CrashReporter", "Exception reported", throwable);
    }
}
