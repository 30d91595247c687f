// Stand-in for mediarouter-v7's MediaRouteDescriptor (the library is not served): what a provider
// publishes about one of its routes.
package android.support.v7.media;

import android.content.IntentFilter;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteDescriptor {
    final String id;
    final String name;
    final boolean enabled;
    final int connectionState;
    final List<IntentFilter> controlFilters;
    final int playbackType;
    final int volume;
    final int volumeMax;
    final int volumeHandling;
    final Bundle extras;

    MediaRouteDescriptor(Builder b) {
        id = b.id;
        name = b.name;
        enabled = b.enabled;
        connectionState = b.connectionState;
        controlFilters = new ArrayList<>(b.controlFilters);
        playbackType = b.playbackType;
        volume = b.volume;
        volumeMax = b.volumeMax;
        volumeHandling = b.volumeHandling;
        extras = b.extras;
    }

    public String getId() {
        return id;
    }

    public static final class Builder {
        private final String id;
        private final String name;
        private boolean enabled = true;
        private int connectionState;
        private final List<IntentFilter> controlFilters = new ArrayList<>();
        private int playbackType = MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE;
        private int volume;
        private int volumeMax;
        private int volumeHandling;
        private Bundle extras;

        public Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * This stub ignores the description, unlike mediarouter's Builder, which keeps it for the
         * descriptor's getDescription().
         */
        public Builder setDescription(String description) {
            return this;
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder setConnectionState(int connectionState) {
            this.connectionState = connectionState;
            return this;
        }

        public Builder addControlFilter(IntentFilter filter) {
            controlFilters.add(filter);
            return this;
        }

        public Builder setPlaybackType(int playbackType) {
            this.playbackType = playbackType;
            return this;
        }

        public Builder setVolume(int volume) {
            this.volume = volume;
            return this;
        }

        public Builder setVolumeMax(int volumeMax) {
            this.volumeMax = volumeMax;
            return this;
        }

        public Builder setVolumeHandling(int volumeHandling) {
            this.volumeHandling = volumeHandling;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public MediaRouteDescriptor build() {
            return new MediaRouteDescriptor(this);
        }
    }
}
