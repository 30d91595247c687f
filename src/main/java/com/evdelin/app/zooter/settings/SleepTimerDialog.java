/*
 * Dialog for the shared sleep timer. setupView preselects a duration radio button and the
 * play-last-song checkbox from the timer's current settings. Start reads both controls back and
 * starts the timer. Cancel stops the timer and unchecks the sleep timer switch on the settings
 * screen. Durations are converted between seconds and radio button ids by two private mappings,
 * and Start acts only after setupView has bound the controls.
 */
package com.evdelin.app.zooter.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v14.preference.SwitchPreference;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.evdelin.app.radio.R;
import com.evdelin.app.BaseApplication;
import com.evdelin.dialog.BaseDialogFragment;
import com.evdelin.mediarenderer.playback.SleepTimer;

public class SleepTimerDialog extends BaseDialogFragment {

    /**
     * Bound in setupView. Stays null if setupView returned early for lack of an activity, and then
     * Start does nothing.
     */
    private RadioGroup minutesGroup;
    private CheckBox lastSongCheckBox;


    /**
     * Each call creates and shows a new dialog instance under a fixed tag.
     */
    public static void show(AppCompatActivity activity) {

        FragmentManager fm = activity.getSupportFragmentManager();
        SleepTimerDialog dialog = new SleepTimerDialog ();
        dialog.show(fm, "sleeptimer.dialog.tag");
    }

    @Override
    public void configureBuilder(AlertDialog.Builder builder) {

        Context context = BaseApplication.getAppContext();

        String startTitle = context.getString(R.string.zmp_start);
        String title = context.getString(R.string.pref_renderer_sleep_timer_title);

        builder.setPositiveButton(startTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The activity is fetched at click time because the dialog may have been detached
                // since the builder was configured.
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    applySleepTimer(activity);
                }
            }
        });

        builder.setNegativeButton(R.string.zmp_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel does more than dismiss: it stops any running timer and brings the
                // settings switch back in line.
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    resetSleepTimerSwitch(activity);
                }
            }
        });

        builder.setTitle(title);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.dialog_sleep_timer;
    }

    @Override
    public void setupView(AlertDialog dialog, View view, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        SleepTimer timer = SleepTimer.getInstance();

        minutesGroup = view.findViewById(R.id.dialog_sleep_timer_minutes_radiogroup);
        // The preselection reflects the timer's stored duration, not a fixed default.
        int seconds = timer.getDurationSeconds(activity);
        minutesGroup.check( minutesToButtonId(seconds) );

        lastSongCheckBox =  view.findViewById(R.id.dialog_sleep_timer_playlastsongtoend_cb);
        boolean playToEnd = timer.getPlayToEnd(activity);
        lastSongCheckBox.setChecked(playToEnd);
    }

    protected void resetSleepTimerSwitch(FragmentActivity activity) {
        // On cancel kill the sleeper timer and reset the switch
        SleepTimer timer = SleepTimer.getInstance();
        timer.stopTimer(activity.getApplicationContext());
        // The switch can only be reached when the settings fragment is hosted in this activity. If
        // that fragment is absent, has no preference manager, or the preference is not a
        // SwitchPreference, only the timer stop takes effect.
        Fragment settingsFragment = activity.getSupportFragmentManager()
                .findFragmentById(R.id.upnpcast_activity_settings_fragment);
        if (settingsFragment instanceof PreferenceFragmentCompat) {
            PreferenceManager manager = ((PreferenceFragmentCompat) settingsFragment)
                    .getPreferenceManager();
            if (manager != null) {
                Preference uiPreference = manager.findPreference
                        (activity.getString(R.string.pref_renderer_sleep_timer_key));
                if (uiPreference instanceof SwitchPreference) {
                    ((SwitchPreference) uiPreference).setChecked(false);
                }
            }
        }
    }

    protected void applySleepTimer(FragmentActivity activity) {
        // Guards against Start being pressed when setupView returned early without binding the
        // controls.
        if (minutesGroup == null || lastSongCheckBox == null) {
            return;
        }

        int checkedId = minutesGroup.getCheckedRadioButtonId();
        // The checked button id is converted to seconds; for example, the 30-minute button gives
        // 1800.
        int seconds = buttonIdToMinutes(checkedId);
        boolean playToEnd = lastSongCheckBox.isChecked();

        SleepTimer timer = SleepTimer.getInstance();
        timer.startTimer(activity.getApplicationContext(), seconds, playToEnd);
    }

    /**
     * Maps a duration in seconds to the smallest offered choice that covers it. 900 or less picks
     * 15 minutes, up to 1800 picks 30, up to 3600 picks 60 and up to 5400 picks 90. For example,
     * 2700 seconds selects the 60-minute button. Anything longer than 5400 falls back to the
     * 15-minute button.
     */
    private int minutesToButtonId(int seconds) {

        if (seconds <= 15 * 60) {
            return R.id.dialog_sleep_timer_minutes_15;
        } else if (seconds <= 30 * 60) {
            return R.id.dialog_sleep_timer_minutes_30;
        } else if (seconds <= 60 * 60) {
            return R.id.dialog_sleep_timer_minutes_60;
        } else if (seconds <= 90 * 60) {
            return R.id.dialog_sleep_timer_minutes_90;
        }
        return R.id.dialog_sleep_timer_minutes_15;
    }

    /**
     * Returns seconds for a button id; for example, the 90-minute button gives 5400.
     */
    private int buttonIdToMinutes(int buttonId) {

        if (buttonId == R.id.dialog_sleep_timer_minutes_15) {
            return 15 * 60;
        } else if (buttonId == R.id.dialog_sleep_timer_minutes_30) {
            return 30 * 60;
        } else if (buttonId == R.id.dialog_sleep_timer_minutes_60) {
            return 60 * 60;
        } else if (buttonId == R.id.dialog_sleep_timer_minutes_90) {
            return 90 * 60;
        }
        return 15;
    }
}
