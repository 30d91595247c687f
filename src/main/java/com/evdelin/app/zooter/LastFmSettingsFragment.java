/*
 * Lets the user turn Last.fm scrobbling on from a settings screen and collect the account
 * credentials that go with it. Clicking the scrobbling preference opens the nested login dialog
 * only when the stored flag is on. Cancelling the dialog turns scrobbling off both in
 * LastFmScrobbler and on the visible switch. Confirming passes the credentials to the base dialog,
 * with the password reduced to its MD5 digest, and then tries to open a Last.fm session on a
 * background thread.
 */
package com.evdelin.app.zooter;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v14.preference.SwitchPreference;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

import com.evdelin.app.radio.R;
import com.evdelin.accounts.LastFmScrobbler;
import com.evdelin.dialog.DialogHelper;
import com.evdelin.http.NetworkUtils2;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.ThreadUtils;

public class LastFmSettingsFragment extends PreferenceFragmentCompat {
    private static final String TAG = Logger2.tagFor(LastFmSettingsFragment.class);

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Inflates the same preference XML as UpnpCastSettingsFragment; the scrobbling key looked
        // up below must exist there, since the lookup result is used without a null check.
        addPreferencesFromResource(R.xml.upnpcast_preferences);

        Preference pref;
        pref = findPreference(getString(R.string.content_app_pref_key_lastfmscrobbling));
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The persisted boolean, defaulting to false, gates the dialog: when it reads
                // false the listener only returns true and nothing opens.
                if (PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                        .getBoolean(LastFmSettingsFragment.this.getString(R.string.content_app_pref_key_lastfmscrobbling), false)) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        LastFmLoginDialogFragment dialog = new LastFmLoginDialogFragment();
                        dialog.show(getActivity().getSupportFragmentManager(), "lastfmusernamepassword");
                    }
                }

                // True marks the click as handled by this listener.
                return true;
            }
        });
    }

    public static class LastFmLoginDialogFragment extends DialogHelper.PreferenceCredentialsDialog {

        /**
         * Runs when the user backs out of the login dialog; the stored flag and the switch are
         * both reset so scrobbling is not left on without credentials.
         */
        @Override
        protected void onCancelled(FragmentActivity activity) {
            LastFmScrobbler.setScrobblingEnabled(activity, false);

            // The switch is looked up in whichever fragment currently fills the settings container
            // of UpnpCastSettingsActivity; if that is not a preference fragment, or the key is not
            // a SwitchPreference, only the stored flag is cleared.
            Fragment detailFragment = activity.getSupportFragmentManager().findFragmentById(R.id.upnpcast_activity_settings_fragment);
            if (detailFragment instanceof PreferenceFragmentCompat) {
                PreferenceFragmentCompat preferenceFragment = (PreferenceFragmentCompat) detailFragment;
                PreferenceManager preferenceScreen = preferenceFragment.getPreferenceManager();
                if (preferenceScreen != null) {
                    Preference setting = preferenceScreen.findPreference((CharSequence) activity.getString(R.string.content_app_pref_key_lastfmscrobbling));
                    if (setting instanceof SwitchPreference) {
                        ((SwitchPreference) setting).setChecked(false);
                    }
                }
            }

            // Base cancellation handling runs last, after scrobbling is already off.
            super.onCancelled(activity);
        }

        @Override
        protected String transformPassword(String password) {
            return de.umass.util.StringUtilities.md5(password);
        }

        @Override
        protected void onCredentialsEntered(final FragmentActivity activity, String username, final String passwordMd5) {
            // The base dialog handles the credentials first; the session attempt below runs on a
            // background thread and does not block this call.
            super.onCredentialsEntered(activity, username, passwordMd5);

            ThreadUtils.executeBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Without a network connection no session is attempted and no message is
                        // shown.
                        if (NetworkUtils2.isConnected(activity)) {
                            LastFmScrobbler.createSession(activity.getApplication());
                        }
                    } catch (de.umass.lastfm.CallException e) {
                        Snackbar.make(activity.findViewById(R.id.activity_settings_linearlayout), R.string.zmp_incorrect_username_or_password, Snackbar.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Logger2.error(TAG, "Last.fm auth error: " + e.toString());
                    }
                }
            });
        }

        @Override
        protected String getDialogTitle() {
            return "LAST.FM SCROBBLING";
        }

        /**
         * Resource ids of the preference keys the base dialog uses for the username and the
         * password.
         */
        @Override
        protected int getUsernameKeyResId() {
            return R.string.content_app_pref_key_lastfmscrobbling_username;
        }

        @Override
        protected int getPasswordKeyResId() {
            return R.string.content_app_pref_key_lastfmscrobbling_password;
        }
    }
}
