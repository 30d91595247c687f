/*
 * Shows the queue preferences and fills in the summaries of the save-queue-on-exit and
 * shuffle-and-repeat-icon options when the screen is created.
 */
package com.evdelin.mediarenderer.ui.settings;

import android.os.Bundle;
import android.support.v7.preference.Preference;

import com.evdelin.mediarenderer.R;
import com.evdelin.mediarenderer.playback3.PlayingNowPrefs;
import com.evdelin.preference.SummaryPreferenceFragment;
import com.evdelin.queue.PlayerController;

public class QueueSettingsFragment extends SummaryPreferenceFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.queue_preferences);
        initSummary(findPreference(getString(R.string.pref_key_save_queue_on_exit)));
        initSummary(findPreference(getString(R.string.pref_key_queue_screen_show_shuffle_repeat_icons)));
    }

    @Override
    public boolean applyValue(Preference pref, Object value, boolean isSummaryInit) {
        super.applyValue(pref, value, isSummaryInit);

        // During summary initialization only the base class's summary work runs; any other call
        // also tells PlayingNowPrefs which key changed.
        if (!isSummaryInit) {
            PlayingNowPrefs.onPreferenceChanged(pref.getKey());

            if (pref.getKey().equals(getString(R.string.pref_key_save_queue_on_exit))) {
                PlayerController.getInstance().setShuffle(Boolean.valueOf(value.toString()));
            }
        }
        return true;
    }
}
