/*
 * Builds the main settings list. Most entries launch a dedicated settings activity, the upgrade
 * entry calls PurchaseManager and shows whether premium is already bought, and the Last.fm entry
 * opens LastFmLoginDialog while scrobbling is stored as on. The sleep-timer switch mirrors
 * SleepTimer: clicking it while on opens SleepTimerDialog, and switching it off stops the timer.
 * Its summary and checked state are refreshed from the timer on resume and through a status
 * listener registered between onResume and onPause. Applying a language value sets a locale
 * override and recreates the activity.
 */
package com.evdelin.app.zooter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v14.preference.SwitchPreference;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceManager;

import com.evdelin.app.radio.R;
import com.evdelin.app.zooter.dialog.LastFmLoginDialog;
import com.evdelin.app.zooter.settings.SleepTimerDialog;
import com.evdelin.app.BaseApplication;
import com.evdelin.mediarenderer.playback.SleepTimer;
import com.evdelin.mediarenderer.ui.settings.ChromecastSettingsActivity;
import com.evdelin.mediarenderer.ui.settings.PlayingNowSettingsActivity;
import com.evdelin.mediarenderer.ui.settings.QueueSettingsActivity;
import com.evdelin.mediarenderer.ui.settings.UpnpSettingsActivity;
import com.evdelin.medialibraryui.settings.MediaLibrarySettingsActivity;
import com.evdelin.preference.SummaryPreferenceFragment;
import com.evdelin.util2.Callbacks;
import com.evdelin.util2.LocaleManager;
import com.evdelin.util2.PurchaseManager;

public class UpnpCastSettingsFragment extends SummaryPreferenceFragment {
    /**
     * Kept so updateSleepTimerSummary can refresh it later; null until onCreatePreferences reaches
     * the sleep-timer lookup.
     */
    private SwitchPreference sleepTimerPreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        final FragmentActivity activity = getActivity();
        // Without an activity the assertion hook fires and no preferences are inflated at all.
        if (activity == null) {
            BaseApplication.assertFail();
            return;
        }

        addPreferencesFromResource(R.xml.upnpcast_preferences);

        Preference preference;
        // Each navigation entry below starts its settings activity and returns true so the click
        // counts as handled; every key must exist in the XML because the lookups are used without
        // null checks.
        preference = findPreference(getString(R.string.pref_key_media_browser_settings));
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), MediaLibrarySettingsActivity.class);
                UpnpCastSettingsFragment.this.startActivity(intent);
                return true;
            }
        });
        preference = findPreference(getString(R.string.pref_key_playing_now_settings));
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), PlayingNowSettingsActivity.class);
                UpnpCastSettingsFragment.this.startActivity(intent);
                return true;
            }
        });
        preference = findPreference(getString(R.string.pref_key_queue_settings));
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), QueueSettingsActivity.class);
                UpnpCastSettingsFragment.this.startActivity(intent);
                return true;
            }
        });
        preference = findPreference(getString(R.string.pref_key_chromecast_settings));
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), ChromecastSettingsActivity.class);
                UpnpCastSettingsFragment.this.startActivity(intent);
                return true;
            }
        });
        preference = findPreference(getString(R.string.pref_key_upnpcast_app_upnp_settings));
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), UpnpSettingsActivity.class);
                UpnpCastSettingsFragment.this.startActivity(intent);
                return true;
            }
        });
        preference = findPreference(getString(R.string.pref_key_upnpcast_app_lookandfeel_settings));
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), UpnpCastLookAndFeelSettingsActivity.class);
                UpnpCastSettingsFragment.this.startActivity(intent);
                return true;
            }
        });
        Preference prefUpgradeToPremium = findPreference(getString(R.string.pref_key_upgrade_to_premium));
        prefUpgradeToPremium.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Tapping the upgrade entry only calls PurchaseManager.init with the current
                // activity.
                PurchaseManager.init(getActivity());
                return true;
            }
        });
        // The summary is decided once, when preferences are built: it says premium is already
        // owned if a purchase is recorded for this app's analytics id, and is cleared otherwise.
        if (PurchaseManager.isPurchased(getActivity(), BaseApplication.getAnalyticsIdOf(getActivity().getApplication()))) {
            prefUpgradeToPremium.setSummary(activity.getString(R.string.zmp_you_have_already_upgraded_to_premium));
        } else {
            prefUpgradeToPremium.setSummary((CharSequence) null);
        }

        preference = findPreference(getString(R.string.content_app_pref_key_lastfmscrobbling));
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Same gate as in LastFmSettingsFragment but with LastFmLoginDialog: it opens only
                // while the stored scrobbling flag reads true and an activity is attached.
                if (PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getBoolean(UpnpCastSettingsFragment.this.getString(R.string.content_app_pref_key_lastfmscrobbling), false)) {
                    if (getActivity() != null) {
                        LastFmLoginDialog dialog = new LastFmLoginDialog();
                        dialog.show(getActivity().getSupportFragmentManager(), "lastfmusernamepassword");
                    }
                }

                return true;
            }
        });
        // The cast requires the sleep-timer key to be a SwitchPreference in the XML; any other
        // type throws ClassCastException here.
        sleepTimerPreference = (SwitchPreference) findPreference(getString(R.string.pref_renderer_sleep_timer_key));
        sleepTimerPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The dialog appears only when the stored flag is true and the host is an
                // AppCompatActivity.
                if (PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getBoolean(UpnpCastSettingsFragment.this.getString(R.string.pref_renderer_sleep_timer_key), false)) {
                    FragmentActivity activity = getActivity();
                    if (activity instanceof AppCompatActivity) {
                        SleepTimerDialog.show((AppCompatActivity) activity);
                    }
                }

                return true;
            }
        });
        sleepTimerPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference pref, Object newValue) {
                // If attempting to disable sleep timer, stop the sleep timer
                if (newValue instanceof Boolean && !((Boolean) newValue)) {
                    SleepTimer.getInstance().stopTimer(getActivity().getApplicationContext());
                    // Refreshing right away replaces the old remaining time with the placeholder
                    // summary.
                    updateSleepTimerSummary();
                }
                // Returning true accepts the change so the new value is persisted; switching on
                // leaves the timer untouched here.
                return true;
            }
        });

        preference = findPreference(getString(R.string.pref_bcp47_lang_key));
        // The language preference gets its summary from the base fragment's summary handling.
        initSummary(preference);
    }

    @Override
    public boolean applyValue(Preference pref, Object value, boolean sticky) {
        boolean updated = super.applyValue(pref, value, sticky);

        // A non-sticky, non-null language value is stored as the locale override and the activity
        // is recreated to show it; a null value changes nothing here. The method returns whatever
        // the base applyValue reported.
        if (!sticky && pref.getKey().equals(getString(R.string.pref_bcp47_lang_key))) {
            if (value != null) {
                Context c = getContext();
                LocaleManager.setLocaleOverride(c, value.toString());

                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.recreate();
                }
            }
        }

        return updated;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing before registering keeps the summary current even if the timer sends no
        // status callback.
        updateSleepTimerSummary();
        // onPause() clears this listener, so the two calls must stay paired.
        SleepTimer.getInstance().setStatusListener(getActivity().getApplicationContext(), new Callbacks.CompletionCallback() {
            @Override
            public void onComplete(int returnCode) {
                updateSleepTimerSummary();
            }
        });
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause so no timer callback updates the preference while the
        // fragment is paused.
        SleepTimer.getInstance().setStatusListener(null, null);
        super.onPause();
    }

    private void updateSleepTimerSummary() {
        // Covers calls that come before onCreatePreferences assigns the switch, or after it
        // returned early without an activity.
        if (sleepTimerPreference == null) {
            return;
        }

        SleepTimer sleepTimer = SleepTimer.getInstance();

        final String remainingTime = sleepTimer.getRemainingText();
        String remainingTimeSummary;

        // The switch follows the timer, not the stored value: with no remaining text the summary
        // becomes the placeholder and the switch is unchecked; with any text, that text becomes
        // the summary and the switch is checked.
        if (remainingTime == null) {
            remainingTimeSummary = "-- -- : -- --";
            sleepTimerPreference.setSummary(remainingTimeSummary);
        } else {
            remainingTimeSummary = remainingTime;
            sleepTimerPreference.setSummary(remainingTimeSummary);
        }

        sleepTimerPreference.setChecked(remainingTime != null);

        if (remainingTime != null) {
            sleepTimer.isStoppingAtSongEnd();
        }
    }

}
