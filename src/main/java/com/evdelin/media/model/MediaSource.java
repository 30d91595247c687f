/*
 * Immutable pair of a source type and a location string, built through create; isUpnp is the only
 * type check offered.
 */
package com.evdelin.media.model;

public class MediaSource {
    public static MediaSource create(SourceType type, String location) {
        return new MediaSource(type, location);
    }

    private final SourceType type;
    private final String location;

    private MediaSource(SourceType type, String location) {
        this.type = type;
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    public boolean isUpnp() {
        return type == SourceType.UPNP;
    }

    public enum SourceType {
        LOCAL, CAST, UPNP
    }
}
