/*
 * Persists and queries playback routes in shared preferences and derives route types, icons and
 * diagnostics from route ids. Saved routes live as one JSON object under "-routeutil-routes-" in
 * the default preferences, keyed by route id with "name" and "devicetype" fields. The chosen id
 * sits under "-wanted-route-id-", IP addresses are stored per route through PrefStore, and
 * per-route flags go in the "renderersettings" preferences. Types come from the id alone: a
 * "UPNP:" prefix means UPnP, a ".cast.media." fragment means Cast, and anything else is local.
 */
package com.evdelin.mediarenderer.playback2;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;

import com.evdelin.app.BaseApplication;
import com.evdelin.http.NetworkUtils2;
import com.evdelin.mediarenderer.R;
import com.evdelin.mediarenderer.playback3.UpnpSettings;
import com.evdelin.mediarenderer.ui.settings.ChromecastDeviceItem;
import com.evdelin.upnp.util.UpnpUtils;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.PrefStore;
import com.evdelin.util2.ThreadUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RouteUtil {

    /**
     * Read once at class initialization; it gates the verbose ping logs.
     */
    private static final boolean debugEnabled = BaseApplication.isDebugBuild();
    private static final String logTag = Logger2.tagFor(RouteUtil.class);

    /**
     * Accessor used from inside the ping Runnables.
     */
    static String getLogTag() {
        return logTag;
    }

    /**
     * A saved record adds the stored name and device type; an id that was never saved still yields
     * an item built from the router info alone.
     */
    public static ChromecastDeviceItem getRouteSettings(Context context, MediaRouter.RouteInfo routeInfo) {
        Map<String, RouteRecord> routes = loadRoutes(context);
        RouteRecord record = routes.get(routeInfo.getId());
        if (record != null) {
            return new ChromecastDeviceItem(routeInfo, record);
        }
        return new ChromecastDeviceItem(routeInfo);
    }

    /**
     * Returns null when no route has been chosen; callers such as isLocalSelected treat that as
     * the local device.
     */
    public static String getSelectedRouteId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("-wanted-route-id-", null);
    }

    public static void setSelectedRouteId(Context context, String mRouteId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // apply writes to disk asynchronously, but later reads of the same preferences in this
        // process see the new id at once.
        prefs.edit().putString("-wanted-route-id-", mRouteId).apply();
    }

    /**
     * Save this route to shared preferences
     *
     * @return true if this is a new device
     */
    public static boolean saveRoute(Context context, RouteRecord record) {
        // A JSON error asserts and reports false, the same answer as for an already known device.
        try {
            return putRoute(context, record);
        } catch (JSONException e) {
            BaseApplication.assertFail();
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Any JSON error discards the whole map: one entry lacking "name" or "devicetype" makes this
     * return an empty map after the assertion.
     */
    public static Map<String, RouteRecord> loadRoutes(Context context) {
        try {
            return parseRoutes(context);
        } catch (JSONException e) {
            BaseApplication.assertFail();
            e.printStackTrace();
            return new HashMap<>();
        }
    }

    private static Map<String, RouteRecord> parseRoutes(Context context) throws JSONException {
        // A new map is built on every call, so changing it saves nothing; putRoute and removeRoute
        // are what write the stored JSON.
        Map<String, RouteRecord> cache = new HashMap<>();

        JSONObject jsonObject = readRouteJson(context);

        String deviceId;
        RouteRecord record;
        for (Iterator<String> iterator = jsonObject.keys(); iterator.hasNext(); ) {
            deviceId = iterator.next();
            JSONObject jsonRoute = jsonObject.getJSONObject(deviceId);
            String displayName = jsonRoute.getString("name");
            String deviceType = jsonRoute.getString("devicetype");

            record = new RouteRecord(deviceId, displayName, deviceType);
            cache.put(deviceId, record);
        }
        return cache;
    }

    /**
     * @return true if new device (i.e. it was added)
     */
    private static boolean putRoute(Context context, RouteRecord route) throws JSONException {
        JSONObject jsonObject = readRouteJson(context);

        String deviceId = route.getRouteId();

        JSONObject jsonRoute;
        boolean newDevice = true;
        // Reusing the stored object keeps any extra fields it already has, and only name and
        // devicetype are overwritten. Example: saving id A twice returns true, then false.
        if (jsonObject.has(deviceId)) {
            jsonRoute = jsonObject.getJSONObject(deviceId);
            newDevice = false;
        } else {
            jsonRoute = new JSONObject();
        }
        jsonRoute.put("name", route.getDisplayName());
        jsonRoute.put("devicetype", route.getDeviceType());

        // The whole JSON object is read, changed and written back as one string, so each save
        // rewrites every saved route.
        jsonObject.put(deviceId, jsonRoute);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("-routeutil-routes-", jsonObject.toString()).apply();
        return newDevice;
    }

    private static JSONObject readRouteJson(Context context) throws JSONException {
        JSONObject result;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // An absent key parses as "{}", giving an empty object and so an empty route map.
        String json = prefs.getString("-routeutil-routes-", "{}");

        JSONTokener tokener = new JSONTokener(json);

        result = (JSONObject) tokener.nextValue();
        return result;
    }

    /**
     * Does nothing when the id is not saved. Otherwise the route entry and its stored IP are
     * removed through one editor and one apply, and a UPnP id also has its UpnpSettings cleared.
     * JSON errors are printed and swallowed.
     */
    public static void removeRoute(Context context, String routeId) {
        try {
            final JSONObject jsonObject = readRouteJson(context);
            if (jsonObject.has(routeId)) {
                jsonObject.remove(routeId);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = prefs.edit().putString("-routeutil-routes-", jsonObject.toString());
                PrefStore.remove(editor, "_routeutil_ipaddr", routeId);
                editor.apply();

                if (isUpnpRoute(routeId)) {
                    UpnpSettings.clearDeviceSettings(context, routeId);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null for an empty or missing selected id, and also when the selected id is not among the
     * saved routes.
     */
    public static RouteRecord getSelectedRoute(Context context) {
        final String routeId = RouteUtil.getSelectedRouteId(context);
        if (TextUtils.isEmpty(routeId)) {
            return null;
        } else {
            Map<String, RouteRecord> routes = RouteUtil.loadRoutes(context);
            return routes.get(routeId);
        }
    }

    /**
     * The Cast test runs first, so an id matching both tests is "CAST"; a null id is "LOCAL".
     */
    public static String getRouteType(String routeId) {
        if (isCastRoute(routeId)) {
            return "CAST";
        } else if (isUpnpRoute(routeId)) {
            return "UPNP";
        } else {
            return "LOCAL";
        }
    }

    public static boolean isUpnpRoute(String routeId) {
        return routeId != null && routeId.startsWith("UPNP:");
    }

    public static boolean isCastRoute(String routeId) {
        return MediaRouterHelper.isCastMediaUrl(routeId);
    }

    /**
     * Defined as neither Cast nor UPnP, so null and unrecognized ids count as local.
     */
    public static boolean isLocalRoute(String routeId) {
        return !isCastRoute(routeId) && !isUpnpRoute(routeId);
    }

    /**
     * No selection, an unsaved selection and a local selection all show the app's this-device
     * string; only saved remote routes show their stored name.
     */
    public static String getSelectedDisplayName(Context context) {
        RouteRecord route = getSelectedRoute(context);
        if (route == null || isLocalRoute(route.getRouteId())) {
            return context.getString(R.string.zmp_this_device_tc);
        }

        return route.getDisplayName();
    }

    /**
     * A missing or unsaved selection counts as local, so isRemoteSelected stays false until a
     * saved Cast or UPnP route is selected.
     */
    public static boolean isLocalSelected(Context context) {
        RouteRecord route = getSelectedRoute(context);
        if (route == null) {
            return true;
        }
        return isLocalRoute(route.getRouteId());
    }

    public static boolean isCastSelected(Context context) {
        RouteRecord route = getSelectedRoute(context);
        if (route == null) {
            return false;
        }
        return isCastRoute(route.getRouteId());
    }

    public static boolean isRemoteSelected(Context context) {
        return !isLocalSelected(context);
    }

    /**
     * The device type must be non-null, since a switch on a null String throws
     * NullPointerException. The light variants are used only for cca1, ccv1, ccv2 and ccunk when
     * isSelectedItem is true. The error flag matters only for "upnp-avtransport" and the non-Cast
     * default.
     */
    public static int getRouteIcon(RouteRecord route, boolean error, boolean isSelectedItem) {

        final String type = route.getDeviceType();
        switch (type) {
            case "cca1": return isSelectedItem ? R.drawable.cca1_light : R.drawable.cca1;
            case "ccv1": return isSelectedItem ? R.drawable.ccv1_light : R.drawable.ccv1;
            case "ccv2": return isSelectedItem ? R.drawable.ccv2_light : R.drawable.ccv2;
            case "ccvunk": return R.drawable.ccv;

            case "cchomemax": return R.drawable.ic_google_home_max_biggie__front1_bjr;
            case "cchome": return R.drawable.ic_google_home__chirp__front1_bjr;
            case "cchomemini": return R.drawable.ic_google_home_mini1_bjr;

            case "ccunk": return isSelectedItem ? R.drawable.cca1_light : R.drawable.cca1;

            case "upnp-avtransport":
                return error ? R.drawable.ic_error_outline_black_vd_48dp : R.drawable.ic_speaker_group_black_vd_48dp;
            default:
                // Example: type "ccunk2", or any unlisted type on a Cast route id, gets cca1; type
                // "x" on a UPnP id gets the phone icon, or the error icon when error is true.
                if (type.startsWith("ccunk") || RouteUtil.isCastRoute(route.getRouteId())) {
                    return R.drawable.cca1;
                }
                return error ? R.drawable.ic_error_outline_black_vd_48dp : R.drawable.ic_phone_android_black_48dp;
        }
    }

    /**
     * True only for the three generic icons and the three Home-family icons; the cca1 and ccv
     * drawables give false.
     */
    public static boolean isRouteIcon(int id) {
        if (id == R.drawable.ic_error_outline_black_vd_48dp) {
            return true;
        } else if (id == R.drawable.ic_speaker_group_black_vd_48dp) {
            return true;
        } else if (id == R.drawable.ic_phone_android_black_48dp) {
            return true;
        } else if (id == R.drawable.ic_google_home_mini1_bjr) {
            return true;
        } else if (id == R.drawable.ic_google_home__chirp__front1_bjr) {
            return true;
        } else if (id == R.drawable.ic_google_home_max_biggie__front1_bjr) {
            return true;
        }

        return false;
    }

    public static String describeRoutes(AppCompatActivity activity) {
        StringBuilder builder = new StringBuilder();
        builder.append("Playback Devices\n");

        String selectedRouteId = getSelectedRouteId(activity);
        Map<String, RouteRecord> routes = loadRoutes(activity);
        // Lines follow HashMap order, so they come out in no fixed order. Each is describe() plus
        // the stored IP as getRouteIp returns it, with the selected route marked.
        for (RouteRecord route : routes.values()) {
            builder.append(route.describe()).append(" IP=").append(getRouteIp(activity, route.getRouteId()));
            builder.append(" ");

            if (selectedRouteId != null && selectedRouteId.equals(route.getRouteId())) {
                builder.append(" (selected=true)");
            }

            builder.append("\n");
        }
        return builder.toString();
    }

    /**
     * Stored in the "_routeutil_ipaddr" PrefStore namespace keyed by route id; removeRoute clears
     * the same entry and pingRoute reads it.
     */
    public static void setRouteIp(Context context, String routeId, String ipAddr) {
        PrefStore.putString3(context, "_routeutil_ipaddr", routeId, ipAddr);
    }

    public static String getRouteIp(Context context, String routeId) {
        return PrefStore.getString4(context, "_routeutil_ipaddr", routeId);
    }

    /**
     * Flags live in the "renderersettings" preferences, with field and route id combined by
     * PrefStore; defaultValue covers routes never set.
     */
    public static boolean getRouteSetting(Context context, String routeId, String field, boolean defaultValue) {
        SharedPreferences prefs = getRouteSettingsPrefs(context);
        return PrefStore.getBoolean(prefs, field, routeId, defaultValue);
    }

    public static void setRouteSetting(Context context, String routeId, String field, boolean value) {
        SharedPreferences prefs = getRouteSettingsPrefs(context);
        PrefStore.putBoolean2(prefs, field, routeId, value);
    }

    public static SharedPreferences getRouteSettingsPrefs(Context context) {
        return PrefStore.getPrefs(context, "renderersettings");
    }

    /**
     * Pings up to four saved Cast routes in the background.
     */
    public static void pingCastRoutes(final Context context) {
        try {
            int castCount = 0;
            Map<String, RouteRecord> routes = loadRoutes(context);
            for (Map.Entry<String, RouteRecord> entry : routes.entrySet()) {
                String routeId = entry.getKey();
                final RouteRecord record = entry.getValue();
                // castCount is compared before it is incremented, so values 0 to 3 pass and the
                // fifth Cast route onward is skipped; which four are pinged follows HashMap order.
                if (isCastRoute(routeId)) {
                    if (castCount++ >= 4) {
                        if (debugEnabled) {
                            Logger2.verbose(logTag, "Too many devices: not pinging " + record.getDisplayName());
                        }
                        continue;
                    }

                    final String finalRouteId = routeId;
                    // Each ping runs as its own background task and its result is only logged; the
                    // surrounding catch covers the loop, not the tasks.
                    ThreadUtils.executeBackground(new Runnable() {
                        @Override
                        public void run() {
                            if (debugEnabled) {
                                Logger2.verbose(getLogTag(), "Pinging " + record.getDisplayName());
                            }
                            String result = pingRoute(context, finalRouteId);
                            if (debugEnabled) {
                                Logger2.verbose(getLogTag(), "Ping result=" + result + " for " + record.getDisplayName());
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            BaseApplication.assertFailWith(e);
        }
    }

    /**
     * Never throws. An empty stored IP gives "Unknown IP address", and a passing HEAD check
     * against port 8008 at /ssdp/device-desc.xml gives "OK". A failed check gives "Unreachable",
     * and any exception gives its toString text.
     */
    public static String pingRoute(Context context, String routeId) {
        String pingResult;
        try {
            final String routeIp = getRouteIp(context, routeId);
            if (TextUtils.isEmpty(routeIp)) {
                return "Unknown IP address";
            }

            final String uriString = "http://" + routeIp + ":8008/ssdp/device-desc.xml";
            Uri uri = Uri.parse(uriString);
            if (NetworkUtils2.checkResourceExists("HEAD", uri, 2, 2000)) {
                pingResult = "OK";
            } else {
                pingResult = "Unreachable";
            }
        } catch (Exception e) {
            pingResult = e.toString();
        }
        return pingResult;
    }

    /**
     * Pings up to three saved UPnP routes in the background.
     */
    public static void pingUpnpRoutes(final Context context) {
        try {
            int ballCount = 0;
            // Routes are loaded through the application context, while the context argument is the
            // one passed on to the ping.
            Map<String, RouteRecord> renderers = RouteUtil.loadRoutes(BaseApplication.getAppContext());
            for (final RouteRecord record : renderers.values()) {
                if (RouteUtil.isUpnpRoute(record.getRouteId())) {
                    // Example: "UPNP:abc" splits into "UPNP" and "abc", and the UDN "abc" is what
                    // gets pinged.
                    String[] udnComponents = record.getRouteId().split(":", 2);
                    if (udnComponents.length != 2) {
                        Logger2.error(logTag, "Badly formed device id. Clearing app data might help.");
                        continue;
                    }

                    final String udn = udnComponents[1];
                    // The cap is checked after the id check, so malformed ids take no slot; the
                    // first three well-formed UPnP routes in map order are pinged.
                    if (ballCount++ >= 3) {
                        if (debugEnabled) {
                            Logger2.verbose(logTag, "Too many devices: not pinging " + record.getDisplayName());
                        }
                        continue;
                    }

                    ThreadUtils.executeBackground(new Runnable() {
                        @Override
                        public void run() {
                            if (debugEnabled) {
                                Logger2.verbose(getLogTag(), "Pinging " + record.getDisplayName());
                            }
                            String result = UpnpUtils.pingDevice(context, udn);
                            if (debugEnabled) {
                                Logger2.verbose(getLogTag(), "Ping result=" + result + " for " + record.getDisplayName());
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            BaseApplication.assertFailWith(e);
        }
    }
}
