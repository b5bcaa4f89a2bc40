// Stand-in, not a decoder: the app hides its own strings and they stay hidden here.
// Each text is returned as given; the key is the package name.
package com.lantalia.fbvideodownloader;

import android.content.Context;

public class KeyDecoder {

    public static String deriveKey(Context context) {
        return context.getPackageName();
    }

    public static String decode(String text, String key) {
        return text;
    }

    public static String decodeAlternate(String text, String key) {
        return text;
    }
}
