/*
 * Turns a UPnP item into a media item. Its Res entries become AudioTrack resources after mime-type
 * resolution, and anchor tags in its description become link resources; both lists are built
 * lazily under the object lock. Building runs from populateResources to addResource, which calls
 * resolveMimeType, then applyMimeType and applyProtocolInfo to set format, codec and range
 * support. Callers push in the chosen track, the resolve status and its text, and two free strings
 * through updateResource, setResolveStatus and setPlaybackKey.
 */
package com.evdelin.upnp.medialibrary.items;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.evdelin.app.BaseApplication;
import com.evdelin.media.FormatDetector.BitDepth;
import com.evdelin.media.FormatDetector.Codec;
import com.evdelin.media.FormatDetector.FileFormat;
import com.evdelin.media.FormatDetector.SampleRate;
import com.evdelin.http.MimeType;
import com.evdelin.http.UriEntry;
import com.evdelin.http.UriUtils;
import com.evdelin.browse.BrowseSource;
import com.evdelin.media.model.DeviceId;
import com.evdelin.media.model.MediaItem;
import com.evdelin.media.model.MediaLibraryPath;
import com.evdelin.media.model.MediaResource;
import com.evdelin.media.model.Track;
import com.evdelin.media.model2.AudioTrack;
import com.evdelin.media.model2.BaseMediaResource;
import com.evdelin.media.model2.MediaContainer;
import com.evdelin.upnp.medialibrary.UpnpMediaLibrary;
import com.evdelin.upnp.medialibrary.UpnpMediaLibrary.ContainerRefs;
import com.evdelin.upnp.util.DidlDump;
import com.evdelin.util2.Holders;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.TagParser;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.item.AudioItem;
import org.jupnp.support.model.item.Item;

/**
 * Item from a media server, with the audio resources of the item
 * and any links found in its description.
 */
public class ItemEntry extends BaseEntry implements MediaItem {

    private static final String TAG = Logger2.tagFor(ItemEntry.class);

    private final Item item;
    /**
     * Stays null until the first resource is added. An item with a null or empty Res list
     * therefore keeps returning null from getResources and retries on each call.
     */
    private CopyOnWriteArrayList<Track> resourceEntries;
    private CopyOnWriteArrayList<MediaResource> linkEntries;

    /**
     * Reference to the resource entry that is currently being
     * selected for playback.
     */
    private volatile Track parentEntry;

    /**
     * Resolve status of the selected resource and its status text.
     */
    private volatile ResolveStatus playState = ResolveStatus.NONE;
    /**
     * Each of these fields is written separately, so a reader can see a new track alongside an
     * older status text; updateResource is not atomic across fields.
     */
    private volatile String playStateText = null;

    private volatile String albumArt = null;
    private volatile String parentName = null;


    public ItemEntry(
            DeviceId parent, Item item,
            MediaLibraryPath path, int typeCode, ContainerRefs uriResolver) {
        super(parent, path, typeCode, uriResolver);
        this.item = item;
    }

    @Override
    public String getTitle() {
        // Unlike the base getTitle, a missing title is returned as null rather than "?".
        return item.getTitle();
    }

    @Override
    protected DIDLObject getDidlObject() {
        return item;
    }

    @Override
    public String getLabel() {
        return item.getCreator();
    }

    @Override
    public String getKind() {
        return DidlDump.describeItem(item) + DidlDump.describeXml(getDescription());
    }

    @Override
    public synchronized CopyOnWriteArrayList<Track> getResources() {
        if (resourceEntries == null) {
            populateResources();
        }
        return resourceEntries;
    }

    public synchronized void setResources(CopyOnWriteArrayList<Track> resources) {
        this.resourceEntries = resources;
    }

    @Override
    public Track getSelectedResource() {
        return parentEntry;
    }

    @Override
    public void updateResource(Track entry, ResolveStatus playState, String playStateText,
                               String parentName) {
        // getGenreName returns the parentName passed here, and getReleaseDate returns
        // playStateText.
        this.parentEntry = entry;
        this.playState = playState;
        this.playStateText = playStateText;
        this.parentName = parentName;
    }

    @Override
    public String getGenreName() {
        return parentName;
    }

    @Override
    public String getReleaseDate() {
        return playStateText;
    }

    @Override
    public ResolveStatus getResolveStatus() {
        return playState;
    }

    @Override
    public void setResolveStatus(ResolveStatus state, String statusText) {
        playState = state;
        playStateText = statusText;
    }

    /**
     * Returns the string stored by setPlaybackKey.
     */
    @Override
    public String getArtistName() {
        return albumArt;
    }

    @Override
    public void setPlaybackKey(String albumArt) {
        this.albumArt = albumArt;
    }

    @Override
    public String getAlbumName() {
        return MediaContainer.findPrimaryName(this);
    }

    @Override
    public synchronized CopyOnWriteArrayList<MediaResource> getMediaResources() {
        if (linkEntries == null) {
            linkEntries = buildLinkEntries();
        }
        return linkEntries;
    }

    private void populateResources() {
        if (item.getResources() == null) return;
        for (Res resource : item.getResources()) {
            addResource(resource, false);
        }
        // Second pass: an audio item whose first pass kept nothing retries with non-audio types
        // allowed. If that still yields nothing, assertFail reports it.
        if (resourceEntries != null && resourceEntries.size() == 0
                && getDidlObject() instanceof AudioItem) {
            for (Res resource : item.getResources()) {
                addResource(resource, true);
            }
            if (resourceEntries.size() == 0) {
                BaseApplication.assertFail();
            }
        }
    }

    private void addResource(Res resource, boolean includeNonAudio) {
        if (resourceEntries == null) {
            resourceEntries = new CopyOnWriteArrayList<>();
        }

        // A null mime type means the resource was rejected. It is skipped here without a further
        // message, because resolveMimeType has already logged why.
        String mimeTypeStr = resolveMimeType(getDidlObject(), resource, includeNonAudio);
        if (mimeTypeStr == null) {
            return;
        }

        String uriStr = resource.getValue();
        if (TextUtils.isEmpty(uriStr)) {
            Logger2.error(TAG, "uriString==null");
            BaseApplication.assertFail();
            return;
        }

        Uri uri = Uri.parse(uriStr);
        if (uri == null) {
            Logger2.error(TAG, "uriString parse error: " + uriStr);
            BaseApplication.assertFail();
            return;
        }

        UriEntry uriEntry = UpnpMediaLibrary.createMediaItem(uri, getUriResolver());
        if (uriEntry == null) {
            Logger2.error(TAG, "failed to get UriEx for uriString=" + uriStr);
            return;
        }

        AudioTrack audioEntry = new AudioTrack(uriEntry, mimeTypeStr);

        Long size = resource.getSize();
        if (size != null && size > 0) {
            audioEntry.setByteSize(size);
        }

        // Must run before the audio/unknown check below, which reads the container format this
        // call sets.
        applyMimeType(audioEntry, mimeTypeStr);

        if (resource.getProtocolInfo() != null) {
            applyProtocolInfo(audioEntry, resource.getProtocolInfo().getAdditionalInfo());
        }

        audioEntry.setBitDepthInfo(BitDepth.fromLong(resource.getBitsPerSample()));
        audioEntry.setSampleRateInfo(SampleRate.fromLong(resource.getSampleFrequency()));
        Long channels = resource.getNrAudioChannels();
        if (channels != null && channels > 0) {
            audioEntry.setChannels(channels.intValue());
        }
        // For a resource typed audio/unknown, the label set by applyMimeType is replaced with the
        // mime type of the format it detected, when that format has one.
        if ("audio/unknown".equals(mimeTypeStr)) {
            // Try codec string
            String codecMime = audioEntry.getContainerStatus().getMimeType();
            if (codecMime != null) {
                audioEntry.setLabel(codecMime);
            }
        }

        /**
         * Values exceeding max are presumed to be in bits-per-second.
         */
        final long bitrateMax = 320000;
        final long bitrateKbpsMax = 320;
        Long bitrate = resource.getBitrate();
        if (bitrate != null && bitrate > 0) {
            long bps;
            // Worked cases: 192000 times 8 is above 320000, so it is kept as bits per second. 128
            // is at most 320 and becomes 128000. 16000 is read as bytes per second and becomes
            // 128000. The boundary between the first and last case is 40000.
            if (bitrate * 8 > bitrateMax) {
                bps = bitrate;
            } else if (bitrate <= bitrateKbpsMax) {
                bps = bitrate * 1000;
            } else {
                bps = bitrate * 8;
            }
            audioEntry.setBitrate((int) bps);
        }

        resourceEntries.add(audioEntry);
    }

    /**
     * Returns the mime type to store for a resource, or null to skip it. The steps are: lowercase
     * the protocol content format; map a non-audio value to a playable format's mime type;
     * otherwise guess from the URI path; turn a leftover "*" on an audio item into audio/unknown;
     * reject anything MimeType.parse cannot read; and finally reject non-audio types unless
     * allowNonAudio is set.
     */
    static String resolveMimeType(DIDLObject didlObject,
                                          Res res, boolean allowNonAudio) {
        String mimeTypeStr;
        if (res.getProtocolInfo() == null) {
            mimeTypeStr = null;
        } else {
            mimeTypeStr = res.getProtocolInfo().getContentFormat();
        }
        // Value as given by the protocol info, used in the log messages below
        final String protocolMimeType = mimeTypeStr;

        if (TextUtils.isEmpty(mimeTypeStr)) {
            Logger2.error(TAG, "Missing mime-type or protocol info: "
                    + res.getValue());
            // A missing format continues as an empty string, so the path-based guess below can
            // still supply a type.
            mimeTypeStr = "";
        }

        mimeTypeStr = mimeTypeStr.toLowerCase();

        if (!mimeTypeStr.startsWith("audio/")) {
            FileFormat fmt = FileFormat.fromMimeString(mimeTypeStr);
            if (fmt.isPlayable()) {
                String mapped = fmt.getMimeType();
                if (mapped != null) {
                    mimeTypeStr = mapped;
                } else {
                    BaseApplication.assertFail();
                }
            }
        }

        if (!mimeTypeStr.startsWith("audio/")) {
            // Runs for any value that is still not audio, including the empty string from a
            // missing format. A null guess leaves the value unchanged.
            String guessedMimeType = MimeType.fromPath(res.getValue());
            if (guessedMimeType != null) {
                mimeTypeStr = guessedMimeType;
            }
        }
        // A "*" reaches this point only if no earlier step replaced it, and only audio items get
        // audio/unknown. For other items "*" goes on to the parse check.
        if ("*".equals(mimeTypeStr) && didlObject instanceof AudioItem) {
            mimeTypeStr = "audio/unknown";
        }

        if (MimeType.parse(mimeTypeStr) == null) {
            Logger2.error(TAG, "Unexpected mimeTypeStr: " + mimeTypeStr);
            return null;
        }

        // Non-audio types are dropped on the first pass and kept on the second. Both cases log the
        // format as originally given.
        if (!mimeTypeStr.startsWith("audio/")) {
            if (!allowNonAudio) {
                Logger2.error(TAG, "Ignoring resource with mimeTypeStr="
                        + protocolMimeType);
                return null;
            } else {
                Logger2.error(TAG, "Including non-audio resource with mimeTypeStr="
                        + protocolMimeType);
            }
        }

        return mimeTypeStr;
    }

    private void applyMimeType(AudioTrack e, String mimeTypeStr) {
        e.setLabel(mimeTypeStr);
        FileFormat fmt = FileFormat.fromMimeString(mimeTypeStr);
        if (fmt == FileFormat.UNKNOWN) {
            // Fall back to file extension when mime-type is not recognizable
            fmt = FileFormat.fromFileName(e.getUriEntry().getUri().toString());
        }
        Codec codec = Codec.fromFormat(fmt);
        e.setContainerStatus(fmt);
        e.setEncoding(codec);
    }

    private void applyProtocolInfo(AudioTrack e, String protocolStr) {
        if (TextUtils.isEmpty(protocolStr)) return;
        // Splits on ";" and then "=". For example, "DLNA.ORG_PN=MP3;DLNA.ORG_OP=01" yields names
        // dlna.org_pn and dlna.org_op with values MP3 and 01. Pieces without exactly one "=" are
        // skipped, and values are not trimmed.
        String[] parts = protocolStr.split(";");
        for (String part : parts) {
            String[] bits = part.split("=");
            if (bits.length != 2) continue;
            applyDlnaParam(e, bits[0].trim().toLowerCase(Locale.US), bits[1]);
        }

        // The whole string is kept as the fourth field unless it is the "*" wildcard. A null or
        // empty string has already returned above.
        if (!protocolStr.equals("*")) {
            e.setFourthField(protocolStr);
        }
    }

    private void applyDlnaParam(AudioTrack e, String name, String value) {
        switch (name) {
            // The profile name is recognized but ignored, and unknown names fall through the
            // switch with no effect.
            case "dlna.org_pn":
                break;
            case "dlna.org_op":
                // Second character tells whether byte-range seeking is supported
                if (value.length() > 1) {
                    // For value 01 the second character is 1, so range requests are marked
                    // supported. Any character other than 0 or 1 leaves the setting untouched.
                    char operation = value.charAt(1);
                    if (operation == '0') {
                        e.setRangeSupported(false);
                    } else if (operation == '1') {
                        e.setRangeSupported(true);
                    }
                }
                break;
        }
    }

    @Override
    public void applyUpdate(BrowseSource contentDirectory, Holders.ObjectHolder object) {
        super.applyUpdate(contentDirectory, object);
        // getResources builds the track list if needed, so an update can trigger resource
        // population.
        List<Track> tracks = getResources();
        if (tracks != null) {
            for (Track track : tracks) {
                track.applyUpdate(contentDirectory, object);
            }
        }
        // Link entries are updated only if already built, so an update never triggers description
        // parsing.
        List<MediaResource> resources = linkEntries;
        if (resources != null) {
            resources = getMediaResources();
            for (MediaResource resource : resources) {
                resource.applyUpdate(contentDirectory, object);
            }
        }
    }

    /**
     * Finds A tags in the HTML description and converts them to
     * MediaResource entries.
     */
    private CopyOnWriteArrayList<MediaResource> buildLinkEntries() {
        CopyOnWriteArrayList<MediaResource> result = new CopyOnWriteArrayList<>();
        String html = getDisplayName();
        // No description gives an empty list, which is cached, so parsing is not retried.
        if (html == null) return result;

        for (TagParser.Element2 element : TagParser.parseElements("a", html)) {
            String url = element.attributes.get("href");
            if (TextUtils.isEmpty(url)) {
                continue;
            }
            String alt = element.value;
            if (TextUtils.isEmpty(alt)) {
                alt = url;
            }
            // Without a type attribute, the mime type comes from the URL's file extension through
            // MimeTypeMap; for example, an href ending in .mp3 maps to audio/mpeg. Links whose
            // type cannot be found are skipped.
            String mime = element.attributes.get("type");
            if (TextUtils.isEmpty(mime)) {
                String ext = UriUtils.getFileExtension(url);
                if (!TextUtils.isEmpty(ext)) {
                    mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                }
            }
            if (Uri.parse(url) == null || TextUtils.isEmpty(mime)) {
                continue;
            }
            UriEntry uriEntry = UpnpMediaLibrary.createMediaItem(
                    Uri.parse(url), getUriResolver());
            // A URL that cannot be turned into a UriEntry is skipped rather than failing the whole
            // list.
            if (uriEntry == null) continue;
            MediaResource linkEntry = new BaseMediaResource(
                    uriEntry, mime, alt);
            result.add(linkEntry);
        }

        return result;
    }

}
