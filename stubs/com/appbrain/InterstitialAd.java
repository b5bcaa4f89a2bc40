// Stand-in for the ad SDK's interstitial ad. No ad service is rebuilt here: it never loads, so it never shows.
package com.appbrain;

public class InterstitialAd {

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
