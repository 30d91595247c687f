/*
 * Holds seven on/off permissions, set once in the constructor; only playback, remote and offline
 * have getters.
 */
package com.evdelin.browse;

public class FeatureFlags {
    private final boolean allowPlayback;
    private final boolean allowBrowse;
    private final boolean allowDownload;
    private final boolean allowSearch;
    private final boolean allowSharing;

    private final boolean allowRemote;
    private final boolean allowOffline;

    /**
     * Arguments come in the order playback, browse, download, remote, offline, sharing, search.
     * This differs from the field order, so callers must follow this list.
     */
    public FeatureFlags(boolean allowPlayback, boolean allowBrowse,
                        boolean allowDownload, boolean allowRemote,
                        boolean allowOffline, boolean allowSharing,
                        boolean allowSearch) {
        this.allowPlayback = allowPlayback;
        this.allowBrowse = allowBrowse;
        this.allowDownload = allowDownload;
        this.allowSearch = allowSearch;
        this.allowSharing = allowSharing;

        this.allowRemote = allowRemote;
        this.allowOffline = allowOffline;
    }

    public boolean isPlaybackAllowed() {
        return allowPlayback;
    }

    public boolean isRemoteAllowed() {
        return allowRemote;
    }

    public boolean isOfflineAllowed() {
        return allowOffline;
    }
}
