/*
 * Sends an in-process volume-change broadcast through LocalBroadcastManager, using an action named
 * after this class.
 */
package com.evdelin.util;

import android.content.Context;
import android.content.Intent;

public class VolumeBroadcaster {
    static public String systemVolumeAction = "android.media.VOLUME_CHANGED_ACTION";

    static public String extraVolumeLevel = "evk";
    static public String extraVolumeMax = "evmk";

    static public String volumeChangeAction = VolumeBroadcaster.class.getName() + ".ZMP_VOL_CHANGE_BROADCAST_ACTION";

    /**
     * Passes -1 for both values, so the intent carries no volume extras.
     */
    static public void broadcastVolumeChange(Context context) {
        broadcastVolume(context, -1, -1);
    }

    static public void broadcastVolume(Context context, int volumeLevel, int volumeMax) {
        if (context == null) {
            return;
        }
        final android.support.v4.content.LocalBroadcastManager localManager = android.support.v4.content.LocalBroadcastManager.getInstance(context);
        final Intent uiIntent = new Intent(volumeChangeAction);
        // Extras are added only for a usable pair, with a level of at least 0 and a max above 0;
        // otherwise the intent carries only the action.
        if (volumeLevel >= 0 && volumeMax > 0) {
            uiIntent.putExtra(extraVolumeLevel, volumeLevel);
            uiIntent.putExtra(extraVolumeMax, volumeMax);
        }
        localManager.sendBroadcast(uiIntent);
    }
}
