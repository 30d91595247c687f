/*
 * Helpers over PlaybackStateCompat that classify state codes as active, name them for logging, and
 * compare a candidate state with the last broadcast one. The comparison lets callers decide
 * whether a new broadcast is needed or whether only the timestamp has moved.
 */
package com.evdelin.accounts;

import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

public class PlaybackStates {

    /**
     * A null state counts as inactive.
     */
    public static boolean isActive(PlaybackStateCompat state) {
        if (state == null)
            return false;

        int stateCode = state.getState();
        boolean isActive = isActiveState(stateCode);

        return isActive;
    }


    // returns 3 = different, 2 = only the update time differs, 1 = same
    public static int validateState(PlaybackStateCompat lastBroadcastedState, int state, long pos, int error, String errorMsg, long duration, long updateTime) {

        // Fields are checked in this order: state, position, error code, error message, duration.
        // The first mismatch returns 3. Duration is compared only when the last state has extras,
        // and a missing key reads as -999. Update times within 1000 ms count as equal. For
        // example, with a last time of 10000, a new time of 10800 returns 1 and 11500 returns 2.
        if (lastBroadcastedState == null)
            return 3;

        if (lastBroadcastedState.getState() != state)
            return 3;

        if (lastBroadcastedState.getPosition() != pos)
            return 3;

        if (lastBroadcastedState.getErrorCode() != error)
            return 3;

        if (!TextUtils.equals(lastBroadcastedState.getErrorMessage(), errorMsg))
            return 3;

        if (lastBroadcastedState.getExtras() != null &&
                lastBroadcastedState.getExtras().getLong("MS.PLAYBACK_STATE_EXTRAS_DURATION", -999L) != duration)
            return 3;

        if (Math.abs(lastBroadcastedState.getLastPositionUpdateTime() - updateTime) > 1000)
            return 2;

        return 1;
    }

    /**
     * Any code not listed, for example skipping or rewinding states, yields "STATE_?".
     */
    public static String stateName(int state) {
        switch (state) {
            case PlaybackStateCompat.STATE_PLAYING:
                return "STATE_PLAYING";
            case PlaybackStateCompat.STATE_BUFFERING:
                return "STATE_BUFFERING";
            case PlaybackStateCompat.STATE_CONNECTING:
                return "STATE_CONNECTING";
            case PlaybackStateCompat.STATE_ERROR:
                return "STATE_ERROR";
            case PlaybackStateCompat.STATE_NONE:
                return "STATE_NONE";
            case PlaybackStateCompat.STATE_PAUSED:
                return "STATE_PAUSED";
            case PlaybackStateCompat.STATE_STOPPED:
                return "STATE_STOPPED";
            default:
                return "STATE_?";
        }
    }

    /**
     * Only PLAYING, BUFFERING and CONNECTING count as active; every other code, including unknown
     * ones, is inactive.
     */
    public static boolean isActiveState(int state) {

        boolean isMagnetronActive;
        switch (state) {
            case PlaybackStateCompat.STATE_PLAYING:
            case PlaybackStateCompat.STATE_BUFFERING:
            case PlaybackStateCompat.STATE_CONNECTING:
                isMagnetronActive = true;
                break;
            case PlaybackStateCompat.STATE_ERROR:
            case PlaybackStateCompat.STATE_NONE:
            case PlaybackStateCompat.STATE_PAUSED:
            case PlaybackStateCompat.STATE_STOPPED:
                isMagnetronActive = false;
                break;
            default:
                isMagnetronActive = false;
        }

        return isMagnetronActive;
    }
}
