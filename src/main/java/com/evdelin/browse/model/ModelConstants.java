package com.evdelin.browse.model;

/**
 * Holds the marker that LastFmScrobbler replaces in its assembled API key. The real marker is not
 * part of this source: this one carries no key and never occurs in the key, so the replacement
 * changes nothing.
 */
public class ModelConstants {

    public static String getKeyMarker() {
        return "\u0000";
    }
}
