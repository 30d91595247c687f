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

/**
 * Top-level settings. Most entries open a sub-settings activity. This screen also shows premium
 * status and handles Last.fm login, the sleep timer and the language override.
 */
public class UpnpCastSettingsFragment extends SummaryPreferenceFragment {
    private SwitchPreference sleepTimerPreference;

    @Override
    public void a(Bundle savedInstanceState, String rootKey) {
        final FragmentActivity activity = t();
        // Without an activity, the failure is reported and no preferences are inflated or wired.
        if (activity == null) {
            BaseApplication.assertFail();
            return;
        }

        // Every key lookup below depends on this XML, so it must be inflated first.
        e(R.xml.upnpcast_preferences);

        Preference preference;
        preference = a(a(R.string.pref_key_media_browser_settings));
        preference.a(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean a(Preference preference) {
                Intent intent = new Intent(t(), MediaLibrarySettingsActivity.class);
                UpnpCastSettingsFragment.this.a(intent);
                return true;
            }
        });
        preference = a(a(R.string.pref_key_playing_now_settings));
        preference.a(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean a(Preference preference) {
                Intent intent = new Intent(t(), PlayingNowSettingsActivity.class);
                UpnpCastSettingsFragment.this.a(intent);
                return true;
            }
        });
        preference = a(a(R.string.pref_key_queue_settings));
        preference.a(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean a(Preference preference) {
                Intent intent = new Intent(t(), QueueSettingsActivity.class);
                UpnpCastSettingsFragment.this.a(intent);
                return true;
            }
        });
        preference = a(a(R.string.pref_key_chromecast_settings));
        preference.a(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean a(Preference preference) {
                Intent intent = new Intent(t(), ChromecastSettingsActivity.class);
                UpnpCastSettingsFragment.this.a(intent);
                return true;
            }
        });
        preference = a(a(R.string.pref_key_upnpcast_app_upnp_settings));
        preference.a(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean a(Preference preference) {
                Intent intent = new Intent(t(), UpnpSettingsActivity.class);
                UpnpCastSettingsFragment.this.a(intent);
                return true;
            }
        });
        preference = a(a(R.string.pref_key_upnpcast_app_lookandfeel_settings));
        preference.a(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean a(Preference preference) {
                Intent intent = new Intent(t(), UpnpCastLookAndFeelSettingsActivity.class);
                UpnpCastSettingsFragment.this.a(intent);
                return true;
            }
        });
        Preference prefUpgradeToPremium = a(a(R.string.pref_key_upgrade_to_premium));
        prefUpgradeToPremium.a(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean a(Preference preference) {
                PurchaseManager.init(t());
                return true;
            }
        });
        // The premium summary is set only here, when the screen is built. A purchase started from
        // this screen does not change it until the screen is built again.
        if (PurchaseManager.isPurchased(t(), BaseApplication.getAnalyticsIdOf(t().getApplication()))) {
            prefUpgradeToPremium.a(activity.getString(R.string.zmp_you_have_already_upgraded_to_premium));
        } else {
            prefUpgradeToPremium.a((CharSequence) null);
        }

        // Same rule as LastFmSettingsFragment: the login dialog opens only when the switch reads
        // true. It uses the same dialog tag, but the LastFmLoginDialog class.
        preference = a(a(R.string.content_app_pref_key_lastfmscrobbling));
        preference.a(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean a(Preference preference) {
                if (PreferenceManager.a(preference.H()).getBoolean(UpnpCastSettingsFragment.this.a(R.string.content_app_pref_key_lastfmscrobbling), false)) {
                    if (t() != null) {
                        LastFmLoginDialog dialog = new LastFmLoginDialog();
                        dialog.a(t().i(), "lastfmusernamepassword");
                    }
                }

                return true;
            }
        });
        // The cast requires the XML to bind this key to a SwitchPreference. Any other type throws
        // ClassCastException here.
        sleepTimerPreference = (SwitchPreference) a(a(R.string.pref_renderer_sleep_timer_key));
        sleepTimerPreference.a(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean a(Preference preference) {
                // The timer dialog opens only when the stored value is true and the host is an
                // AppCompatActivity.
                if (PreferenceManager.a(preference.H()).getBoolean(UpnpCastSettingsFragment.this.a(R.string.pref_renderer_sleep_timer_key), false)) {
                    FragmentActivity activity = t();
                    if (activity instanceof AppCompatActivity) {
                        SleepTimerDialog.show((AppCompatActivity) activity);
                    }
                }

                return true;
            }
        });
        sleepTimerPreference.a(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean a(Preference pref, Object newValue) {
                // If attempting to disable sleep timer, stop the sleep timer
                if (newValue instanceof Boolean && !((Boolean) newValue)) {
                    SleepTimer.getInstance().stopTimer(t().getApplicationContext());
                    // Refreshed at once, without waiting for the status listener.
                    updateSleepTimerSummary();
                }
                // The change is always accepted, so the switch moves even while a timer is
                // stopped.
                return true;
            }
        });

        preference = a(a(R.string.pref_bcp47_lang_key));
        initSummary(preference);
    }

    @Override
    public boolean applyValue(Preference pref, Object value, boolean sticky) {
        boolean updated = super.applyValue(pref, value, sticky);

        // A language override is applied only for a non-sticky change with a non-null value. The
        // recreate reloads the screen under the new locale. A null value changes nothing, but the
        // superclass result is still returned.
        if (!sticky && pref.C().equals(a(R.string.pref_bcp47_lang_key))) {
            if (value != null) {
                Context c = r();
                LocaleManager.setLocaleOverride(c, value.toString());

                FragmentActivity activity = t();
                if (activity != null) {
                    activity.recreate();
                }
            }
        }

        // Unlike the look-and-feel screen, this passes on the superclass result.
        return updated;
    }

    @Override
    public void k() {
        super.k();
        updateSleepTimerSummary();
        // d() clears this listener, so the two calls must stay paired.
        SleepTimer.getInstance().setStatusListener(t().getApplicationContext(), new Callbacks.CompletionCallback() {
            @Override
            public void onComplete(int returnCode) {
                updateSleepTimerSummary();
            }
        });
    }

    @Override
    public void d() {
        // The listener is cleared, with null context and callback, before the superclass call.
        SleepTimer.getInstance().setStatusListener(null, null);
        super.d();
    }

    /**
     * Called from the status listener as well as from this class. It returns early until the
     * preference has been bound.
     */
    private void updateSleepTimerSummary() {
        if (sleepTimerPreference == null) {
            return;
        }

        SleepTimer sleepTimer = SleepTimer.getInstance();

        final String remainingTime = sleepTimer.getRemainingText();
        String remainingTimeSummary;

        // With no remaining-time text, a dashed placeholder is shown.
        if (remainingTime == null) {
            remainingTimeSummary = "-- -- : -- --";
            sleepTimerPreference.a(remainingTimeSummary);
        } else {
            remainingTimeSummary = remainingTime;
            sleepTimerPreference.a(remainingTimeSummary);
        }

        sleepTimerPreference.e(remainingTime != null);

        if (remainingTime != null) {
            sleepTimer.isStoppingAtSongEnd();
        }
    }

}
