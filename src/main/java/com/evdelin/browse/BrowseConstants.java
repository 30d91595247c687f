package com.evdelin.browse;

/**
 * Holds the marker that LastFmScrobbler replaces in its assembled API secret. The real marker is
 * not part of this source: this one carries no key and never occurs in the secret, so the
 * replacement changes nothing.
 */
public class BrowseConstants {

    public static String getSecretMarker() {
        return "\u0000";
    }
}
