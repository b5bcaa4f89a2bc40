package com.lantalia;

import com.appbrain.InterstitialAd;

/**
 * The interstitial ad shared by the screens, with the counters that space out its showings.
 */
public class InterstitialAdHolder {

    public static int adCounter = 0;
    public static int displayCount = 0;
    public static InterstitialAd interstitial;
}
