/*
 * Stand-in for Google Mobile Ads (play-services-ads), which no registry here serves. The ad service
 * is not rebuilt: initializing does nothing, and every load fails with no fill (see AdLoader).
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
