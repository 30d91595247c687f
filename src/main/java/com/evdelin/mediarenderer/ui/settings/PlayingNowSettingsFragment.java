/*
 * Builds the now-playing settings screen and lets the SummaryPreferenceFragment base keep
 * summaries current through initSummary and applyValue. applyValue handles two keys itself: the
 * volume slider increment gets a two-line summary, and the bookmarking switch clears a cache when
 * changed. Other real changes, including the increment, are passed to PlayingNowPrefs.
 */
package com.evdelin.mediarenderer.ui.settings;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;

import com.evdelin.accounts.BookmarkManager;
import com.evdelin.activity.HelpActivity;
import com.evdelin.mediarenderer.R;
import com.evdelin.mediarenderer.playback3.PlayingNowPrefs;
import com.evdelin.preference.SummaryPreferenceFragment;
import com.evdelin.util2.NumberParser;

public class PlayingNowSettingsFragment extends SummaryPreferenceFragment {
    
    /**
     * Both start empty so the equals checks in applyValue work before onCreatePreferences assigns
     * them.
     */
    String volumeIncrementKey = "";
    String bookmarkingKey = "";
    
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.now_playing_preferences);

        initSummary(findPreference(getString(R.string.pref_renderer_playingnow_showcomposer_key)));
        initSummary(findPreference(getString(R.string.pref_playing_now_background_image_key)));
        initSummary(findPreference(getString(R.string.pref_playing_now_show_format_info_key)));
        initSummary(findPreference(getString(R.string.pref_key_playing_now_volume_controls)));
        initSummary(findPreference(getString(R.string.pref_key_playing_now_show_cc_gapless_indicator)));
        initSummary(findPreference(getString(R.string.pref_key_playing_now_foreground_image_size)));

        // Assigned before initSummary so that applyValue can recognise the key if it is called
        // during that setup.
        volumeIncrementKey = getString(R.string.pref_key_playing_now_volume_slider_increment);
        initSummary(findPreference(volumeIncrementKey));
        
        initSummary(findPreference(getString(R.string.pref_key_playing_now_show_volume_level_popup)));
        initSummary(findPreference(getString(R.string.pref_key_playing_now_show_album)));
        initSummary(findPreference(getString(R.string.pref_key_playing_now_show_year)));
        
        bookmarkingKey = getString(R.string.pref_key_playing_now_bookmarking_enabled);
        initSummary(findPreference(bookmarkingKey));

        findPreference(getString(R.string.pref_now_playing_settings_help)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return false;
                }

                HelpActivity.start(activity, "help/now_playing_settings.html");
                return false;
            }
        });
    }

    @Override
    public boolean applyValue(Preference preference, Object objValue, boolean isStart) {
        if (volumeIncrementKey.equals(preference.getKey())) {
            // Unparseable text gives -1. Example: "5" gives a summary of the fixed description, a
            // newline, then the list entry label for "5"; "abc" returns false, leaving the summary
            // unchanged and skipping the change notice.
            int numericValue = NumberParser.parseIntOr(objValue.toString(), -1);
            if (numericValue >= 0) {
                String summary = preference.getContext().getString(R.string.pref_summary_playing_now_volume_slider_increment);
                summary += "\n" + getListEntry((ListPreference)preference, objValue);
                preference.setSummary(summary);
            }
            else {
                return false;
            }
        }
        else if (bookmarkingKey.equals(preference.getKey())) {
            // The cache is reset only on real changes; returning here also skips the summary
            // update and the PlayingNowPrefs notice.
            if (!isStart) {
                BookmarkManager.resetEnabledCache();
            }
            return true;
        }
        else {
            super.applyValue(preference, objValue, isStart);
        }
        
        // isStart marks the setup pass, which must not be reported as a change.
        if (!isStart) {
            PlayingNowPrefs.onPreferenceChanged(preference.getKey());
        }
        
        return true;
    }
}
