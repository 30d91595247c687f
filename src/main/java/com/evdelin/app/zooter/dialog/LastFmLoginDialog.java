package com.evdelin.app.zooter.dialog;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.support.v14.preference.SwitchPreference;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.view.View;

import com.evdelin.app.radio.R;
import com.evdelin.app.BaseApplication;
import com.evdelin.dialog.DialogHelper.PreferenceCredentialsDialog;
import com.evdelin.http.NetworkUtils2;
import com.evdelin.accounts.LastFmScrobbler;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.ThreadUtils;

import lastfm.api.util.PasswordEncoder;

/**
 * Credentials dialog for Last.fm scrobbling. The entered password is encoded, and a session is
 * attempted once credentials are entered.
 */
public class LastFmLoginDialog extends PreferenceCredentialsDialog {

    private final String tag = Logger2.tagFor(LastFmLoginDialog.class);

    @Override
    protected String getDialogTitle() {
        Context context = BaseApplication.getAppContext();
        return context.getString(R.string.content_app_pref_title_lastfmscrobbling);
    }

    @Override
    protected String transformPassword(String readPassword) {
        return PasswordEncoder.encode(readPassword);
    }

    @Override
    protected void onCredentialsEntered(FragmentActivity activity, String username, String password) {
        // Base handling runs first. The session attempt then runs on a background thread because
        // it needs the network.
        super.onCredentialsEntered(activity, username, password);

        final FragmentActivity originalActivity = activity;
        ThreadUtils.executeBackground( new Runnable() {
            @Override
            public void run() {
                try {
                    // With no connection, no session is attempted and nothing is shown.
                    if (NetworkUtils2.isConnected(originalActivity)) {
                        // Force creating a session
                        LastFmScrobbler.createSession(originalActivity.getApplication());
                    }
                } catch (de.umass.lastfm.CallException le) {
                    // A CallException is reported as a wrong username or password on the
                    // settings layout. Any other failure is only logged.
                    View anchorView = originalActivity.findViewById(R.id.activity_settings_linearlayout);
                    Snackbar.make( anchorView, R.string.zmp_incorrect_username_or_password,
                            Snackbar.LENGTH_LONG).show();
                } catch (Exception ex) {
                    Logger2.error(tag, "Last.fm auth error: " + ex.toString());
                }
            }
        });
    }

    @Override
    protected int getUsernameKeyResId() {
        return R.string.content_app_pref_key_lastfmscrobbling_username;
    }

    @Override
    protected int getPasswordKeyResId() {
        return R.string.content_app_pref_key_lastfmscrobbling_password;
    }

    @Override
    protected void onCancelled(FragmentActivity activity) {
        // Cancelling turns scrobbling off and unchecks the matching switch, so the screen agrees
        // with the stored flag.
        LastFmScrobbler.setScrobblingEnabled(activity, false);
        Fragment settingsFragment = activity.getSupportFragmentManager()
                .findFragmentById(R.id.upnpcast_activity_settings_fragment);
        // The switch is changed only when a PreferenceFragmentCompat holds a SwitchPreference for
        // the key. Otherwise only the stored flag changes.
        if (settingsFragment instanceof PreferenceFragmentCompat) {
            PreferenceManager manager = ((PreferenceFragmentCompat) settingsFragment).getPreferenceManager();
            if (manager != null) {
                Preference uiPreference = manager.findPreference
                        (activity.getString(R.string.content_app_pref_key_lastfmscrobbling));
                if (uiPreference instanceof SwitchPreference) {
                    ((SwitchPreference) uiPreference).setChecked(false);
                }
            }
        }
        // Base cancel handling runs last, after the switch is reset.
        super.onCancelled(activity);
    }
}
