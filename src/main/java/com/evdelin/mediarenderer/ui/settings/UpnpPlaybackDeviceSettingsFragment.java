/*
 * Edits the per-route settings of one UPnP renderer, whose route ID comes from the hosting
 * UpnpPlaybackDeviceSettingsActivity. onCreatePreferences loads four checkboxes from route
 * settings stored under the route ID plus a suffix such as "_gapless", and loads the maximum
 * volume from UpnpSettings. applyValue writes user changes back under the same suffixes. The
 * gapless option is disabled while duration-based track advance is on, and updateGaplessState runs
 * again whenever that setting changes.
 */
package com.evdelin.mediarenderer.ui.settings;

import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;

import com.evdelin.activity.HelpActivity;
import com.evdelin.app.BaseApplication;
import com.evdelin.mediarenderer.R;
import com.evdelin.mediarenderer.playback2.RouteUtil;
import com.evdelin.mediarenderer.playback3.UpnpSettings;
import com.evdelin.preference.SummaryPreferenceFragment;
import com.evdelin.util2.NumberParser;

public class UpnpPlaybackDeviceSettingsFragment extends SummaryPreferenceFragment {
    /**
     * The keys start empty and are filled in onCreatePreferences; applyValue ignores empty
     * preference keys, so none of them can match before then.
     */
    private String gaplessKey = "";
    private String eventModeKey = "";
    private String hardwareVolumeKey = "";
    private String maxVolumeKey = "";
    private String durationTrackAdvanceKey = "";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        android.support.v4.app.FragmentActivity activity = getActivity();
        // A null activity fails the assertion and leaves the screen without preferences.
        UpnpPlaybackDeviceSettingsActivity upnpActivity = (UpnpPlaybackDeviceSettingsActivity) activity;
        if (upnpActivity == null) {
            BaseApplication.assertFail();
            return;
        }

        addPreferencesFromResource(R.xml.upnp_playback_device_preferences);

        String routeId = upnpActivity.getRouteId();
        if (routeId == null) {
            BaseApplication.assertFail();
            return;
        }

        gaplessKey = getString(R.string.pref_key_upnp_playback_device_gapless);
        eventModeKey = getString(R.string.pref_key_upnp_playback_device_event_mode_enabled);
        hardwareVolumeKey = getString(R.string.pref_key_upnp_playback_device_hrdwr_volume_ctrl_enabled);
        maxVolumeKey = getString(R.string.pref_key_upnp_playback_device_max_volume);
        durationTrackAdvanceKey = getString(R.string.pref_key_upnp_playback_device_duration_track_advance_enabled);

        // Defaults when the route has no stored value: gapless and duration track advance off,
        // eventing and hardware volume on.
        bindSetting(activity, routeId, "_gapless",
                R.string.pref_key_upnp_playback_device_gapless, false);
        bindSetting(activity, routeId, "_eventing",
                R.string.pref_key_upnp_playback_device_event_mode_enabled, true);
        bindSetting(activity, routeId, "_volume",
                R.string.pref_key_upnp_playback_device_hrdwr_volume_ctrl_enabled, true);
        bindSetting(activity, routeId, "_duration_ta",
                R.string.pref_key_upnp_playback_device_duration_track_advance_enabled, false);

        Preference pref = findPreference(maxVolumeKey);
        if (pref instanceof ListPreference) {
            int maxVolume = UpnpSettings.getMaxVolume(activity, routeId);
            // A positive stored volume becomes its text, so 80 gives "80"; zero or less becomes
            // null, which leaves no list entry selected.
            String summary = (maxVolume > 0) ? "" + maxVolume : null;
            ((ListPreference)pref).setValue(summary);
            applySummary(pref, summary);
        }

        Preference infoPreference = findPreference(getString(R.string.pref_upnp_renderer_settings_help));
        if (infoPreference != null) {
            infoPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    android.support.v4.app.FragmentActivity activity = getActivity();
                    if (activity != null) {
                        HelpActivity.start(activity, "help/upnp_renderer_settings.html");
                    }
                    return false;
                }
            });
        }

        // Runs last so the gapless checkbox matches the stored duration track advance setting when
        // the screen opens.
        updateGaplessState(activity, routeId);
    }

    /**
     * Reads the route's stored boolean for this suffix, falling back to defaultValue, and sets the
     * checkbox whose key string is idRes.
     */
    private void bindSetting(android.support.v4.app.FragmentActivity activity, String routeId, String settingSuffix, int idRes, boolean defaultValue) {
        boolean checked = RouteUtil.getRouteSetting(activity, routeId, settingSuffix, defaultValue);
        setCheckBoxChecked(idRes, checked);
    }

    @Override
    public boolean applyValue(Preference pref, Object value, boolean isSummaryInit) {
        // A null value, a wrong host, a missing route ID or an empty key leaves stored settings
        // untouched.
        if (value == null) {
            return true;
        }

        android.support.v4.app.FragmentActivity activity = getActivity();
        if (!(activity instanceof UpnpPlaybackDeviceSettingsActivity)) {
            return true;
        }

        String routeId = ((UpnpPlaybackDeviceSettingsActivity) activity).getRouteId();
        if (routeId == null) {
            return true;
        }

        String id = pref.getKey();
        if (id == null || id.isEmpty()) {
            return true;
        }

        // Max volume is handled before the isSummaryInit check because its summary is built from
        // the list entry even on first display. It is saved only on a real change and only when it
        // parses to a positive number: "75" stores 75, while text that fails to parse gives -1 and
        // is dropped.
        if (id.equals(maxVolumeKey)) {
            updateMaxVolumeSummary(activity, pref, value);
            if (!isSummaryInit) {
                int maxVolume = NumberParser.parseIntOr(value.toString(), -1);
                if (maxVolume > 0) {
                    UpnpSettings.setMaxVolume(activity, routeId, maxVolume);
                }
            }
            return true;
        }

        if (isSummaryInit) {
            return true;
        }

        if (id.equals(gaplessKey)) {
            saveBooleanSetting("_gapless", value);

        } else if (id.equals(eventModeKey)) {
            saveBooleanSetting("_eventing", value);

        } else if (id.equals(hardwareVolumeKey)) {
            saveBooleanSetting("_volume", value);

        } else if (id.equals(durationTrackAdvanceKey)) {
            saveBooleanSetting("_duration_ta", value);
            // Refreshed after saving, so UpnpSettings.isDurationTa reads the new value.
            updateGaplessState(activity, routeId);
        }

        return true;
    }

    /**
     * Looks the route ID up again instead of taking it as a parameter; a wrong host or missing ID
     * skips the save, and a failure while saving is reported through assertFailWith.
     */
    private void saveBooleanSetting(String settingSuffix, Object value) {
        android.support.v4.app.FragmentActivity activity = getActivity();
        if (!(activity instanceof UpnpPlaybackDeviceSettingsActivity)) {
            return;
        }

        String routeId = ((UpnpPlaybackDeviceSettingsActivity) activity).getRouteId();
        if (routeId == null) {
            return;
        }

        try {
            // Boolean.valueOf gives true only for "true" in any letter case, so any other text is
            // saved as false.
            RouteUtil.setRouteSetting(activity, routeId, settingSuffix, Boolean.valueOf(value.toString()));
        } catch (Exception e) {
            BaseApplication.assertFailWith(e);
        }
    }

    /**
     * While duration track advance is on, the gapless checkbox is disabled and its summary
     * switches to the disabled text.
     */
    private void updateGaplessState(android.support.v4.app.FragmentActivity activity, String routeId) {
        boolean isDurationTa = UpnpSettings.isDurationTa(activity, routeId);
        Preference pref = findPreference(getString(R.string.pref_key_upnp_playback_device_gapless));
        if (pref != null) {
            pref.setEnabled(!isDurationTa);
            pref.setSummary(isDurationTa ? R.string.pref_summary_upnp_playback_device_gapless_disabled
                        : R.string.pref_summary_upnp_playback_device_gapless);
        }
    }

    private void updateMaxVolumeSummary(android.support.v4.app.FragmentActivity activity, Preference pref, Object value) {
        if (pref instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) pref;
            String entry = getListEntry(listPreference, value);

            if (entry != null) {
                // ListPreference uses its summary as a format string, so each literal % in the
                // entry is doubled to show as a single %.
                String summaryValue = entry.replace("%", "%%");
                pref.setSummary(activity.getString(R.string.pref_summary_upnp_playback_device_max_volume)
                        + "\n" + summaryValue);
            } else {
                // If no entry matches the value, the assertion fails and the summary is left
                // unchanged.
                BaseApplication.assertFail();
            }
        }
    }
}
