/*
 * Decides whether a DLNA renderer can play a queued audio resource, and if so what stream source
 * to give it. The constructor reads the renderer's sink protocol-info list into lookup maps:
 * entries with a DLNA profile are keyed by profile, and plain mime types are stored along with
 * their spelling variants. selectResource and tryResource call matchesProfile, which tries profile
 * names first, then plain mime types, then extra AAC mimes for ADTS. A match records its result in
 * a MatchResult, and applyMatch turns that into the item's StreamSource.
 */
package com.evdelin.mediarenderer.dlna;

import com.evdelin.app.BaseApplication;
import com.evdelin.media.FormatDetector;
import com.evdelin.media.model.AudioEntry;
import com.evdelin.media.model.MediaItem;
import com.evdelin.media.model.Track;
import com.evdelin.media.model2.AudioTrack;
import com.evdelin.mediarenderer.playback2.DeviceCapsProfile;
import com.evdelin.http.NetworkUtils2;
import com.evdelin.http.UriUtils;
import com.evdelin.queue2.QueueItem;
import com.evdelin.upnp.content.MediaStreamServlet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jupnp.support.model.ProtocolInfo;

public class DlnaPlaybackDeviceCaps extends DeviceCapsProfile {
    /**
     * Only gates the LPCM diagnostic message in matchProfileName.
     */
    private static final boolean verbose = BaseApplication.isDebugBuild();

    // Matches a leading DLNA.ORG_PN profile name
    private static Pattern profilePattern = Pattern.compile("^\\s*DLNA\\.ORG_PN\\s*=\\s*([_A-Za-z0-9]+)", Pattern.CASE_INSENSITIVE);

    /**
     * Has no case-insensitive flag, so callers lowercase the mime first; for
     * "audio/l16;rate=44100;channels=2", group 1 is "16".
     */
    static Pattern rateMimePattern = Pattern.compile("^audio/l(\\d+);rate=");

    /**
     * Lowercased mime of each sink entry without a profile, mapped to the renderer's own spelling.
     */
    private Map<String, String> mimeTypes = new HashMap<>();
    /**
     * Spelling variants from mimeVariants, mapped back to the sink mime they came from.
     */
    private Map<String, String> mimeAliases = new HashMap<>();
    /**
     * Each profiled sink entry is stored under "mime:profile" and under the bare profile, both
     * lowercased, and maps to the sink mime.
     */
    private Map<String, String> profileNames = new HashMap<>();
    /**
     * Keyed by profile name as profileFor returns it, in upper case; lookups are case-sensitive.
     */
    private Map<String, String[]> fallbackProfiles = new HashMap<>();

    /**
     * An empty sink list trips the assertion, then falls back to the "*" wildcard, which
     * matchHttpMime treats as accepting any http resource.
     */
    public DlnaPlaybackDeviceCaps(List<ProtocolInfo> dlnaSinkList, String displayName) {
        super("DlnaPlaybackDeviceCaps", displayName, true);

        if (dlnaSinkList.size() == 0) {
            BaseApplication.assertFail();
            mimeTypes.put("*", "*");
            return;
        }

        // Entries with no content format are skipped. An entry goes into either the profile map or
        // the mime maps, never both.
        for (ProtocolInfo info : dlnaSinkList) {
            String mime = info.getContentFormat();
            if (mime == null) {
                continue;
            }
            String profile = extractProfile(info.getAdditionalInfo());
            if (profile != null) {
                profileNames.put(mime.toLowerCase(Locale.US) + ":" + profile.toLowerCase(Locale.US), mime);
                profileNames.put(profile.toLowerCase(Locale.US), mime);
            }
            else {
                mimeTypes.put(mime.toLowerCase(Locale.US), mime);
                for (String variant : mimeVariants(mime, false)) {
                    mimeAliases.put(variant, mime);
                }
            }
        }

        // Other profiles to try when a track's profile isn't accepted
        fallbackProfiles.put("AAC_ISO_192", new String[] {"AAC_ISO_320", "AAC_ISO"});
        fallbackProfiles.put("AAC_ISO_320", new String[] {"AAC_ISO"});
        fallbackProfiles.put("AAC_ADTS_192", new String[] {"AAC_ADTS_320", "AAC_ADTS"});
        fallbackProfiles.put("AAC_ADTS_320", new String[] {"AAC_ADTS"});
    }

    /**
     * With includeOriginalMime false (constructor use), "audio/mp4" gives audio/x-mp4, audio/m4a,
     * audio/x-m4a, then application/mp4 and the application/ forms of those three aliases.
     */
    @SuppressWarnings("ConstantConditions")
    private List<String> mimeVariants(String mime, boolean includeOriginalMime) {
        List<String> list = new ArrayList<>();
        String lowercase = mime.toLowerCase(Locale.US);

        if (includeOriginalMime) {
            list.add(lowercase);
        }

        // Adds the x-prefixed or unprefixed twin, e.g. "audio/wma" to "audio/x-wma".
        String alt = toggleXPrefix(lowercase);
        if (alt != null) {
            list.add(alt);
        }

        switch(lowercase) {
            case "audio/mp4":
            case "audio/x-mp4":
                list.add("audio/m4a");
                list.add("audio/x-m4a");
                break;
            case "audio/m4a":
            case "audio/x-m4a":
                list.add("audio/mp4");
                list.add("audio/x-mp4");
                break;
            case "audio/x-ms-wma":
                list.add("audio/wma");
                list.add("audio/x-wma");
                break;
            case "audio/wma":
            case "audio/x-wma":
                list.add("audio/x-ms-wma");
                break;
            case "audio/dsd":
            case "audio/x-dsd":
                list.add("audio/dsf");
                list.add("audio/x-dsf");
                list.add("audio/dff");
                list.add("audio/x-dff");
                break;
            case "audio/aac":
                list.add("audio/aacp");
                break;
            case "audio/vnd.dlna.adts":
                list.add("audio/adts");
                break;
            case "audio/adts":
                list.add("audio/vnd.dlna.adts");
                break;
        }

        // Copied so the root-swapped forms below are added to the result while the loop still runs
        // over the audio-side list only.
        List<String> addedMimes = new ArrayList<>(list);

        if (!includeOriginalMime) {
            String setByDevice = swapMimeRoot(lowercase);
            if (setByDevice != null) {
                addedMimes.add(setByDevice);
            }
        }

        for (String alias : list) {
            String aliasSwapped = swapMimeRoot(alias);
            if (aliasSwapped != null) {
                addedMimes.add(aliasSwapped);
            }
        }

        return addedMimes;
    }

    /**
     * Swaps "audio/" and "application/" (each occurrence), or returns null for any other type.
     */
    private String swapMimeRoot(String mime) {
        if (mime.startsWith("audio/")) {
            return mime.replace("audio/", "application/");
        }
        else if (mime.startsWith("application/")) {
            return mime.replace("application/", "audio/");
        }
        return null;
    }

    /**
     * Returns null for non-audio mimes, so application types get no x-prefixed variant.
     */
    private String toggleXPrefix(String mime) {
        if (mime.startsWith("audio/x-")) {
            return mime.replace("audio/x-", "audio/");
        }
        else if (mime.startsWith("audio/")) {
            return mime.replace("audio/", "audio/x-");
        }
        return null;
    }

    @Override
    public boolean acceptsUnknown(Track track) {
        // Accepts only MP4-container tracks whose codec could not be detected.
        return track.getContainerStatus() == FormatDetector.FileFormat.MP4 && track.getEncoding() == FormatDetector.Codec.UNKNOWN;
    }

    /**
     * Checks a single candidate resource. On success, the item's track is updated with rootTrack
     * rather than resourceTrack.
     */
    public boolean tryResource(QueueItem item, Track rootTrack, Track resourceTrack) {
        MatchResult match = new MatchResult();
        if (matchesProfile(resourceTrack, match)) {
            applyMatch(item, resourceTrack, match);
            item.getTrack().updateResource(rootTrack, MediaItem.ResolveStatus.OK, null, getDisplayName());
            return true;
        }
        return false;
    }

    /**
     * Takes the first usable resource in list order. If none matches it returns false without
     * changing the resolve status, unlike the empty-list case.
     */
    public boolean selectResource(QueueItem item) {
        AudioEntry track = item.getTrack();

        CopyOnWriteArrayList<Track> resources = track.getResources();
        if (resources == null || resources.size() == 0) {
            track.setResolveStatus(MediaItem.ResolveStatus.RESOURCE_SELECTION_ERROR, "No media found this for track");
            return false;
        }

        MatchResult match = new MatchResult();
        for (Track resourceTrack : resources) {
            // The MatchResult instance is shared across iterations.
            match.reset();

            if (resourceTrack == null) {
                continue;
            }

            if (matchesProfile(resourceTrack, match)) {
                applyMatch(item, resourceTrack, match);
                track.updateResource(resourceTrack, MediaItem.ResolveStatus.OK, null, getDisplayName());
                return true;
            }
        }

        return false;
    }

    /**
     * Builds the StreamSource from the match: a content length, a protocol-info string and the
     * mime type to announce.
     */
    private void applyMatch(QueueItem item, Track resourceTrack, MatchResult match) {
        AudioEntry track = item.getTrack();
        long length = resourceTrack.getByteSize();
        Long contentLength;
        // Ask the server for the length when it isn't known
        if (length <= 0 && !track.isExplicit()) {
            long headLength = NetworkUtils2.headResource(resourceTrack.getUriEntry().getUri(), 2, 3000).contentLength;
            if (headLength > 0) {
                contentLength = headLength;
                if (resourceTrack instanceof AudioTrack) {
                    ((AudioTrack) resourceTrack).setByteSize(headLength);
                }
            }
            else {
                contentLength = null;
            }
        }
        else {
            contentLength = length;
        }

        String dlnaOptions = resourceTrack.getFourthField();

        String protocolInfo;
        // A profile match gets a DLNA.ORG_PN-based string, and a plain mime match gets a generic
        // constant chosen by the explicit flag.
        if (match.pnName != null) {
            protocolInfo = formatProtocolInfo(match.pnName, dlnaOptions, track.isExplicit());
        }
        else {
            protocolInfo = track.isExplicit()
                ? MediaStreamServlet.DLNA_FLAGS_IMAGE
                : MediaStreamServlet.CONTENT_FEATURES_STREAMING;
        }

        // A null override keeps the resource's own mime, which matters for LPCM, where the rate
        // and channel parameters live in the mime.
        String mime = (match.mimeOverride == null)
                ? resourceTrack.getMimeType()
                : match.mimeOverride;

        item.setSource(new QueueItem.StreamSource(resourceTrack.getUriEntry(), mime, protocolInfo, contentLength));
    }

    private String formatProtocolInfo(String pnName, String dlnaOp, boolean explicit) {
        // The resource's own fourth field is reused as-is only when isFullDlnaInfo accepts it;
        // otherwise PN plus a fixed flag string is built.
        if (isFullDlnaInfo(dlnaOp)) {
            return dlnaOp;
        }

        if (explicit) {
            return "DLNA.ORG_PN=" + pnName + ";" + MediaStreamServlet.DLNA_FLAGS_IMAGE;
        }
        else {
            return "DLNA.ORG_PN=" + pnName + ";" + MediaStreamServlet.CONTENT_FEATURES_STREAMING;
        }
    }

    /**
     * Requires both PN and FLAGS parameters, and rejects strings where an OP parameter comes
     * before PN.
     */
    private boolean isFullDlnaInfo(String dlnaOp) {
        if (dlnaOp == null) return false;
        if (!dlnaOp.contains("DLNA.ORG_PN")) return false;
        if (!dlnaOp.contains("DLNA.ORG_FLAGS")) return false;
        if (dlnaOp.matches("^.*DLNA.ORG_OP=.*DLNA.ORG_PN=.*$")) return false;
        return true;
    }

    boolean matchesProfile(Track track, MatchResult match) {
        // Resources whose URI is not playable are rejected before any capability lookup.
        if (!UriUtils.isPlayable(track.getUriEntry().getUri())) {
            return false;
        }

        // try to match profile first, then try content type
        if (!profileNames.isEmpty()) {
            // profileFor may return null; then only the fallback lookup runs, and it finds
            // nothing, so matching continues with plain mime types.
            String profile = profileFor(track);
            if (profile != null) {
                if (matchProfileName(track, profile, match)) {
                    return true;
                }
            }
            // fallback to other profiles if needed
            String[] attempts = fallbackProfiles.get(profile);
            if (attempts != null) {
                for (String alternate : attempts) {
                    if (matchProfileName(track, alternate, match)) {
                        return true;
                    }
                }
            }
        }

        // if no profile name match, try to match the basic mimetype
        if (matchCaps(track, match)) {
            return true;
        }

        // ADTS streams may be accepted under other AAC mime types
        if (track.getContainerStatus() == FormatDetector.FileFormat.ADTS) {
            // ADTS resources may be announced under any of these mimes the renderer lists, in this
            // order of preference.
            if (matchAnyMime(track, match, "audio/adts", "audio/vnd.dlna.adts", "audio/aac", "audio/mp4", "audio/m4a")) {
                return true;
            }
        }

        return false;
    }

    /**
     * A PN given in the resource's own DLNA field wins; otherwise a profile is inferred from
     * container and codec, and null means unknown.
     */
    String profileFor(Track track) {
        String candidate = extractProfile(track.getFourthField());
        if (candidate != null) {
            return candidate;
        }

        if (track.getContainerStatus() == FormatDetector.FileFormat.MP3) {
            return "MP3";
        }
        else if (track.getContainerStatus() == FormatDetector.FileFormat.MP4 && track.getEncoding() == FormatDetector.Codec.AAC) {
            return "AAC_ISO_320";
        }
        else if (track.getContainerStatus() == FormatDetector.FileFormat.ADTS && track.getEncoding() == FormatDetector.Codec.AAC) {
            return "AAC_ADTS_320";
        }
        else if (track.getContainerStatus() == FormatDetector.FileFormat.WMA) {
            return "WMABASE";
        }

        return null;
    }

    String extractProfile(String dlnaField) {
        if (dlnaField == null) return null;
        Matcher m = profilePattern.matcher(dlnaField);
        // lookingAt anchors at the start, so "DLNA.ORG_PN=MP3;DLNA.ORG_OP=01" yields "MP3" but a
        // PN placed later is ignored.
        if (m.lookingAt() && m.groupCount() > 0) {
            return m.group(1);
        }
        return null;
    }

    /**
     * Exact sink mimes are tried before aliases, so a direct match's spelling is preferred.
     */
    boolean matchCaps(Track track, MatchResult match) {
        if (matchHttpMime(track, mimeTypes, match)) return true;
        if (matchHttpMime(track, mimeAliases, match)) return true;
        return false;
    }

    static boolean matchHttpMime(Track track, Map<String, String> mimeTypes, MatchResult match) {
        // Only http and https URIs (schemes starting with "http") can match.
        String scheme = track.getUriEntry().getUri().getScheme();
        if (scheme == null) {
            return false;
        }
        else if (!scheme.startsWith("http")) {
            return false;
        }

        // A wildcard sink accepts the resource without setting any MatchResult fields.
        if (mimeTypes.containsKey("*") || mimeTypes.containsKey("audio/*")) {
            return true;
        }

        String mime = track.getMimeType().toLowerCase(Locale.US);
        String match_to = mimeTypes.get(mime);
        if (match_to == null) {
            // LPCM mimes carry parameters, so "audio/l16;rate=44100" falls back to the bare
            // "audio/l16" key.
            Matcher m = rateMimePattern.matcher(mime);
            if (m.find()) {
                if (m.groupCount() == 1) {
                    match_to = mimeTypes.get("audio/l" + m.group(1));
                }
            }
        }
        if (match_to == null) return false;

        // The override uses the renderer's spelling, except for LPCM, where the parameterised
        // resource mime is kept.
        if (track instanceof AudioTrack) {
            if (rateMimePattern.matcher(mime).find()) {
                match.mimeOverride = null;
            }
            else {
                match.mimeOverride = match_to;
            }
            match.pnName = null;
        }
        else {
            BaseApplication.assertFail();
        }
        return true;
    }

    /**
     * Unlike matchHttpMime, the override is set to the candidate literal, not the renderer's
     * spelling, and the URI scheme is not checked.
     */
    boolean matchAnyMime(Track track, MatchResult match, String... possibleMimes) {

        if (!(track instanceof AudioTrack)) {
            BaseApplication.assertFail();
            return false;
        }

        for (String mime : possibleMimes) {
            String key = mime.toLowerCase(Locale.US);
            if (mimeTypes.containsKey(key)) {
                match.mimeOverride = mime;
                return true;
            }
            if (mimeAliases.containsKey(key)) {
                match.mimeOverride = mime;
                return true;
            }
        }

        return false;
    }

    /**
     * Example: for a track of type "audio/x-m4a" and profile AAC_ISO_320, the variant "audio/mp4"
     * finds a "audio/mp4:aac_iso_320" sink entry. Failing all variants, the bare profile key
     * matches regardless of mime.
     */
    boolean matchProfileName(Track track, String userGoal, MatchResult match) {
        String scheme = track.getUriEntry().getUri().getScheme();
        if (scheme == null) {
            return false;
        }
        else if (!scheme.startsWith("http")) {
            return false;
        }

        String key = userGoal.toLowerCase(Locale.US);

        String match_to = null;
        for (String mime : mimeVariants(track.getMimeType(), true)) {
            match_to = profileNames.get(mime + ":" + key);
            if (match_to != null) {
                break;
            }
        }
        if (match_to == null) {
            match_to = profileNames.get(key);
            if (match_to == null) {
                return false;
            }
        }

        if (track instanceof AudioTrack) {
            // pnName keeps the caller's casing, because it is written verbatim into DLNA.ORG_PN.
            match.pnName = userGoal;
            if (userGoal.equalsIgnoreCase("LPCM")) {
                // LPCM rate/channel info is expected in the resource mimetype
                if (verbose) {
                    if (!track.getMimeType().contains(";rate=") || !track.getMimeType().contains(";channels=")) {
                        BaseApplication.showMessage("Strange: LPCM resource mimetype doesn't not contain rate/channel info: " + track.getMimeType());
                    }
                }
                match.mimeOverride = null;
            }
            else {
                match.mimeOverride = match_to;
            }
        }
        else {
            // Non-AudioTrack resources trip the assertion but are still reported as matching.
            BaseApplication.assertFail();
        }
        return true;
    }

    /**
     * Output of one matching attempt: a null mimeOverride keeps the resource mime, and a null
     * pnName means no profile was matched.
     */
    private static class MatchResult {
        String mimeOverride = null;
        String pnName = null;

        void reset() {
            this.pnName = null;
            this.pnName = null;
        }
    }

}
