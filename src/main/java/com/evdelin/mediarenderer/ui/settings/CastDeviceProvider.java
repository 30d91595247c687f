/*
 * Lists Cast and local playback routes from a MediaRouter as DeviceItem objects and tells one
 * listener when the list may have changed. setListener starts Cast discovery and registers two
 * callbacks: one for MediaRouter route events and one for Cast connection and queue events. Both
 * callbacks lead into notifyListener, after which the listener can call getDevices2 for a fresh
 * list. start2 narrows the route callback to the Cast-only selector, and stop unregisters both
 * callbacks and drops the listener. The static helpers turn a route into a display name and a
 * short model code, which ChromecastDeviceItem also uses.
 */
package com.evdelin.mediarenderer.ui.settings;

import android.content.Context;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;

import com.evdelin.app.BaseApplication;
import com.evdelin.mediarenderer.R;
import com.evdelin.mediarenderer.playback2.RouteUtil;
import com.evdelin.util2.Logger2;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CastDeviceProvider implements DeviceProvider {

    private static final String TAG = Logger2.tagFor(CastDeviceProvider.class);
    private static final boolean DEBUG = BaseApplication.isDebugBuild();

    /**
     * Passed to RouteUtil.getRouteSettings when each DeviceItem is built.
     */
    private Context context;

    private VideoCastManager castCompanion = VideoCastManager.getInstance();
    private Listener listener;
    private MediaRouter mediaRouter;
    /**
     * Matches routes that support either a fixed Cast application ID or the ID from the companion
     * library's Cast configuration; used for visibility checks and for scanning after start2.
     */
    private MediaRouteSelector routeSelector;
    /**
     * Has the same two Cast categories plus live audio, so the scan started in setListener also
     * finds routes that can only play live audio.
     */
    private MediaRouteSelector liveAudioSelector;
    /**
     * When false, the default route for this device is left out of getDevices2.
     */
    private boolean includeLocalDevices;
    
    
    /**
     * Add, remove and change events all ask the listener to refresh; selection alone does not,
     * since it does not alter the route list.
     */
    private MediaRouter.Callback routeCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo info) {
            if (DEBUG) {
                Logger2.verbose(TAG, "onRouteAdded()");
            }
            notifyListener();
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo info) {
            if (DEBUG) {
                Logger2.verbose(TAG, "onRouteRemoved()");
            }
            notifyListener();
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo info) {
            if (DEBUG) {
                Logger2.verbose(TAG, "onRouteChanged()");
            }
            notifyListener();
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
            if (DEBUG) {
                Logger2.verbose(TAG, "onRouteSelected()");
            }
        }
    };
    
    
    /**
     * Connection, application and queue changes on the Cast side also trigger a listener refresh.
     */
    private VideoCastConsumerImpl castCallback = new VideoCastConsumerImpl() {
        @Override
        public void onConnected() {
            notifyListener();
        }

        @Override
        public void onDisconnected() {
            notifyListener();
        }

        @Override
        public void onApplicationConnected(ApplicationMetadata applicationMetadata, String sessionId, boolean wasLaunched) {
            notifyListener();
        }

        @Override
        public void onApplicationDisconnected(int i) {
            notifyListener();
        }

        @Override
        public void onMediaQueueUpdated(List<MediaQueueItem> queueItems, MediaQueueItem item, int repeatMode, boolean shuffle) {
            notifyListener();
        }
    };

    public CastDeviceProvider(Context hostContext, 
                              MediaRouter mediaRouter,
                              boolean includeLocalDevices) {
        this.context = hostContext;
        this.mediaRouter = mediaRouter;
        this.includeLocalDevices = includeLocalDevices;

        castCompanion = VideoCastManager.getInstance();
        routeSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast("CC1AD845"))
                .addControlCategory(CastMediaControlIntent.categoryForCast(castCompanion.getCastConfiguration().getApplicationId()))
                .build();
        liveAudioSelector = new MediaRouteSelector.Builder()
                .addControlCategory("android.media.intent.category.LIVE_AUDIO")
                .addControlCategory(CastMediaControlIntent.categoryForCast("CC1AD845"))
                .addControlCategory(CastMediaControlIntent.categoryForCast(castCompanion.getCastConfiguration().getApplicationId()))
                .build();
    }
    
    /**
     * Returns "default" for the default route, a non-Cast route id, or a route without CastDevice
     * extras; otherwise picks a code from the lowercased model name. Example: "Google Home Mini"
     * becomes "google home mini" and returns "cchomemini", while "Google Home Hub" falls through
     * to the contains check and returns "cchome". A null or unrecognised model name returns
     * "ccv2".
     */
    public static String getModelType(MediaRouter.RouteInfo info) {
        if (info == null) {
            // Null input is reported through assertFail; if that call returns, the "default"
            // fallback is used.
            BaseApplication.assertFail();
            return "default";
        }

        boolean isLocal = info.isDefault();
        
        if (isLocal || !RouteUtil.isCastRoute(info.getId())) {
            return "default";
        } else {
            CastDevice castDevice = CastDevice.getFromBundle(info.getExtras());
            if (castDevice == null) {
                return "default";
            }

            if (DEBUG) {
                Logger2.error("CCINFO", "ModelName=" + castDevice.getModelName());
                Logger2.error("CCINFO", "DeviceId=" + castDevice.getDeviceId());
                Logger2.error("CCINFO", "DeviceVersion=" + castDevice.getDeviceVersion());
                Logger2.error("CCINFO", "FriendlyName=" + castDevice.getFriendlyName());
            }

            // Locale.US keeps the lowercasing independent of the device locale.
            String modelName = castDevice.getModelName() == null ? null : castDevice.getModelName().toLowerCase(Locale.US);
            if (modelName != null) {
                if (TextUtils.equals(modelName, "chromecast audio")) {
                    return "cca1";
                } else if (TextUtils.equals(modelName, "chromecast")) {
                    return "ccv2";
                } else if (TextUtils.equals(modelName, "google home mini")) {
                    return "cchomemini";
                } else if (TextUtils.equals(modelName, "google home max")) {
                    return "cchomemax";
                } else if (modelName.contains("google home")) {
                    return "cchome";
                }
            }

            // Default to CCV2 for unknown Cast models.
            return "ccv2";
        }
    }

    /**
     * A null route gives "[Unknown]", the default route gives the localized name for this device,
     * and any other route gives its own name.
     */
    public static String getRouteName(MediaRouter.RouteInfo info) {
        if (info == null) {
            return "[Unknown]";
        } else if (info.isDefault()) {
            return BaseApplication.getAppContext().getString(R.string.zmp_this_device_tc);
        } else {
            return info.getName();
        }
    }
    
    /**
     * Stores the listener, then starts discovery, starts an active scan with the wider live-audio
     * selector, and subscribes to Cast events; stop undoes each of these steps.
     */
    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
        castCompanion.startCastDiscovery();

        mediaRouter.addCallback(liveAudioSelector, routeCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        castCompanion.addVideoCastConsumer(castCallback);
    }

    @Override
    public void stop() {
        // Unregisters roughly in reverse order of setListener; clearing the listener last means
        // any callback that still arrives is ignored by notifyListener.
        castCompanion.removeVideoCastConsumer(castCallback);
        mediaRouter.removeCallback(routeCallback);
        castCompanion.stopCastDiscovery();
        listener = null;
    }

    @Override
    public void start2() {
        // Pings the known Cast routes before the rescan below.
        RouteUtil.pingCastRoutes(BaseApplication.getAppContext());

        // MediaRouter merges selectors when the same callback is added again, so removing it first
        // makes the callback watch routeSelector alone instead of also keeping the live-audio
        // categories.
        mediaRouter.removeCallback(routeCallback);
        mediaRouter.addCallback(routeSelector, routeCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
    }

    @Override
    public List<DeviceItem> getDevices2() {
        List<DeviceItem> deviceItems = new ArrayList<>();

        List<MediaRouter.RouteInfo> routeList = mediaRouter.getRoutes();
        int routeCount = routeList.size();

        for (int i = 0; i < routeCount; i++) {
            MediaRouter.RouteInfo route = routeList.get(i);

            if (!isRouteVisible(route)) {
                continue;
            }

            deviceItems.add(RouteUtil.getRouteSettings(context, route));
        }

        return deviceItems;
    }

    /**
     * The default route is shown only if includeLocalDevices is set; every other route must match
     * the Cast-only selector, so live-audio-only routes found by the wider scan stay hidden.
     */
    public boolean isRouteVisible(MediaRouter.RouteInfo route) {
        if (route.isDefault()) {
            return includeLocalDevices;
        } else {
            return route.matchesSelector(routeSelector);
        }
    }

    /**
     * listener is null before setListener and after stop.
     */
    private void notifyListener() {
        if (listener != null) {
            listener.onDevicesChanged();
        }
    }


}
