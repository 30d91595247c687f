/*
 * Stand-in for Google Mobile Ads' ad listener (see MobileAds). The stand-in ads only ever call
 * onAdFailedToLoad.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
