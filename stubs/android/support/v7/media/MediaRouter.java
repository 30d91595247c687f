// Stand-in for mediarouter-v7's MediaRouter (the library is not served). One router a process: it
// keeps the routes that its providers publish (a built-in provider publishes this phone's default
// route), matches them against selectors, selects one (creating its provider's RouteController),
// tells its callbacks, hands volume requests to the selected route's controller, and mirrors a
// remote route's volume onto the media session it is given.
package android.support.v7.media;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.media.VolumeProviderCompat;
import android.support.v4.media.session.MediaSessionCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouter {
    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;

    private static MediaRouter global;

    private final Context context;
    private final ArrayList<ProviderInfo> providers = new ArrayList<>();
    private final ArrayList<RouteInfo> routes = new ArrayList<>();
    private final ArrayList<CallbackRecord> callbacks = new ArrayList<>();
    private RouteInfo defaultRoute;
    private RouteInfo selectedRoute;
    private MediaRouteProvider.RouteController selectedController;
    private MediaSessionCompat mediaSession;

    /** The process's router, made for the running application on first use. */
    public static synchronized MediaRouter getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // This stub builds a new router whenever the application context differs, with a fresh
        // default route, no callbacks and only the system provider. It also accepts calls from any
        // thread. Mediarouter keeps a single global router and throws IllegalStateException when
        // called off the main thread.
        if (global == null || global.context != appContext) {
            global = new MediaRouter(appContext);
        }
        return global;
    }

    private MediaRouter(Context context) {
        this.context = context;
        addProvider(new SystemProvider(context));
    }

    public List<RouteInfo> getRoutes() {
        return Collections.unmodifiableList(new ArrayList<>(routes));
    }

    public List<ProviderInfo> getProviders() {
        return Collections.unmodifiableList(new ArrayList<>(providers));
    }

    public RouteInfo getDefaultRoute() {
        return defaultRoute;
    }

    /** There is no Bluetooth audio route here. */
    public RouteInfo getBluetoothRoute() {
        return null;
    }

    public RouteInfo getSelectedRoute() {
        return selectedRoute;
    }

    /** Selects the default route when the selected one doesn't match the selector. */
    public RouteInfo updateSelectedRoute(MediaRouteSelector selector) {
        if (selectedRoute == null || (!selectedRoute.isDefault() && !selectedRoute.matchesSelector(selector))) {
            selectRoute(defaultRoute);
        }
        return selectedRoute;
    }

    public void selectRoute(RouteInfo route) {
        if (route == null) {
            throw new IllegalArgumentException("route must not be null");
        }
        if (!routes.contains(route) || !route.isEnabled() || route == selectedRoute) {
            return;
        }
        selectedRoute = route;
        selectedController = route.provider.provider.onCreateRouteController(route.descriptorId);
        updateSessionVolume();
        for (CallbackRecord record : snapshot(route)) {
            record.callback.onRouteSelected(this, route);
        }
    }

    /** Goes back to the default route. */
    public void unselect(int reason) {
        // In this stub the reason is ignored, and Callback has no onRouteUnselected, so listeners
        // only see onRouteSelected for the default route. Mediarouter rejects an unknown reason
        // with IllegalArgumentException and reports the unselected route together with the reason.
        selectRoute(defaultRoute);
    }

    public void addProvider(MediaRouteProvider provider) {
        if (findProvider(provider) != null) {
            return;
        }
        ProviderInfo info = new ProviderInfo(provider);
        providers.add(info);
        provider.setCallback(new MediaRouteProvider.Callback() {
            @Override
            public void onDescriptorChanged(MediaRouteProvider p, MediaRouteProviderDescriptor descriptor) {
                ProviderInfo current = findProvider(p);
                if (current != null) {
                    updateRoutes(current, descriptor);
                }
            }
        });
        updateRoutes(info, provider.getDescriptor());
    }

    public void addCallback(MediaRouteSelector selector, Callback callback) {
        addCallback(selector, callback, 0);
    }

    /**
     * In this stub the flags are ignored, so CALLBACK_FLAG_PERFORM_ACTIVE_SCAN starts no
     * discovery, and registering the same callback again replaces its selector. Mediarouter keeps
     * the flags and merges the new selector's categories into the old ones. It also rejects a null
     * selector, which here matches every route.
     */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        removeCallback(callback);
        callbacks.add(new CallbackRecord(selector, callback));
    }

    public void removeCallback(Callback callback) {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            if (callbacks.get(i).callback == callback) {
                callbacks.remove(i);
            }
        }
    }

    public void setMediaSessionCompat(MediaSessionCompat session) {
        mediaSession = session;
        updateSessionVolume();
    }

    /**
     * Both this method and removeRemoteControlClient do nothing in this stub. Mediarouter keeps a
     * registered client's playback information in step with the selected route.
     */
    public void addRemoteControlClient(Object remoteControlClient) {
    }

    public void removeRemoteControlClient(Object remoteControlClient) {
    }

    private ProviderInfo findProvider(MediaRouteProvider provider) {
        for (ProviderInfo info : providers) {
            if (info.provider == provider) {
                return info;
            }
        }
        return null;
    }

    private List<CallbackRecord> snapshot(RouteInfo route) {
        ArrayList<CallbackRecord> matching = new ArrayList<>();
        for (CallbackRecord record : callbacks) {
            if (record.selector == null || route.isDefault() || route.matchesSelector(record.selector)) {
                matching.add(record);
            }
        }
        return matching;
    }

    /** Brings the provider's routes in step with its descriptor (null removes them all). */
    private void updateRoutes(ProviderInfo info, MediaRouteProviderDescriptor descriptor) {
        ArrayList<RouteInfo> stale = new ArrayList<>(info.routes);
        if (descriptor != null) {
            for (MediaRouteDescriptor d : descriptor.getRoutes()) {
                RouteInfo route = info.findRoute(d.getId());
                if (route == null) {
                    route = new RouteInfo(info, d.getId());
                    route.descriptor = d;
                    info.routes.add(route);
                    routes.add(route);
                    if (info.provider instanceof SystemProvider && defaultRoute == null) {
                        defaultRoute = route;
                    }
                    for (CallbackRecord record : snapshot(route)) {
                        record.callback.onRouteAdded(this, route);
                    }
                } else {
                    stale.remove(route);
                    route.descriptor = d;
                    for (CallbackRecord record : snapshot(route)) {
                        record.callback.onRouteChanged(this, route);
                    }
                }
            }
        }
        for (RouteInfo route : stale) {
            if (route == selectedRoute) {
                selectRoute(defaultRoute);
            }
            info.routes.remove(route);
            routes.remove(route);
            for (CallbackRecord record : snapshot(route)) {
                record.callback.onRouteRemoved(this, route);
            }
        }
        if (selectedRoute == null && defaultRoute != null) {
            selectRoute(defaultRoute);
        }
        if (selectedRoute != null && selectedRoute.provider == info) {
            updateSessionVolume();
        }
    }

    /** A remote route with variable volume takes the session's volume keys; else the phone does. */
    private void updateSessionVolume() {
        if (mediaSession == null || selectedRoute == null) {
            return;
        }
        final RouteInfo route = selectedRoute;
        if (route.getPlaybackType() == RouteInfo.PLAYBACK_TYPE_REMOTE
                && route.getVolumeHandling() == RouteInfo.PLAYBACK_VOLUME_VARIABLE) {
            mediaSession.setPlaybackToRemote(new VolumeProviderCompat(
                    VolumeProviderCompat.VOLUME_CONTROL_ABSOLUTE, route.getVolumeMax(), route.getVolume()) {
                @Override
                public void onSetVolumeTo(int volume) {
                    route.requestSetVolume(volume);
                }

                @Override
                public void onAdjustVolume(int direction) {
                    route.requestUpdateVolume(direction);
                }
            });
        } else {
            mediaSession.setPlaybackToLocal(AudioManager.STREAM_MUSIC);
        }
    }

    public static abstract class Callback {
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteChanged(MediaRouter router, RouteInfo route) {
        }
    }

    private static final class CallbackRecord {
        final MediaRouteSelector selector;
        final Callback callback;

        CallbackRecord(MediaRouteSelector selector, Callback callback) {
            this.selector = selector;
            this.callback = callback;
        }
    }

    public static final class ProviderInfo {
        final MediaRouteProvider provider;
        final ArrayList<RouteInfo> routes = new ArrayList<>();

        ProviderInfo(MediaRouteProvider provider) {
            this.provider = provider;
        }

        public MediaRouteProvider getProviderInstance() {
            return provider;
        }

        RouteInfo findRoute(String descriptorId) {
            for (RouteInfo route : routes) {
                if (route.descriptorId.equals(descriptorId)) {
                    return route;
                }
            }
            return null;
        }
    }

    public final class RouteInfo {
        public static final int CONNECTION_STATE_DISCONNECTED = 0;
        public static final int CONNECTION_STATE_CONNECTING = 1;
        public static final int CONNECTION_STATE_CONNECTED = 2;
        public static final int PLAYBACK_TYPE_LOCAL = 0;
        public static final int PLAYBACK_TYPE_REMOTE = 1;
        public static final int PLAYBACK_VOLUME_FIXED = 0;
        public static final int PLAYBACK_VOLUME_VARIABLE = 1;

        final ProviderInfo provider;
        final String descriptorId;
        final String uniqueId;
        MediaRouteDescriptor descriptor;

        RouteInfo(ProviderInfo provider, String descriptorId) {
            this.provider = provider;
            this.descriptorId = descriptorId;
            this.uniqueId = provider.provider.getComponentName().flattenToShortString() + ":" + descriptorId;
        }

        public ProviderInfo getProvider() {
            return provider;
        }

        public String getId() {
            return uniqueId;
        }

        public String getName() {
            return descriptor.name;
        }

        public boolean isEnabled() {
            return descriptor.enabled;
        }

        public int getConnectionState() {
            return descriptor.connectionState;
        }

        public boolean isSelected() {
            return this == selectedRoute;
        }

        public boolean isDefault() {
            return this == defaultRoute;
        }

        public boolean isBluetooth() {
            return false;
        }

        public boolean matchesSelector(MediaRouteSelector selector) {
            return selector.matchControlFilters(descriptor.controlFilters);
        }

        public int getPlaybackType() {
            return descriptor.playbackType;
        }

        public int getVolumeHandling() {
            return descriptor.volumeHandling;
        }

        public int getVolume() {
            return descriptor.volume;
        }

        public int getVolumeMax() {
            return descriptor.volumeMax;
        }

        /** Handed to the route's controller while the route is selected. */
        public void requestSetVolume(int volume) {
            if (isSelected() && selectedController != null && getVolumeHandling() != PLAYBACK_VOLUME_FIXED) {
                selectedController.onSetVolume(Math.min(getVolumeMax(), Math.max(0, volume)));
            }
        }

        public void requestUpdateVolume(int delta) {
            if (isSelected() && selectedController != null && getVolumeHandling() != PLAYBACK_VOLUME_FIXED && delta != 0) {
                selectedController.onUpdateVolume(delta);
            }
        }

        public Bundle getExtras() {
            return descriptor.extras;
        }

        public void select() {
            selectRoute(this);
        }

        @Override
        public String toString() {
            return "MediaRouter.RouteInfo{ uniqueId=" + uniqueId + ", name=" + getName()
                    + ", enabled=" + isEnabled() + ", selected=" + isSelected() + " }";
        }
    }

    /** Publishes this phone's speaker as the default live-audio route, with the music stream's volume. */
    static final class SystemProvider extends MediaRouteProvider {
        private final AudioManager audioManager;

        SystemProvider(Context context) {
            super(context);
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            publish();
        }

        /**
         * In this stub the music volume is read only when publishing, which happens on
         * construction and after this provider's own controller changes the volume. Mediarouter's
         * system provider also republishes the default route when the music stream's volume is
         * changed elsewhere.
         */
        private void publish() {
            IntentFilter filter = new IntentFilter();
            filter.addCategory(MediaControlIntent.CATEGORY_LIVE_AUDIO);
            setDescriptor(new MediaRouteProviderDescriptor.Builder()
                    .addRoute(new MediaRouteDescriptor.Builder("DEFAULT_ROUTE", "Phone")
                            .addControlFilter(filter)
                            .setPlaybackType(RouteInfo.PLAYBACK_TYPE_LOCAL)
                            .setVolumeHandling(RouteInfo.PLAYBACK_VOLUME_VARIABLE)
                            .setVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
                            .setVolumeMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC))
                            .setConnectionState(RouteInfo.CONNECTION_STATE_CONNECTED)
                            .build())
                    .build());
        }

        @Override
        public RouteController onCreateRouteController(String routeId) {
            return new RouteController() {
                @Override
                public void onSetVolume(int volume) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                    publish();
                }

                @Override
                public void onUpdateVolume(int delta) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                            delta > 0 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
                    publish();
                }
            };
        }
    }
}
