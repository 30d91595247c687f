/*
 * Keeps one BrowseSource per device key, created lazily through the LibraryFactory given to
 * initSettings. It also tracks which device is current. initSettings must run before any renderer
 * is created, because creation calls settings.open. Selection and device-change events are posted
 * to listeners on the main looper, while update events run on the caller's thread. playItems walks
 * media nodes on a background thread and resolves each node's renderer by its device id.
 */
package com.evdelin.accounts;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.evdelin.app.BaseApplication;
import com.evdelin.browse.BrowseSource;
import com.evdelin.browse.LibraryFactory;
import com.evdelin.browse.MediaLibraryStore;
import com.evdelin.genre.ZooterRadioProvider;
import com.evdelin.media.model.DeviceId;
import com.evdelin.media.model.MediaLibrary;
import com.evdelin.media.model.MediaNode;
import com.evdelin.media.model2.Provider;
import com.evdelin.util2.AndroidUtils;
import com.evdelin.util2.Holders;
import com.evdelin.util2.ThreadUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Coordinates the registration and creation of music renderers.
 */
public class RendererManager {

    /**
     * Both initSettings and initContext assign this field; the last call wins.
     */
    private static Context appContext;

    private static LibraryFactory settings;

    private static DeviceId currentDevice;

    /**
     * Keys are either a library's root collection string (getRenderer) or a DeviceId string
     * (getRendererByDescriptor). Check-then-create sequences lock the map itself, so two threads
     * cannot create two renderers for the same key.
     */
    private static final Map<String, BrowseSource> renderers = Collections.synchronizedMap(new HashMap<String, BrowseSource>());

    /**
     * Iterating a synchronized set requires holding its lock, which the notify loops do.
     */
    private static final Set<RendererListener> listeners = Collections.synchronizedSet(new HashSet<RendererListener>());

    public static void initSettings(Context ctx, LibraryFactory provider) {
        appContext = ctx;
        settings = provider;
        currentDevice = MediaLibraryStore.getSelectedDevice(ctx);
    }

    public static void addListener(RendererListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(RendererListener listener) {
        listeners.remove(listener);
    }

    /**
     * Callers hold the renderers lock. In debug builds an existing entry for the key trips an
     * assertion, which catches duplicate creation.
     */
    private static BrowseSource createRenderer(MediaLibrary currentDevice) {
        if (BaseApplication.isDebugBuild()) {
            BaseApplication.assertCondition(!renderers.containsKey(currentDevice.getRootCollection().toString()));
        }
        BrowseSource renderer = settings.open(currentDevice);
        renderers.put(currentDevice.getRootCollection().toString(), renderer);
        return renderer;
    }

    public static BrowseSource getRenderer(MediaLibrary renderer) {
        synchronized (renderers) {
            BrowseSource source = renderers.get(renderer.getRootCollection().toString());
            if (source != null) {
                return source;
            }
            return createRenderer(renderer);
        }
    }

    public static BrowseSource getRendererByDescriptor(DeviceId node) {
        synchronized (renderers) {
            BrowseSource source = renderers.get(node.toString());
            if (source != null) {
                return source;
            }
            MediaLibrary renderer = null;
            // Only UPNP descriptors are looked up in the store. Other descriptors, and UPNP
            // devices the store cannot find, get a placeholder Provider.
            if (node.matchesProvider("UPNP")) {
                renderer = MediaLibraryStore.getDevice(appContext, node);
            }
            if (renderer == null) {
                // placeholder library for devices that cannot be resolved
                renderer = new Provider(node, "???", "???");
            }
            return createRenderer(renderer);
        }
    }

    /**
     * With no device selected, this falls back to ZooterRadioProvider.zooterSource, and that fallback stays
     * as the current device.
     */
    public static BrowseSource getCurrentRenderer() {
        // The fallback is assigned to currentDevice, so later calls and notifyDeviceChanged use it
        // as the current device.
        if (currentDevice == null) {
            currentDevice = ZooterRadioProvider.zooterSource;
        }
        return getRendererByDescriptor(currentDevice);
    }

    public static void setCurrentDevice(DeviceId currentDevice) {
        // The previous renderer's cache is cleared before switching. This step is skipped on the
        // very first selection.
        if (RendererManager.currentDevice != null) {
            getCurrentRenderer().clearCache();
        }
        RendererManager.currentDevice = currentDevice;

        // The renderer is resolved now on the caller's thread, so listeners later receive an
        // already-created instance.
        final BrowseSource renderer = getCurrentRenderer();

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (RendererListener l : listeners)
                        l.onRendererSelected(renderer);
                }
            }
        });
    }

    public static void notifyDeviceChanged(DeviceId deviceId) {
        // Only changes to the current device are reported; ids are compared by their string form.
        if (deviceId == null || currentDevice == null)
            return;

        if (!TextUtils.equals(deviceId.toString(), currentDevice.toString()))
            return;
        final BrowseSource renderer = getCurrentRenderer();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (RendererListener l : listeners)
                        l.onRendererChanged(renderer);
                }
            }
        });
    }

    /**
     * Unlike the other notifications, this one runs synchronously on the calling thread while
     * holding the listener lock.
     */
    public static void notifyRendererUpdated(final BrowseSource source) {
        synchronized (listeners) {
            for (RendererListener l : listeners) {
                l.onRendererUpdated(source);
            }
        }
    }

    public static void initContext(Context ctx) {
        appContext = ctx;
        // Asserts that the context is not a UI context, so that no activity is held in this static
        // field.
        AndroidUtils.assertNotUiContext(ctx);
    }

    public static void playItems(MediaNode... items) {
        // Asserts that it is running off the main thread.
        ThreadUtils.assertNotMainThread();

        // One auth holder is shared across consecutive items that resolve to the same renderer.
        Holders.ObjectHolder auth = new Holders.ObjectHolder();

        BrowseSource renderer = null;
        for (MediaNode item : items) {
            renderer = playItem(renderer, item, auth);
        }
    }

    /**
     * Example: items A and B on device X, then C on device Y. A opens X with the shared holder and
     * B reuses both. C differs from X, so assertFail is called and C is applied to Y with a fresh
     * holder.
     */
    private static BrowseSource playItem(BrowseSource source, MediaNode item, Holders.ObjectHolder auth) {
        BrowseSource nextSource = getRendererByDescriptor(item.getDeviceId());
        if (source != null) {
            if (source == nextSource) {
                item.applyUpdate(source, auth);
                return source;
            } else {
                BaseApplication.assertFail();
                auth = new Holders.ObjectHolder();
            }
        }

        item.applyUpdate(nextSource, auth);
        return nextSource;
    }

    /**
     * Returns a live view of the map's values; callers iterating it must hold the renderers lock.
     */
    public static Collection<BrowseSource> getRenderers() {
        return renderers.values();
    }

    /**
     * Every renderer is stopped and the map cleared under one lock, so no renderer can be created
     * in between.
     */
    public static void clearRenderers() {
        synchronized (renderers) {
            for (BrowseSource renderer : renderers.values())
                renderer.onStop();
            renderers.clear();
        }
    }

    /**
     * The methods are no-op defaults, so a listener overrides only the callbacks it needs.
     */
    public static class RendererListener {
        public void onRendererSelected(BrowseSource renderer) {
        }
        public void onRendererUpdated(BrowseSource renderer) {
        }

        public void onRendererChanged(BrowseSource renderer) {
        }
    }
}
