/*
 * Preference screen for one UPnP media library device. It shows the current music and albums
 * folder sections and the album-track sort method, and saves changes to them. The device id comes
 * from setDeviceId or saved state; without an id, or without a stored device for it, no
 * preferences are added. Folder preferences open a UpnpPathPreferenceFragment dialog, and the
 * value string it returns is parsed into root and search paths, registered as a section, saved and
 * announced to RendererManager. A change of sort method goes to MediaLibraryPrefs and resets the
 * device's UpnpMediaLibrary.
 */
package com.evdelin.upnp.medialibrary.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.text.TextUtils;
import android.view.View;

import com.evdelin.app.BaseApplication;
import com.evdelin.browse.BrowseSource;
import com.evdelin.browse.MediaLibraryStore;
import com.evdelin.media.model.DeviceId;
import com.evdelin.media.model.MediaLibrary;
import com.evdelin.media.model.MediaLibraryPath;
import com.evdelin.media.model2.Provider;
import com.evdelin.media.model2.ServiceId;
import com.evdelin.accounts.RendererManager;
import com.evdelin.upnp.R;
import com.evdelin.upnp.medialibrary.UpnpMediaLibrary;
import com.evdelin.util2.Logger2;

import org.fourthline.cling.android.AndroidUpnpService;

public class UpnpConfigureDeviceFragment extends PreferenceFragmentCompat implements
        PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback,
        Preference.OnPreferenceChangeListener {

    /**
     * Bundle key that keeps deviceId across recreation.
     */
    private static String DEVICE_ID_KEY = "device-id";

    /**
     * Logging tag
     */
    private final static String LOG_TAG = Logger2.tagFor(UpnpConfigureDeviceFragment.class);

    /**
     * True between onAttach and onDetach.
     */
    private boolean isAttached = false;
    private DeviceId deviceId;

    private AndroidUpnpService upnpService;

    /**
     * Resolved in onCreatePreferences. onPreferenceChange compares a changed preference's key
     * against them to choose how to save it.
     */
    private String musicFolderPrefKey;
    private String albumsFolderPrefKey;
    private String sortMethodPrefKey;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (deviceId != null) {
            outState.putString(DEVICE_ID_KEY, deviceId.toString());
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // A saved id replaces the one given through setDeviceId only when the bundle contains one.
        if (savedInstanceState != null) {
            String id = savedInstanceState.getString(DEVICE_ID_KEY);
            if (id != null) {
                deviceId = ServiceId.parse(id);
            }
        }

        if (deviceId == null) {
            return;
        }

        MediaLibrary md = MediaLibraryStore.getDevice(getActivity(), deviceId);
        if (md == null) {
            return;
        }

        // The XML is loaded only after the device has been found in the store.
        addPreferencesFromResource(R.xml.upnp_media_library_preferences);

        Preference musicFolderPref = findPreference(getString(R.string.pref_media_library_music_folder_heading));
        if (deviceId != null) {
            musicFolderPref.setTitle(getContext().getString(R.string.media_library_folders_on_device, md.getDefaultTitle()));

            BaseApplication.reportErrorWithCode(getActivity().getApplication(), "UpnpConfigureDeviceFragment", 1, md.getAuthority());
        }

        musicFolderPrefKey = getString(R.string.pref_media_library_device_music_folder_config);
        albumsFolderPrefKey = getString(R.string.pref_media_library_device_albums_folder_config);


        // Both folder preferences show the stored section for their category, "music" or "albums".
        bindPreference(
                findPreference(musicFolderPrefKey),
                md,
                "music");
        bindPreference(
                findPreference(albumsFolderPrefKey),
                md,
                "albums");

        sortMethodPrefKey = getString(R.string.pref_key_upnp_medialibrary_sort_method_for_album_tracks);
        // The list shows the stored sort method, or the track-number default when none is stored.
        setPreferenceValue(
                findPreference(sortMethodPrefKey),
                MediaLibraryPrefs.getSortMethod(getActivity(), md.getRootCollection()));
    }

    @Override
    public boolean onPreferenceDisplayDialog(PreferenceFragmentCompat preferenceFragment, Preference preference) {
        if (!(preference instanceof UpnpPathPreference)) {
            return false;
        }

        if (deviceId == null) {
            Logger2.warn(LOG_TAG, "mMediaLibraryDeviceId is null - not showing pref");
            return true;
        }

        // check if dialog is already showing
        if (getFragmentManager().findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG") == null) {
            final UpnpPathPreferenceFragment f = UpnpPathPreferenceFragment.newInstance(
                    preference.getKey(),
                    deviceId);
            // Sets this fragment as the dialog's target, so the dialog can reach it.
            f.setTargetFragment(this, 0);
            f.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
        }

        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        UpnpMediaLibrarySettingsActivity activity = (UpnpMediaLibrarySettingsActivity) getActivity();
        activity.setToolbarTitle(R.string.media_library_configure_media_library_titlecase);
        if (activity.isSetupFlow()) {
            activity.setInstructionsText(getString(R.string.setup_configure_server_instructions));
            // The skip button is hidden on this step of the setup flow.
            activity.getSkipButton().setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        isAttached = true;
        connectUpnpService();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isAttached = false;
        disconnectUpnpService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        disconnectUpnpService();

        // Clears the id and folder keys. A later onPreferenceChange then takes the null-id branch
        // and only updates the summary.
        deviceId = null;
        musicFolderPrefKey = null;
        albumsFolderPrefKey = null;
    }

    private void disconnectUpnpService() {
        if (upnpService != null) {
            upnpService = null;
        }
    }

    public void setUpnpService(AndroidUpnpService newUpnpService) {
        upnpService = newUpnpService;
        connectUpnpService();
    }

    public void releaseUpnpService() {
        disconnectUpnpService();
    }

    public void connectUpnpService() {
        if (isAttached) {
            AndroidUpnpService service = upnpService;
        }
    }

    public void setDeviceId(DeviceId newId) {
        deviceId = newId;
    }

    /**
     * Registers this fragment as the change listener and shows the section's path summary. It
     * shows "[NOT SET]" when the section is missing or the summary is empty, for example in a
     * release build where the section has no search path.
     */
    private void bindPreference(Preference preference,
                                MediaLibrary md,
                                String sectionType) {

        preference.setOnPreferenceChangeListener(this);

        MediaLibrary.Section musicSection = md.findSection(sectionType);
        String summary = null;
        if (musicSection != null) {
            summary = buildPathSummary(
                    musicSection.getRootPath(),
                    musicSection.getSearchPath());
        }
        setSummary(preference, TextUtils.isEmpty(summary) ? "[NOT SET]" : summary);
    }


    /**
     * For a ListPreference the stored value is selected first; setSummary then shows its entry
     * label.
     */
    private void setPreferenceValue(Preference preference, String value) {
        preference.setOnPreferenceChangeListener(this);
        if (preference instanceof ListPreference) {
            ((ListPreference) preference).setValue(value);
        }
        setSummary(preference, value);
    }

    /**
     * Always returns true, so the preference framework keeps the new value even when no device is
     * available and only the summary changes.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String strValue = newValue.toString();

        if (deviceId == null) {
            Logger2.error(LOG_TAG, "Cannot save preference because mMediaLibraryDeviceId is null");
            setSummary(preference, strValue);
            return true;
        }

        MediaLibrary md = MediaLibraryStore.getDevice(getActivity(), deviceId);

        if (md == null) {
            Logger2.error(LOG_TAG, "Cannot save preference because device info does not exist in prefs");
            setSummary(preference, strValue);
            return true;
        }

        if (preference.getKey().equals(musicFolderPrefKey)) {
            savePreference(preference, md,
                    "music",
                    getActivity().getString(MediaLibrary.titleMusic),
                    strValue);

        } else if (preference.getKey().equals(albumsFolderPrefKey)) {
            savePreference(preference, md,
                    "albums",
                    getActivity().getString(MediaLibrary.titleAlbums),
                    strValue);

        } else if (preference.getKey().equals(sortMethodPrefKey)) {
            // The sort method is stored per device, keyed by the root collection, and the device's
            // library is reset so the new order takes effect.
            MediaLibraryPrefs.setSortMethod(getActivity(), md.getRootCollection(), strValue);
            updatePreference(preference, strValue);
        } else {
            BaseApplication.assertFail();
        }

        return true;
    }

    /**
     * Looks up the BrowseSource for the device id and resets it only when it is a
     * UpnpMediaLibrary.
     */
    private void refreshMediaLibrary(DeviceId deviceId) {
        BrowseSource renderer = RendererManager.getRendererByDescriptor(deviceId);
        if (renderer instanceof UpnpMediaLibrary) {
            ((UpnpMediaLibrary) renderer).reset();
        } else {
            BaseApplication.assertFail();
        }
    }

    private void updatePreference(Preference preference, String value) {
        setSummary(preference, value);
        refreshMediaLibrary(deviceId);
    }

    /**
     * An empty value calls setRootPath with the category alone and shows "[NOT SET]". A non-empty
     * value is parsed as a PathItem, and the section is registered only when both the root and
     * search paths exist. In every case the device is saved, the change is announced, the summary
     * is updated and the renderer is set inactive.
     */
    private void savePreference(Preference preference, MediaLibrary deviceInfo,
                                String libraryCategory, String authLibraryCategory, String value) {

        String summary = value;
        // Both callers pass "music" or "albums", so the parsing branch always runs for them.
        if (libraryCategory != null) {

            if (TextUtils.isEmpty(value)) {
                deviceInfo.setRootPath(libraryCategory);
                summary = "[NOT SET]";
            } else {
                UpnpPathPreferenceFragment.PathItem pi = UpnpPathPreferenceFragment.PathItem.parse(value);
                MediaLibraryPath rootPath = null;
                MediaLibraryPath searchPath = null;
                if (pi != null) {
                    rootPath = pi.getPath();
                    searchPath = pi.getTitle();
                }

                if (rootPath != null && searchPath != null) {
                    deviceInfo.registerSection(
                            libraryCategory,
                            new Provider.Entry(authLibraryCategory, rootPath, searchPath));
                }
                // The summary is built even when parsing failed; with both paths null it is an
                // empty string.
                summary = buildPathSummary(rootPath, searchPath);
            }
        }

        MediaLibraryStore.saveDevice(getActivity(), deviceInfo);
        RendererManager.notifyDeviceChanged(deviceInfo.getRootCollection());
        setSummary(preference, summary);
        RendererManager.getRenderer(deviceInfo).setActive(false);
    }

    /**
     * Debug builds show "root : search", while release builds show only the search path. For
     * example, root [A, B] and search [C] give "A > B : C" in debug and "C" in release.
     */
    private String buildPathSummary(MediaLibraryPath rootPath, MediaLibraryPath searchPath) {
        StringBuilder sb = new StringBuilder();
        if (BaseApplication.isDebugBuild()) {
            if (rootPath != null) {
                sb.append(pathToString(rootPath));
            }
            if (rootPath != null && searchPath != null) {
                sb.append(" : ");
            }
        }

        if (searchPath != null) {
            sb.append(pathToString(searchPath));
        }

        return sb.toString();
    }

    /**
     * Joins the segments with " > ": ["Music", "Albums"] gives "Music > Albums", and no segments
     * give "".
     */
    private String pathToString(MediaLibraryPath path) {
        StringBuilder sb = new StringBuilder();
        String sep = "";
        for (String s : path.getSegments()) {
            sb.append(sep).append(s);
            sep = " > ";
        }
        return sb.toString();
    }

    /**
     * Debug builds prefix each summary with the device name, or "UNKNOWN: " when there is no id;
     * release builds add nothing.
     */
    private String summaryPrefix() {
        if (BaseApplication.isDebugBuild()) {
            if (deviceId == null) {
                return "UNKNOWN: ";
            } else {
                return deviceId.getName() + ": ";
            }
        } else {
            return "";
        }
    }

    /**
     * A ListPreference value is shown as its entry label at the same index; a value not in the
     * list shows as an empty summary. Any other preference shows the raw value.
     */
    private void setSummary(Preference preference, String val) {
        String summary;
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(val);
            summary = (index >= 0 ? listPreference.getEntries()[index].toString() : "");
        } else {
            summary = val;
        }

        preference.setSummary(summaryPrefix() + summary);
    }

    @Override
    public Fragment getCallbackFragment() {
        // Returning this fragment lets onPreferenceDisplayDialog above receive the preference
        // dialog requests.
        return this;
    }
}
