/*
 * Describes what a playback device accepts: an optional rule that track URIs must be network URIs,
 * plus an ordered list of PlayabilityFilter rules evaluated against a Track. isAllowed checks only
 * the URI rule. findPlayableRule and acceptsUnknown apply the URI rule first and then scan the
 * filters in insertion order. The two factories build profiles that each hold one default filter.
 */
package com.evdelin.mediarenderer.playback2;

import com.evdelin.http.UriUtils;
import com.evdelin.media.model.Track;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceCapsProfile {
    private final String name;
    private final String displayName;
    /**
     * Copy-on-write, so addRule can run while another thread iterates in acceptsUnknown or
     * findPlayableRule; each loop sees a snapshot of the list.
     */
    private final List<PlayabilityFilter> rules;
    private final boolean requiresHttp;

    public DeviceCapsProfile(String name, String displayName, boolean requiresHttp) {
        this.name = name;
        this.displayName = displayName;
        this.rules = new CopyOnWriteArrayList<>();
        this.requiresHttp = requiresHttp;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isRequiresHttp() {
        return requiresHttp;
    }

    public void addRule(PlayabilityFilter rule) {
        this.rules.add(rule);
    }

    /**
     * Returns true if any rule evaluates the track's playability as unknown.
     */
    public boolean acceptsUnknown(Track track) {
        // This path tests isNetworkUri, as findPlayableRule and isAllowed do.
        if (requiresHttp) {
            if (!UriUtils.isNetworkUri(track.getUriEntry().getUri())) {
                return false;
            }
        }

        // Filters returning any other value do not stop the scan; only the first UNKNOWN returns
        // true, and an empty filter list gives false.
        for (PlayabilityFilter rule : rules) {
            PlayabilityFilter.Playability playability = rule.evaluate(track);
            if (playability == PlayabilityFilter.Playability.UNKNOWN) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the first rule that finds the Track playable, or null if none does
     */
    public final PlayabilityFilter findPlayableRule(Track track) {
        // Example: with requiresHttp true and a non-network URI, null is returned without
        // evaluating any filter; with requiresHttp false the URI result has no effect.
        boolean isHTTP = UriUtils.isNetworkUri(track.getUriEntry().getUri());
        boolean ruleSupportsHTTP = !requiresHttp || isHTTP;
        if (!ruleSupportsHTTP) {
            return null;
        }

        // When several filters find the track playable, the earliest one added is returned.
        for (PlayabilityFilter rule : rules) {
            if (rule.evaluate(track) == PlayabilityFilter.Playability.PLAYABLE) {
                return rule;
            }
        }

        return null;
    }

    /**
     * Profiles without the HTTP requirement allow every track, even one that no filter finds
     * playable.
     */
    public boolean isAllowed(Track track) {
        if (!requiresHttp) {
            return true;
        }
        return UriUtils.isNetworkUri(track.getUriEntry().getUri());
    }

    /**
     * Both factories put a single default-constructed PlayabilityFilter into the list directly;
     * they differ only in name and in the requiresHttp flag.
     */
    public static DeviceCapsProfile allowAll(String displayName) {
        DeviceCapsProfile profile = new DeviceCapsProfile("AllowAllDeviceCaps", displayName, false);
        PlayabilityFilter rule = new PlayabilityFilter();
        profile.rules.add(rule);
        return profile;
    }

    public static DeviceCapsProfile requiresHttpUrl(String displayName) {
        DeviceCapsProfile renderer = new DeviceCapsProfile("RequiresHttpUrlDeviceCaps", displayName, true);
        PlayabilityFilter rule = new PlayabilityFilter();

        renderer.rules.add(rule);
        return renderer;
    }
}
