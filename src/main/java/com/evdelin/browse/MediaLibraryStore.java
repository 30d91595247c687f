/*
 * Stores media-library devices and browsing state in the default SharedPreferences. It keeps three
 * values there: the selected device id, one JSON object holding every saved device keyed by its id
 * string, and an update counter. setSelectedDevice, saveDevice and removeDevice each increment
 * that counter, so readers can compare getUpdateId values to notice changes. Each device is
 * written whole by writeDevice and parsed back by loadDevices, including a map of folder sections
 * with their two paths. Sort orders live in a separate named store. The class also converts an
 * AudioEntry into MediaMetadataCompat, compares two such metadata objects and builds a
 * ContainerEntry from a section.
 */
package com.evdelin.browse;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.evdelin.app.BaseApplication;
import com.evdelin.http.UriEntry;
import com.evdelin.genre.ZooterRadioProvider;
import com.evdelin.media.model.AudioEntry;
import com.evdelin.media.model.ContainerEntry;
import com.evdelin.media.model.DeviceId;
import com.evdelin.media.model.MediaLibrary;
import com.evdelin.media.model.MediaLibraryPath;
import com.evdelin.media.model.Track;
import com.evdelin.media.model2.ContainerEntryImpl;
import com.evdelin.media.model2.Provider;
import com.evdelin.media.model2.ServiceId;
import com.evdelin.util2.PrefStore;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MediaLibraryStore {

    private static final String PREF_SELECTED_DEVICE = "MediaLibrary.SELECTED_DEVICE";
    /**
     * Holds the JSON text of all saved devices, shaped as {id: {name, desc, isconf, folders:
     * {folderName: {name, idpath, titlepath}}}}.
     */
    private static final String PREF_DEVICES = "MediaLibrary.DEVICES";
    /**
     * Counter read by getUpdateId; when it has never been written it reads as 0, so the first bump
     * stores 1.
     */
    private static final String PREF_UPDATE_ID = "MediaLibrary.UPDATE_ID";

    private static final String SORT_STORE_NAME = "medialibrarysort";

    /**
     * Custom metadata keys stored next to the standard MediaMetadataCompat keys; toMediaMetadata
     * writes them and isSameMetadata reads back all except the radio-station flag and the local
     * version.
     */
    private static final String METADATA_KEY_PLAYING_FROM = "_CUSTOM_METADATA_KEY_PLAYING_FROM_";
    private static final String METADATA_KEY_MEDIA_URI = "_CUSTOM_METADATA_MEDIA_URI_";
    private static final String METADATA_KEY_MIME_TYPE = "_CUSTOM_METADATA_MIME_TYPE_";
    private static final String METADATA_KEY_LARGE_ALBUM_ART_URI = "_CUSTOM_METADATA_LARGE_ALBUM_ART_URI_";
    private static final String METADATA_KEY_CURRENT_RADIO_TRACK_INFO = "_CUSTOM_METADATA_CURRENT_RADIO_TRACK_INFO_";
    private static final String METADATA_KEY_IS_RADIO_STATION = "_CUSTOM_METADATA_IS_RADIO_STATION_";
    private static final String METADATA_KEY_LOCAL_VERSION = "_CUSTOM_METADATA_LOCAL_VERSION_";

    /**
     * selectedDevice must be non-null because its toString form is stored; getSelectedDevice turns
     * that string back into an id with ServiceId.parse.
     */
    public static void setSelectedDevice(Context context, DeviceId selectedDevice) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit()
             .putString(PREF_SELECTED_DEVICE, selectedDevice.toString())
             .apply();
        bumpUpdateId(context);
    }

    /**
     * A read that can also write: when nothing is stored, the stored string does not parse, or a
     * UPNP device is no longer among the saved devices, the Zooter radio source is persisted as
     * the new selection and the update id is bumped.
     */
    public static DeviceId getSelectedDevice(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String deviceId = prefs.getString(PREF_SELECTED_DEVICE, null);
        DeviceId selectedDevice = null;
        if (deviceId != null) {
            selectedDevice = ServiceId.parse(deviceId);
            if (selectedDevice != null && selectedDevice.matchesProvider("UPNP")) {
                // getDevice re-parses the whole device JSON, so this check costs one full load on
                // every call for a UPNP selection.
                if (MediaLibraryStore.getDevice(context, selectedDevice) == null) {
                    // UPnP source which disappeared, so we need to seek a new one
                    selectedDevice = null;
                }
            }
        }
        if (selectedDevice == null) {
            DeviceId source = ZooterRadioProvider.zooterSource;
            setSelectedDevice(context, source);
            selectedDevice = source;
        }
        return selectedDevice;
    }

    public static void saveDevice(Context context, MediaLibrary device) {
        try {
            // The counter is bumped only after the JSON was built and stored; a JSONException
            // skips the bump and leaves the stored devices unchanged.
            writeDevice(context, device);
            bumpUpdateId(context);
        } catch (JSONException e) {
            BaseApplication.assertFail();
            e.printStackTrace();
        }
    }

    /**
     * Parses the stored JSON again on every call and returns a fresh map. Changes to the map are
     * not persisted, and any parse failure yields an empty map for all devices.
     */
    public static Map<String, MediaLibrary> getDevices(Context context) {
        try {
            return loadDevices(context);
        } catch (JSONException e) {
            BaseApplication.assertFail();
            e.printStackTrace();
        }
        return new HashMap<>();
    }

    /**
     * Builds one Provider per stored entry, keyed by the same id string used in the JSON. Entries
     * whose key ServiceId.parse rejects are skipped. org.json's getString and getBoolean throw
     * when "name", "desc" or "isconf" is missing, so one incomplete entry makes getDevices return
     * an empty map.
     */
    private static Map<String, MediaLibrary> loadDevices(Context context) throws JSONException {
        Map<String, MediaLibrary> list = new HashMap<>();
        JSONObject devices = readDeviceJson(context);
        for (Iterator<String> iterator = devices.keys(); iterator.hasNext(); ) {
            String deviceId = iterator.next();
            JSONObject device = devices.getJSONObject(deviceId);
            String name = device.getString("name");
            if (name == null) {
                name = "UNKNOWN";
                BaseApplication.assertFail();
            }
            String desc = device.getString("desc");
            if (desc == null) {
                desc = "UNKNOWN";
                BaseApplication.assertFail();
            }
            // The stored "isconf" flag becomes the device's enabled state.
            boolean isConf = device.getBoolean("isconf");
            ServiceId sourceId = ServiceId.parse(deviceId);
            if (sourceId != null) {
                MediaLibrary mlDevice = new Provider(sourceId, name, desc);
                mlDevice.setEnabled(isConf);
                loadFolders(mlDevice, device);
                list.put(deviceId, mlDevice);
            }
        }
        return list;
    }

    /**
     * A folder is registered only when "name" is present and both paths are non-empty. For
     * example, {"name":"", idpath and titlepath both set} registers under the title "[Name?]",
     * while an entry with an empty or missing idpath is dropped without an assertion.
     */
    private static void loadFolders(MediaLibrary expandedInfo, JSONObject device) throws JSONException {
        if (!device.has("folders")) return;
        JSONObject folderData = device.getJSONObject("folders");
        for (Iterator<String> folderIds = folderData.keys(); folderIds.hasNext(); ) {
            String folderName = folderIds.next();
            JSONObject folderValue = folderData.getJSONObject(folderName);

            String title = folderValue.has("name")? folderValue.getString("name"): null;

            MediaLibraryPath definition = readPath(folderValue, "idpath");
            MediaLibraryPath definition2 = readPath(folderValue, "titlepath");

            if (title != null && definition != null && definition2 != null) {
                if (TextUtils.isEmpty(title)) {
                    title = "[Name?]";
                }
                expandedInfo.registerSection(folderName, new Provider.Entry(title, definition, definition2));
            }
        }
    }

    /**
     * Returns null for a missing or empty value, which makes loadFolders drop the folder.
     */
    private static MediaLibraryPath readPath(JSONObject entry, String key) throws JSONException {
        if (entry.has(key)) {
            String pathName = entry.getString(key);
            if (!TextUtils.isEmpty(pathName)) {
                return MediaLibraryPath.fromFullPath(pathName);
            }
        }
        return null;
    }

    /**
     * Read-modify-write of the whole devices object. The id is the root collection's toString,
     * which must match the sourceId.toString() that getDevice looks up. The entry gets a fresh
     * object, so folders saved earlier for this id are replaced rather than merged.
     */
    private static void writeDevice(Context context, MediaLibrary device) throws JSONException {
        JSONObject devices = readDeviceJson(context);
        String id = device.getRootCollection().toString();
        JSONObject deviceVals = new JSONObject();
        // deviceVals is placed first and filled afterwards; the puts below still appear in the
        // serialized text because the parent holds the same object.
        devices.put(id, deviceVals);
        deviceVals.put("name", device.getDefaultTitle());
        deviceVals.put("desc", device.getAuthority());
        deviceVals.put("isconf", device.isEnabled());
        writeFolders(deviceVals, device);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String newString = devices.toString();
        // apply() updates the in-memory preferences at once, so a following readDeviceJson already
        // sees this write even before it reaches disk.
        prefs.edit().putString(PREF_DEVICES, newString).apply();
    }

    /**
     * deviceVals is always new here, so the folders object is always created. A known name without
     * a section raises an assertion and is left out of the saved JSON.
     */
    private static void writeFolders(JSONObject deviceVals, MediaLibrary device) throws JSONException {
        JSONObject folders = getOrCreateObject(deviceVals, "folders");
        for (String name : device.getKnownNames()) {
            MediaLibrary.Section section = device.findSection(name);
            if (section != null) {
                writeFolder(folders, name, section);
            } else {
                BaseApplication.assertFail();
            }
        }
    }

    private static void writeFolder(JSONObject folders, String name, MediaLibrary.Section section) throws JSONException {
        JSONObject folder = getOrCreateObject(folders, name);
        folder.put("name", section.getName());
        writePath(folder, "idpath", section.getRootPath());
        writePath(folder, "titlepath", section.getSearchPath());
    }

    private static void writePath(JSONObject entry, String key, MediaLibraryPath path) throws JSONException {
        // org.json removes the key when the value is null, so a null path is stored as absent.
        // readPath then returns null and the folder is not restored on load.
        entry.put(key, (path == null) ? null: path.getFullPath());
    }

    /**
     * A missing preference parses as "{}", giving an empty device map instead of an error.
     */
    private static JSONObject readDeviceJson(Context context) throws JSONException {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String oldString = preferences.getString(PREF_DEVICES, "{}");
        return (JSONObject)new JSONTokener(oldString).nextValue();
    }

    /**
     * A newly created child is inserted into the parent before it is returned, so writes made to
     * it later end up in the parent.
     */
    private static JSONObject getOrCreateObject(JSONObject parent, String key) throws JSONException {
        JSONObject jo;
        if (parent.has(key)) {
            jo=parent.getJSONObject(key);
        } else {
            jo=new JSONObject();
            parent.put(key, jo);
        }
        return jo;
    }

    /**
     * Only the entry for this id is removed from the JSON. The update id is bumped even when no
     * such device was stored.
     */
    public static void removeDevice(Context context, DeviceId deviceId) {
        try {
            String id = deviceId.toString();
            JSONObject devices = readDeviceJson(context);
            if (devices.has(id)) {
                devices.remove(id);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                String newString = devices.toString();
                prefs.edit().putString(PREF_DEVICES, newString).apply();
            }
            bumpUpdateId(context);
        } catch (JSONException e) {
            BaseApplication.assertFail();
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a null id or an unsaved device; each call loads and builds every device to
     * find one.
     */
    public static MediaLibrary getDevice(Context context, DeviceId sourceId) {
        if (sourceId == null) return null;
        Map<String, MediaLibrary> devices = getDevices(context);
        return devices.get(sourceId.toString());
    }

    @SuppressLint("CommitPrefEdits")
    private static void bumpUpdateId(Context context) {
        long updateId = getUpdateId(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putLong(PREF_UPDATE_ID, updateId + 1).apply();
    }

    public static long getUpdateId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong(PREF_UPDATE_ID, 0);
    }

    /**
     * Sort orders use their own preference store, keyed by the container's sort name, so
     * containers with the same sort name share an order.
     */
    public static void setSortOrder(Context context, ContainerEntry container, String sortOrder) {
        PrefStore.getPrefs(context, SORT_STORE_NAME).edit().putString(container.getSortName(), sortOrder).apply();
    }

    /**
     * Returns "default" when no order was saved for this sort name.
     */
    public static String getSortOrder(Context context, ContainerEntry container) {
        return PrefStore.getPrefs(context, SORT_STORE_NAME).getString(container.getSortName(), "default");
    }

    /**
     * Maps entry fields onto metadata keys exactly as written below. The duration is
     * getSizeBytes() times 1000, so 215 becomes 215000, and the track number is taken from
     * getModifiedTime. The media URI and MIME type come from the selected resource and stay null
     * when there is none; art URIs are null when absent. The radio-station flag is 1 when the
     * entry's device id isSpecial(), otherwise 0.
     */
    public static MediaMetadataCompat toMediaMetadata(AudioEntry trackData, String playingFrom) {
        Uri thumbnailUri = (trackData.getArtSmallUri()==null)? null: trackData.getArtSmallUri().getUri();
        Uri largeThumbnail = (trackData.getArtLargeUri()==null)? null: trackData.getArtLargeUri().getUri();
        Track selectedResource = trackData.getSelectedResource();

        UriEntry mediaUri = null;
        String mimeType = null;
        if (selectedResource !=null) {
            UriEntry contentUri = selectedResource.getUriEntry();
            mediaUri = contentUri;
            mimeType = selectedResource.getMimeType();
        }

        MediaMetadataCompat meta = new MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, trackData.getUniqueId())
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, trackData.getTitle())
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, trackData.getLabel())
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, trackData.getAlbum())
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, trackData.getSizeBytes() * 1000L)
            .putString(MediaMetadataCompat.METADATA_KEY_GENRE, trackData.getMediaClass())
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, (thumbnailUri==null)? null: thumbnailUri.toString())
            .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, trackData.getModifiedTime())
            .putString(METADATA_KEY_PLAYING_FROM, playingFrom)
            .putString(METADATA_KEY_MEDIA_URI, (mediaUri == null)? null: mediaUri.getUri().toString())
            .putString(METADATA_KEY_MIME_TYPE, mimeType)
            .putString(METADATA_KEY_LARGE_ALBUM_ART_URI, (largeThumbnail == null)? null: largeThumbnail.toString())
            .putString(METADATA_KEY_CURRENT_RADIO_TRACK_INFO, trackData.getKey())
            .putLong(METADATA_KEY_IS_RADIO_STATION, (trackData.getDeviceId().isSpecial()? 1L: 0L))
            .putLong(METADATA_KEY_LOCAL_VERSION, trackData.getPosition())
            .build();

        return meta;
    }

    /**
     * Two nulls are equal and one null is unequal. Otherwise the method compares eleven string
     * keys with TextUtils.equals, where two missing strings count as equal, and then duration and
     * track number as longs, which read 0 when absent. The radio-station flag and the local
     * version are not compared, so metadata differing only in those counts as the same.
     */
    public static boolean isSameMetadata(MediaMetadataCompat m1, MediaMetadataCompat m2) {
        if (m1 == null && m2 ==null) return true;
        if (m1 == null || m2 ==null) return false;
        if (!TextUtils.equals(m1.getString(MediaLibraryStore.METADATA_KEY_CURRENT_RADIO_TRACK_INFO), m2.getString(MediaLibraryStore.METADATA_KEY_CURRENT_RADIO_TRACK_INFO))) {
            return false;
        }
        if (!TextUtils.equals(m1.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), m2.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))) {
            return false;
        }
        if (!TextUtils.equals(m1.getString(MediaMetadataCompat.METADATA_KEY_TITLE), m2.getString(MediaMetadataCompat.METADATA_KEY_TITLE))) {
            return false;
        }
        if (!TextUtils.equals(m1.getString(MediaMetadataCompat.METADATA_KEY_ARTIST), m2.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))) {
            return false;
        }
        if (!TextUtils.equals(m1.getString(MediaMetadataCompat.METADATA_KEY_ALBUM), m2.getString(MediaMetadataCompat.METADATA_KEY_ALBUM))) {
            return false;
        }
        if (!TextUtils.equals(m1.getString(MediaMetadataCompat.METADATA_KEY_GENRE), m2.getString(MediaMetadataCompat.METADATA_KEY_GENRE))) {
            return false;
        }
        if (!TextUtils.equals(m1.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI), m2.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI))) {
            return false;
        }
        if (!TextUtils.equals(m1.getString(MediaLibraryStore.METADATA_KEY_PLAYING_FROM), m2.getString(MediaLibraryStore.METADATA_KEY_PLAYING_FROM))) {
            return false;
        }
        if (!TextUtils.equals(m1.getString(MediaLibraryStore.METADATA_KEY_MEDIA_URI), m2.getString(MediaLibraryStore.METADATA_KEY_MEDIA_URI))) {
            return false;
        }
        if (!TextUtils.equals(m1.getString(MediaLibraryStore.METADATA_KEY_MIME_TYPE), m2.getString(MediaLibraryStore.METADATA_KEY_MIME_TYPE))) {
            return false;
        }
        if (!TextUtils.equals(m1.getString(MediaLibraryStore.METADATA_KEY_LARGE_ALBUM_ART_URI), m2.getString(MediaLibraryStore.METADATA_KEY_LARGE_ALBUM_ART_URI))) {
            return false;
        }
        if (m1.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) != m2.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)) {
            return false;
        }
        if (m1.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER) != m2.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER)) {
            return false;
        }
        return true;
     }

    /**
     * Builds a container from the section's root path: its name becomes the container's
     * identifying string and its parent name becomes the parent path. An empty root name raises an
     * assertion and returns null, so callers must handle null.
     */
    public static ContainerEntry createTrack(DeviceId deviceId, MediaLibrary.Section section) {
        String categoryInfo = section.getRootPath().getName();
        if (TextUtils.isEmpty(categoryInfo)) {
            BaseApplication.assertCondition(!TextUtils.isEmpty(categoryInfo));
            return null;
        }
        ContainerEntryImpl entry = new ContainerEntryImpl(deviceId, categoryInfo, 1, section.getName());
        entry.setParentPath(section.getRootPath().getParentName());
        return entry;
    }


    /**
     * Produces a "Media Servers" header and one line per saved device, with " (selected)" after
     * the one whose root collection equals the current selection. Calling getSelectedDevice here
     * may persist the fallback source. Lines follow HashMap iteration order, which is unspecified.
     */
    public static String describeServers(AppCompatActivity context) {
        StringBuilder sb = new StringBuilder("Media Servers\n");
        DeviceId curDeviceId = MediaLibraryStore.getSelectedDevice(context);
        Map<String, MediaLibrary> items = MediaLibraryStore.getDevices(context);
        for (Map.Entry<String,MediaLibrary> entry: items.entrySet()) {
            MediaLibrary device = entry.getValue();
            sb.append(device.getCurrentName());
            if (curDeviceId.equals(device.getRootCollection())) {
                sb.append(" (selected)");
            }
            sb.append("\n");
        }
        return sb.toString();
    }

}
