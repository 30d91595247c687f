package com.evdelin.browse.model.support;

/**
 * Fragments that LastFmScrobbler joins into its Last.fm API key and secret. The real fragments are
 * not part of this source: these carry no key, so the assembled key and secret hold only the
 * placeholder parts. The stand-in Last.fm service takes any key.
 */
public class KeyFragments {

    public static final String appKeyPart = "";

    public static final String appSecretPart = "";
}
