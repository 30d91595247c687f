/*
 * Publishes a media-router provider descriptor that holds exactly one remote-playback route, and
 * sends that route's volume requests back to the subclass. The descriptor is rebuilt from the
 * overridable hooks on every refreshState call. initialize, notifyChanged, setDeviceName and
 * updateRouteId all lead into refreshState, so the router sees a subclass's changes to
 * availability, connection, capabilities or volume only after one of them runs. Volume is
 * published shifted so that the router's range starts at zero, and it is shifted back when the
 * router sets it.
 */
package com.evdelin.mediarenderer.playback2;

import android.content.Context;
import android.content.IntentFilter;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaRouteDescriptor;
import android.support.v7.media.MediaRouteProviderDescriptor;
import android.support.v7.media.MediaRouter;

import com.evdelin.util.PlayerControlView;

/**
 * Publishes one renderer as a single remote-playback route of the media router. The route id is the
 * provider id (the label that RendererBase.playRequest looks the route up by) and its name is the
 * device name; subclasses report availability and volume through the hooks and get the route's
 * volume requests back.
 */
public abstract class MediaRouteProviderBase extends PlayerControlView {

    /**
     * Serves as both the route id and the label; it is final, so updateRouteId changes only the
     * display name through setDeviceName and never this id.
     */
    private final String providerId;
    private final String description;
    /**
     * The only mutable field; each change is republished at once through refreshState.
     */
    private String deviceName;

    protected MediaRouteProviderBase(Context context, String providerId, String description, String deviceName) {
        super(context);
        this.providerId = providerId;
        this.description = description;
        this.deviceName = deviceName;
    }

    public void initialize() {
        refreshState();
    }

    @Override
    public String getLabel() {
        return providerId;
    }

    /** Republishes the route with the current availability and volume. */
    @Override
    public void refreshState() {
        // A new filter is built on every refresh, so the capability hooks are read again each
        // time. Play is always advertised; seek and queue actions are added only when their hooks
        // say so.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        filter.addAction(MediaControlIntent.ACTION_PLAY);
        if (supportsSeek()) {
            filter.addAction(MediaControlIntent.ACTION_SEEK);
        }
        if (supportsQueue()) {
            filter.addAction(MediaControlIntent.ACTION_ENQUEUE);
            filter.addAction(MediaControlIntent.ACTION_REMOVE);
        }
        // Each hook is called again here, so a refresh reflects their current answers.
        MediaRouteDescriptor route = new MediaRouteDescriptor.Builder(providerId, deviceName)
                .setDescription(description)
                .setEnabled(isAvailable())
                .setConnectionState(isConnected()
                        ? MediaRouter.RouteInfo.CONNECTION_STATE_CONNECTED
                        : MediaRouter.RouteInfo.CONNECTION_STATE_DISCONNECTED)
                .addControlFilter(filter)
                .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                .setVolumeHandling(getVolumeHandling())
                .setVolume(getVolume() - getMinVolume())
                .setVolumeMax(getVolumeMax())
                .build();
        // Replaces the whole provider descriptor, which again holds only this single route.
        setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(route).build());
    }

    public void notifyChanged() {
        refreshState();
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        refreshState();
    }

    public void updateRouteId(String deviceName) {
        setDeviceName(deviceName);
    }

    @Override
    public RouteController onCreateRouteController(String routeId) {
        // Ids of routes this provider did not publish get no controller.
        if (!providerId.equals(routeId)) {
            return null;
        }
        return new RouteController() {
            @Override
            public void onSetVolume(int volume) {
                // Reverses the offset applied in refreshState: a router value of 25 with a minimum
                // of 10 sets a device volume of 35.
                setVolume(volume + getMinVolume());
            }

            @Override
            public void onUpdateVolume(int delta) {
                // Mode 0 drops step requests; absolute sets through onSetVolume still reach
                // setVolume.
                if (getVolumeChangeMode() != 0) {
                    updateVolume(delta);
                }
            }
        };
    }

    protected boolean isAvailable() {
        return true;
    }

    protected boolean isConnected() {
        // By default the connection state follows availability; a subclass may override either one
        // on its own.
        return isAvailable();
    }

    /** Whether the volume can be changed now. */
    protected boolean isActive() {
        return true;
    }

    protected boolean supportsVolumeControl() {
        return true;
    }

    protected boolean supportsQueue() {
        return false;
    }

    protected boolean supportsSeek() {
        return false;
    }

    protected int getVolumeHandling() {
        // The volume is published as fixed when control is unsupported or the device is inactive.
        // refreshState must run again after isActive changes, or the router keeps the old
        // handling.
        return supportsVolumeControl() && isActive()
                ? MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE
                : MediaRouter.RouteInfo.PLAYBACK_VOLUME_FIXED;
    }

    /** 0: volume steps are ignored. */
    protected int getVolumeChangeMode() {
        return 1;
    }

    protected int getVolume() {
        return 0;
    }

    protected int getMinVolume() {
        return 0;
    }

    protected int getMaxVolume() {
        return 100;
    }

    protected int getVolumeMax() {
        // Width of the published range; with the defaults it is 100 - 0 = 100, and a device range
        // of 10..60 gives 50.
        return getMaxVolume() - getMinVolume();
    }

    protected void setVolume(int volume) {
    }

    protected void updateVolume(int delta) {
        // By default a step is passed to adjustVolume unchanged, so a delta of +2 arrives as +2.
        adjustVolume(delta);
    }

    protected void adjustVolume(int direction) {
    }
}
