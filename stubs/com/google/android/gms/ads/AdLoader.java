/*
 * Part of the Google Mobile Ads stand-in (see MobileAds): the ad service is not rebuilt, so a load
 * finds no ad and reports that to the listener on the main thread, as the real service does.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

final class AdLoader {

    static void load(final AdListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }
}
