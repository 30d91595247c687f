/*
 * Exposes a RendererController to the media router through the MediaRouteProviderBase hooks,
 * forwarding state queries and volume commands to whichever controller is current. The controller
 * can be swapped or cleared at any time with setRenderer. With none set, the flags report false,
 * volume reads give 0 within a 0..100 range, and volume commands are dropped.
 */
package com.evdelin.mediarenderer.playback2;

import android.content.Context;

public class UpnpMediaRouteProvider extends MediaRouteProviderBase {

    private volatile RendererController renderer;

    /**
     * Returns a provider that is already initialized and holds the given controller; the
     * constructor is private, so callers must come through here.
     */
    public static UpnpMediaRouteProvider create(Context context, RendererController renderer, String providerVersion) {
        UpnpMediaRouteProvider provider = new UpnpMediaRouteProvider(context, renderer, providerVersion);
        provider.initialize();
        return provider;
    }

    private UpnpMediaRouteProvider(Context context, RendererController renderer, String providerVersion) {
        super(context,
                "ZmpUpnpMediaRouteProvider34532",
                "UPnP/DLNA Renderer",
                providerVersion);
        this.renderer = renderer;
    }

    public void setRenderer(RendererController renderer) {
        this.renderer = renderer;
    }

    //
    // Media router
    //
    // Each method reads the volatile field once so a concurrent setRenderer(null) cannot cause an NPE.
    @Override
    protected boolean isAvailable() {
        // Availability follows the renderer's seekability, connection follows its volume-range
        // validity, and activity follows its volumeAdjustable field.
        RendererController renderer = this.renderer;
        if (renderer == null) return false;
        return renderer.isSeekable();
    }

    @Override
    protected boolean isConnected() {
        RendererController renderer = this.renderer;
        if (renderer == null) return false;
        return renderer.isVolumeRangeValid();
    }

    @Override
    protected boolean isActive() {
        RendererController renderer = this.renderer;
        if (renderer == null) return false;
        return renderer.volumeAdjustable;
    }

    @Override
    protected int getVolume() {
        RendererController renderer = this.renderer;
        if (renderer == null) return 0;
        return renderer.getVolume();
    }

    @Override
    protected int getMinVolume() {
        RendererController renderer = this.renderer;
        if (renderer == null) return 0;
        return renderer.getMinVolume();
    }

    @Override
    protected int getMaxVolume() {
        RendererController renderer = this.renderer;
        // Paired with the null fallback of 0 for the minimum, this keeps the reported range
        // non-empty when no renderer is set.
        if (renderer == null) return 100;
        return renderer.getMaxVolume();
    }

    @Override
    protected void setVolume(int volume) {
        RendererController renderer = this.renderer;
        if (renderer == null) return;
        // The requested volume goes to setVolume2 unchanged; no clamping to the min/max range
        // happens here.
        renderer.setVolume2(volume);
    }

    @Override
    protected void adjustVolume(int direction) {
        RendererController renderer = this.renderer;
        if (renderer == null) return;
        renderer.adjustVolume(direction);
    }

}
