package com.evdelin.medialibraryui.settings;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.preference.Preference;

import com.evdelin.medialibraryui.R;
import com.evdelin.preference.SummaryPreferenceFragment;
import com.evdelin.util2.Analytics;

/**
 * Preference screen for the media library UI settings. When persist is false, an applied value
 * also clears the settings helper's cached values.
 */
public class MediaLibrarySettingsFragment extends SummaryPreferenceFragment {

    /**
     * Creates the {@link android.support.v7.preference.PreferenceScreen} containing
     * {@link Preference} instances for the given rootKey path,
     * or the top of the hierarchy for a {@code null} rootKey.
     * For preferences with nested sub-trees, such as a
     * {@link android.support.v7.preference.PreferenceCategory}  or
     * {@link android.support.v7.preference.PreferenceScreen},
     * a new {@link android.support.v7.preference.PreferenceScreen} must be created with a
     * {@link android.content.Context} obtained from the passed in {@code Context},
     * and added to the appropriate hierarchy by the callback method.
     *
     * @param savedInstanceState If the fragment is being re-created from
     *                           a previous saved state, this is the state.
     * @param rootKey            If non-null, this preference fragment should be rooted at the
     *                           {@link Preference} with this key.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.media_library_preferences);

        // Only keys listed here get initSummary. A preference added to the XML without a line here
        // is left out of it.
        initSummary(findPreference(getString(R.string.pref_media_library_layout_type_key)));
        initSummary(findPreference(getString(R.string.pref_media_library_listview_album_layout_key)));
        initSummary(findPreference(getString(R.string.pref_media_libraryui_listitem_prefix_title_with_tracknum_key)));
        initSummary(findPreference(getString(R.string.pref_media_libraryui_listheader_buttonstyle_key)));
        initSummary(findPreference(getString(R.string.pref_media_libraryui_listheader_image_visibility_key)));
        initSummary(findPreference(getString(R.string.pref_media_libraryui_listheader_default_image_source_key)));
        initSummary(findPreference(getString(R.string.pref_media_libraryui_albumheader_buttonstyle_key)));
        initSummary(findPreference(getString(R.string.pref_media_libraryui_albumheader_image_visibility_key)));
        initSummary(findPreference(getString(R.string.pref_media_libraryui_albumheader_extradetails_showhide_key)));
        initSummary(findPreference(getString(R.string.pref_media_libraryui_list_showcomposer_key)));
    }

    @Override
    public boolean applyValue(Preference preference, Object newValue, boolean persist) {
        // The superclass applies the value first. The cache reset and tracking below run after it.
        super.applyValue(preference, newValue, persist);

        // Clearing the caches makes the helper's getters read SharedPreferences again on their
        // next call, and raises its change count by one.
        if (!persist) {
            // Clear any cached values.
            MediaLibrarySettingsHelper.resetCachedSettings(preference.getKey());
        }
        // When activity is null, the layout-type check and tracking are skipped, but the method
        // still returns true.
        Activity activity = getActivity();
        if (activity != null) {
            String keyLayoutType = preference.getKey();
            if (keyLayoutType.equals(activity.getString(
                    R.string.pref_media_library_layout_type_key))) {
                // newValue must be non-null for the layout type key, because toString() is called
                // on it.
                trackLayoutChange(Analytics.create(activity), newValue.toString());
            }
        }
        return true;
    }

    public static void trackLayoutChange(Analytics analytics, String layoutType) {
    }
}
