/*
 * Route provider for a Cast renderer that reports a fixed volume and advertises queue and seek
 * support but not volume control. Instances come only from create, which runs the base class's
 * initialize after the constructor; the renderer argument is accepted but not stored. Both volume
 * getters return maxVolume, so the route always shows full volume, and volume requests are
 * ignored.
 */
package com.evdelin.mediarenderer.playback2;

import android.content.Context;

/**
 * Media router provider for a Cast device.
 */
public class CastMediaRouteProvider extends MediaRouteProviderBase {

    private final int maxVolume;

    /**
     * initialize runs only after the constructor has assigned maxVolume, which the volume getters
     * return.
     */
    public static CastMediaRouteProvider create(Context context, CastRenderer renderer, String mappingKey, int maxVolume) {
        CastMediaRouteProvider provider = new CastMediaRouteProvider(context, renderer, mappingKey, maxVolume);
        provider.initialize();
        return provider;
    }

    private CastMediaRouteProvider(Context context, CastRenderer renderer, String mappingKey, int maxVolume) {
        // A fixed id and the display name "Cast Device" go to the base class together with the
        // caller's mappingKey.
        super(context, "CstMediaRouteProvider87463", "Cast Device", mappingKey);
        this.maxVolume = maxVolume;
    }

    @Override
    protected int getVolumeMax() {
        return maxVolume;
    }

    @Override
    protected int getVolume() {
        // The current volume is reported as the maximum, so a route with maxVolume 20 always shows
        // 20 of 20.
        return maxVolume;
    }

    @Override
    protected int getVolumeHandling() {
        return 0;
    }

    @Override
    protected int getVolumeChangeMode() {
        return 0;
    }
    @Override
    protected void setVolume(int desiredVolume) {
        // Volume changes are ignored
    }

    @Override
    protected void updateVolume(int volumeDirection) {
        // Volume changes are ignored
    }

    @Override
    protected boolean supportsVolumeControl() {
        return false;
    }

    @Override
    protected boolean supportsQueue() {
        return true;
    }

    @Override
    protected boolean supportsSeek() {
        return true;
    }
}
