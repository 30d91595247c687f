/*
 * Static helpers around the app's shared MediaRouter, obtained from
 * BaseMusicApplication.getTracker. They attach a media session to the router, plus its
 * RemoteControlClient on older Android. They also keep a live-audio route selected, register
 * request objects as providers and look up routes by id fragment. The attached session, the lazily
 * built live-audio selector and the RemoteControlClient are cached in static fields shared by
 * every caller.
 */
package com.evdelin.mediarenderer.playback2;

import android.media.RemoteControlClient;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import com.evdelin.app.BaseApplication;
import com.evdelin.browse.BaseMusicApplication;
import com.evdelin.util.PlayerControlView;
import com.evdelin.util2.Logger2;

public class MediaRouterHelper {

    /**
     * Last session handed to the router; compared by identity so a repeated call with the same
     * non-null session does nothing.
     */
    private static MediaSessionCompat mediaSession;
    private static MediaRouteSelector routeSelector;
    /**
     * Client currently added to the router on Android 4.4W and below; because it is public and
     * static, anything that replaces it must also remove the old one from the router.
     */
    public static RemoteControlClient remoteControlClient;
    private static final String logTag = Logger2.tagFor(MediaRouterHelper.class);

    public static void attachMediaSession(MediaRouter mediaRouter, MediaSessionCompat newSession) {
        if (mediaRouter == null) {
            BaseApplication.assertFail();
            return;
        }
        // A null session never returns early, so passing null always clears the router's session
        // and, on older Android, removes the client.
        if (newSession != null && newSession == mediaSession) {
            return;
        }
        mediaSession = newSession;
        mediaRouter.setMediaSessionCompat(mediaSession);

        // KITKAT_WATCH is API 20; at these levels the router is given a RemoteControlClient taken
        // from the compat session.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            if (mediaSession != null) {
                // The old client is removed before any new one is added, so the router holds at
                // most the one tracked here.
                if (remoteControlClient != null) {
                    mediaRouter.removeRemoteControlClient(remoteControlClient);
                    remoteControlClient = null;
                }
                // A compat session backed by a framework MediaSession is not expected at these API
                // levels; that case asserts and returns with no client attached.
                if (mediaSession.getMediaSession() == null) {
                    remoteControlClient = (RemoteControlClient) mediaSession.getRemoteControlClient();
                    if (remoteControlClient != null) {
                        mediaRouter.addRemoteControlClient(remoteControlClient);
                    }
                } else {
                    BaseApplication.assertFail();
                    return;
                }
            } else {
                if (remoteControlClient != null) {
                    mediaRouter.removeRemoteControlClient(remoteControlClient);
                    remoteControlClient = null;
                }
            }
        }
    }

    public static MediaRouter getMediaRouter() {
        return BaseMusicApplication.getTracker();
    }

    /**
     * Built once on first use and then reused by matchesLiveAudio and ensureLiveAudioRoute.
     */
    private static MediaRouteSelector getLiveAudioSelector() {
        if (routeSelector == null) {
            routeSelector = new MediaRouteSelector.Builder().addControlCategory("android.media.intent.category.LIVE_AUDIO").build();
        }
        return routeSelector;
    }

    /**
     * If the selected route does not match the live-audio category, the router updates its
     * selection using that selector. If it matches and is the default route while the router
     * reports a Bluetooth route, the default route is unselected.
     */
    public static void ensureLiveAudioRoute() {
        MediaRouter mediaRouter = MediaRouterHelper.getMediaRouter();
        MediaRouter.RouteInfo liveAudioRoute = mediaRouter.getSelectedRoute();
        if (!MediaRouterHelper.matchesLiveAudio(liveAudioRoute)) {
            mediaRouter.updateSelectedRoute(getLiveAudioSelector());

        } else {
            if (liveAudioRoute.isDefault()) {
                if (hasSelectedRoute(mediaRouter)) {
                    mediaRouter.unselect(0);
                }
            }
        }
    }

    /**
     * True whenever the router has a Bluetooth route, whether or not that route is selected.
     */
    private static boolean hasSelectedRoute(MediaRouter mediaRouter) {
        MediaRouter.RouteInfo selected = mediaRouter.getBluetoothRoute();
        return (selected != null);
    }

    public static boolean matchesLiveAudio(MediaRouter.RouteInfo route) {
        return route.matchesSelector(getLiveAudioSelector());
    }

    /**
     * A plain substring test: an id such as "x.cast.media.y" counts as Cast, while null or an id
     * without the fragment does not.
     */
    public static boolean isCastMediaUrl(String routeId) {
        return routeId != null && routeId.contains(".cast.media.");
    }

    public static void enqueueRequest(PlayerControlView request) {
        MediaRouter mediaRouter = MediaRouterHelper.getMediaRouter();
        if (mediaRouter == null) {
            BaseApplication.assertFail();
            return;
        }
        // The request's state is refreshed before it is added, so the router starts from the
        // refreshed state.
        request.refreshState();
        mediaRouter.addProvider(request);
    }

    /**
     * Returns the first route, in router order, whose id contains idPart. Returns null when there
     * is no router or no match. An empty idPart matches the first non-null route.
     */
    public static MediaRouter.RouteInfo findRouteByIdPart(String idPart) {
        MediaRouter mediaRouter = getMediaRouter();
        if (mediaRouter == null) {
            return null;
        }
        // idPart must be non-null, since String.contains throws NullPointerException on a null
        // argument once a non-null route is reached.
        for (MediaRouter.RouteInfo route : mediaRouter.getRoutes()) {
            if (route != null && route.getId().contains(idPart)) {
                return route;
            }
        }

        return null;
    }
}
