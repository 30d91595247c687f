/*
 * Prepares a queued audio item for playback. It expands a playlist resource into a direct stream,
 * learns stream formats and metadata over the network, and picks the resource or transcoded stream
 * that becomes the queue item's stream source. prepareAsync runs prepareResources2 on the
 * AsyncTask thread pool; that collects resources lacking metadata and extracts it, tries an MP3
 * transcode of the first resource, and falls back to selectPreferredResource when the transcode
 * step returns non-zero. fetchStreamLocation is a lighter path that only resolves the playlist and
 * probes unknown remote formats, reporting through a ProgressListener. A track's decode status
 * holds a playlist format, or NA once the track is known to be media, while its container status
 * holds the media format. Selection returns 0 for success and 100 for nothing playable, and the
 * metadata error codes 1, 4, 101, 200 and 201 travel in each track's track number.
 */
package com.evdelin.mediarenderer.playback2;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.evdelin.app.BaseApplication;
import com.evdelin.media.FormatDetector;
import com.evdelin.media.FormatDetector.BitDepth;
import com.evdelin.media.FormatDetector.Codec;
import com.evdelin.media.FormatDetector.FileFormat;
import com.evdelin.media.FormatDetector.FormatCodecPair;
import com.evdelin.media.FormatDetector.SampleRate;
import com.evdelin.media.MetadataExtractor;
import com.evdelin.media.PlaylistParser;
import com.evdelin.media.TrackInfo;
import com.evdelin.audio.stream.StreamUris;
import com.evdelin.ffmpeg.FfmpegLoader;
import com.evdelin.http.MimeType;
import com.evdelin.http.NetworkUtils2;
import com.evdelin.http.UriEntry;
import com.evdelin.http.UriUtils;
import com.evdelin.accounts.BookmarkManager;
import com.evdelin.accounts.RendererManager;
import com.evdelin.media.model.AudioEntry;
import com.evdelin.media.model.DeviceId;
import com.evdelin.media.model.MediaItem;
import com.evdelin.media.model.MediaNode;
import com.evdelin.media.model.Track;
import com.evdelin.media.model2.AudioEntryImpl;
import com.evdelin.media.model2.AudioTrack;
import com.evdelin.media.model2.MediaContainer;
import com.evdelin.provider.search.DarFmStationSearch;
import com.evdelin.mediarenderer.R;
import com.evdelin.mediarenderer.dlna.DlnaPlaybackDeviceCaps;
import com.evdelin.mediarenderer.profile.TranscodeProfile;
import com.evdelin.mediarenderer.streaming.StreamServlet;
import com.evdelin.queue2.QueueItem;
import com.evdelin.upnp.medialibrary.items.ItemEntry;
import com.evdelin.util2.Callbacks;
import com.evdelin.util2.Callbacks.ProgressListener;
import com.evdelin.util2.Holders;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.ThreadUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Utility class that uses an async task to prepare a track for playback
 */
public class ResourceResolver {
    private static final String TAG = "r";
    /**
     * Read once when the class loads. It gates verbose logging and the debug-only "Not shoutcast"
     * message in createPlaylistResource.
     */
    private static final boolean debugEnabled = BaseApplication.isDebugBuild();

    /**
     * Runs prepareResources2 off the main thread and hands its code to the callback on the main
     * thread. A cancelled task reports 2 in place of a result, and a null result is reported as 0.
     * Tasks go to THREAD_POOL_EXECUTOR rather than AsyncTask's default serial executor, so several
     * items can be prepared at the same time.
     */
    @SuppressLint("StaticFieldLeak")
    public void prepareAsync(final QueueItem item, final DeviceCapsProfile playbackInfo,
                             final boolean includeTracksWithoutMetadata,
                             final Callbacks.CompletionCallback callback) {
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                // doInBackground runs on a pool thread, which satisfies the assertNotMainThread
                // check in prepareResources2.
                return runPrepare(params);
            }

            @Override
            protected void onCancelled(Integer int1) {
                // AsyncTask calls onCancelled in place of onPostExecute for a cancelled task, so
                // the callback still fires on that path.
                handleCancelled(int1);
            }

            @Override
            protected void onPostExecute(Integer int1) {
                handleResult(int1);
            }

            protected Integer runPrepare(Void... params) {
                return prepareResources2(item, playbackInfo, includeTracksWithoutMetadata);
            }

            protected void handleCancelled(Integer ret) {
                // The value computed before cancellation is ignored; code 2 alone tells the caller
                // the task was cancelled.
                callback.onComplete(2);
            }

            protected void handleResult(Integer result) {
                // Guards the unboxing, which would throw NullPointerException on a null Integer.
                int val = (result == null) ? 0 : result;
                callback.onComplete(val);
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs the whole preparation synchronously and returns 0 when either selection step succeeds,
     * otherwise the error code from selectPreferredResource. It makes blocking network requests,
     * so it must be called from a background thread.
     */
    public int prepareResources2(QueueItem queueItem, DeviceCapsProfile playbackInfo,
                                 boolean includeTracksWithoutMetadata) {
        ThreadUtils.assertNotMainThread();
        final AudioEntry item = queueItem.getTrack();

        // Collection failures are only logged, so resource selection below still runs with
        // whatever metadata was gathered before the exception.
        try {
            if (debugEnabled) Logger2.verbose(TAG, "calling prepareResources()");
            collectCandidateResources(item, playbackInfo, includeTracksWithoutMetadata);
        } catch (Exception e) {
            Logger2.error(TAG, "Error in prepareResources: " + e.toString());
        }
        // The MP3 transcode is tried first. Example: a non-DLNA device with a source the profile
        // covers gets 0 here, and selectPreferredResource is skipped; a DLNA device refusing the
        // transcode yields 100, so the preferred-resource path runs instead.
        int result = selectTranscodedResource(queueItem, playbackInfo);
        if (result != 0) {
            if (debugEnabled) Logger2.verbose(TAG, "calling doSelectPreferredResource()");
            result = selectPreferredResource(queueItem, playbackInfo);
        }
        BookmarkManager.getBookmarkPosition(BaseApplication.getAppContext(), item);
        if (debugEnabled) Logger2.verbose(TAG, "calling checkItemMetadata()");
        // Runs after selection so that an item still missing metadata is detached from its
        // renderer only once every step has had its chance.
        checkItemMetadata2(item);
        return result;
    }

    /**
     * Resolves the item's stream location in the background and reports the
     * outcome to the listener.
     */
    public void fetchStreamLocation(final MediaItem item,
                                    final ProgressListener<String> progressListener) {
        // Runs on a background thread because both steps block on network requests.
        Runnable worker = new Runnable() {
            @Override
            public void run() {
                // The playlist is resolved first so the loop below sees the resolved stream at the
                // head of the resource list.
                String error = resolvePlaylistEntry(item, progressListener);
                if (error != null) {
                    progressListener.onMessage(error);
                    return;
                }
                // Read again after resolving, because resolvePlaylistEntry may install a new list
                // on the item.
                List<Track> res = item.getResources();
                if (res != null) {
                    for (Track r : res) {
                        // Only remote resources of unknown format are probed. The first probe
                        // failure is reported through onMessage, and onStart is then not called.
                        if (needsFormatProbe(r)) {
                            progressListener.onProgress(0, 0, "Getting stream format");
                            error = probeStreamFormat(r);
                            if (error != null) {
                                progressListener.onMessage(error);
                                return;
                            }
                        }
                    }
                }
                // Reached only when no step returned an error, so the listener receives either
                // onMessage or onStart, never both.
                progressListener.onStart();
            }
        };

        ThreadUtils.executeBackground(worker);
    }

    /**
     * Decides whether a resource's format has to be learned from the server's content type.
     * Example: a remote URI with container status UNKNOWN gives true; the same resource on a local
     * URI gives false; a resource whose decode status is a playlist gives false because
     * resolvePlaylistEntry handles it.
     */
    private boolean needsFormatProbe(Track track) {
        if (track.getDecodeStatus().isPlaylist()) return false;
        FileFormat fileFormat = track.getContainerStatus();
        // Playlist formats belong in the decode status. A playlist in the container status breaks
        // that rule, so it is asserted and the resource is not probed.
        if (fileFormat.isPlaylist()) {
            BaseApplication.assertFail();
            return false;
        }
        // Both conditions are required: an unknown container or the generic "audio/unknown" MIME
        // type, and a remote URI.
        return (fileFormat == FileFormat.UNKNOWN ||
                "audio/unknown".equals(track.getMimeType())) &&
                UriUtils.isRemoteUri(track.getUriEntry().getUri());
    }

    /**
     * Asks the server only for resource info and updates the track in place from the Content-Type.
     * Returns an error message, or null when the header was usable, even if the format it names is
     * not playable.
     */
    private String probeStreamFormat(Track track) {
        String error = null;
        NetworkUtils2.ResourceInfo resInfo = NetworkUtils2.getResourceInfo(track.getUriEntry().getUri(), 2, 20000);
        if (resInfo.contentType == null) {
            error = "Failed to get content-type from stream";
        } else {
            MimeType mimeType = MimeType.parse(resInfo.contentType);
            // A resource that is not an AudioTrack is rejected as well, because only AudioTrack
            // offers the setters used below.
            if (mimeType == null || !(track instanceof AudioTrack)) {
                error = "Invalid stream content-type: " + resInfo.contentType;
            } else {
                FormatCodecPair formatCodecPair = FormatDetector.detect(mimeType);
                AudioTrack audioTrack = (AudioTrack) track;
                // The label is set before the playability check, so even an unplayable type is
                // recorded on the track.
                audioTrack.setLabel(mimeType.toString());
                // For an unplayable format the decode and container statuses are left as they
                // were.
                if (formatCodecPair.format.isPlayable()) {
                    // Same split as detectContentFormat: a playlist goes into the decode status
                    // for resolvePlaylistEntry to expand, while media sets decode status NA and
                    // the container status to the detected format.
                    if (formatCodecPair.format.isPlaylist()) {
                        audioTrack.setDecodeStatus(formatCodecPair.format);
                    } else {
                        audioTrack.setDecodeStatus(FileFormat.NA);
                        audioTrack.setContainerStatus(formatCodecPair.format);
                        // The encoding is overwritten only with a playable codec, so a previously
                        // known encoding survives an unhelpful MIME type.
                        if (formatCodecPair.codec.isPlayable()) {
                            audioTrack.setEncoding(formatCodecPair.codec);
                        }
                    }
                }
            }
        }
        return error;
    }

    /**
     * Assumes method is executing in BG thread
     */
    private void collectCandidateResources(MediaItem item, DeviceCapsProfile playbackInfo,
                                           boolean includeTracksWithoutMetadata) {
        RendererManager.getRendererByDescriptor(item.getDeviceId());
        List<Track> resources = item.getResources();
        List<Track> missingMetadata = new ArrayList<>();
        if (resources != null) {
            // The returned error message is ignored, so playlist expansion is best effort here.
            // The list is read again because a resolved stream is installed as a new list.
            resolvePlaylistEntry(item, null);
            resources = item.getResources();

            for (Track res : resources) {
                if (item instanceof AudioEntry) {
                    AudioEntry entry = (AudioEntry) item;
                    // Explicit entries never reach metadata extraction, since both this method and
                    // updateResourceMetadata2 return early for them. A probe is their only chance
                    // to learn the format.
                    if (entry.isExplicit() && needsFormatProbe(res)) {
                        probeStreamFormat(res);
                    }
                }
                // Any status other than COMPLETE, including ERROR from an earlier failed
                // extraction, makes the resource a candidate again.
                if (res.getMetadataStatus() != Track.MetadataStatus.COMPLETE) {
                    // Matches an authority ending in port 0, such as "host:0". Such resources are
                    // skipped and never get metadata.
                    if (res.getUriEntry().getUri().getAuthority().matches("^.*:0$")) {
                        if (debugEnabled) {
                            Logger2.error(TAG, "Ignoring resource with URI=" +
                                    res.getUriEntry().getUri().toString());
                        }
                    } else {
                        // Four conditions can include a resource, checked in order: the caller's
                        // flag, the device accepting unknown resources, MP4 on a Cast route, and
                        // an entry with no size that is not explicit.
                        boolean includeInList = includeTracksWithoutMetadata;
                        if (!includeInList) {
                            includeInList = playbackInfo.acceptsUnknown(res);
                        }
                        if (!includeInList) {
                            // MP4 resources are included anyway on Cast routes
                            if (res.getContainerStatus() == FileFormat.MP4 &&
                                    RouteUtil.isCastRoute(playbackInfo.getDisplayName())) {
                                includeInList = true;
                            }
                        }
                        // If the entry does not have the size defined and is not explicit,
                        // try to get more info
                        if (!includeInList && item instanceof AudioEntry) {
                            AudioEntry entry = (AudioEntry) item;
                            if (entry.getSizeBytes() <= 0 && !entry.isExplicit()) {
                                includeInList = true;
                            }
                        }
                        if (includeInList) {
                            missingMetadata.add(res);
                        }
                    }
                }
            }
        }
        // Nothing needs metadata, so no network extraction is started.
        if (missingMetadata.size() == 0) {
            return;
        }
        // Explicit entries stop here even when candidates were found, matching the early return in
        // updateResourceMetadata2.
        if (item instanceof AudioEntry) {
            AudioEntry entry = (AudioEntry) item;
            if (entry.isExplicit()) {
                return;
            }
        }

        if (debugEnabled) Logger2.verbose(TAG, "About to call updateResourceMetadata()");
        updateAllResourceMetadata(item, missingMetadata);
    }

    /**
     * Tries to set up a transcoded (MP3) stream source from the item's first resource.
     * Returns 0 on success, otherwise an error code.
     */
    private int selectTranscodedResource(final QueueItem queueItem, DeviceCapsProfile playbackInfo) {
        AudioEntry item = queueItem.getTrack();
        List<Track> resources = item.getResources();
        // 100 is the same "unable to play" code used by selectPreferredResource, and it sends
        // prepareResources2 to that fallback.
        if (resources == null || resources.size() <= 0) {
            return 100;
        }
        // The profile accepts any source format and codec and targets MP3 in an MP3 container. Its
        // first argument is whether FfmpegLoader reports availability, and profile.isResolved() is
        // later passed into the stream URIs.
        TranscodeProfile profile = new TranscodeProfile(FfmpegLoader.isAvailable(), FileFormat.ANY, Codec.ANY, FileFormat.MP3, Codec.MP3);
        // Only the first resource is ever used as the transcode source.
        Track sourceResource = resources.get(0);
        Track targetResource = createTranscodedResource(sourceResource, playbackInfo, profile);
        // The profile does not cover this source, so 1 is returned and the preferred-resource path
        // runs.
        if (targetResource == null) {
            return 1;
        }
        if (playbackInfo instanceof DlnaPlaybackDeviceCaps) {
            DlnaPlaybackDeviceCaps playbackDeviceCaps = (DlnaPlaybackDeviceCaps) playbackInfo;
            // The DLNA device decides whether the source and transcoded pair is usable; a refusal
            // is reported as 100.
            if (!playbackDeviceCaps.tryResource(queueItem, sourceResource, targetResource)) {
                return 100;
            }
            // tryResource is expected to have stored a stream source on the queue item; its
            // absence is asserted and reported as 1.
            QueueItem.StreamSource streamSource = queueItem.getSource();
            if (streamSource == null) {
                BaseApplication.assertFail();
                return 1;
            }
            // When the device's chosen MIME type differs from the transcoded target's, the servlet
            // URI is rebuilt for the source resource with the device's MIME type. The qualifier
            // and size of the chosen source are kept.
            if (!TextUtils.equals(streamSource.getMimeType(), targetResource.getMimeType())) {
                Uri streamUri = StreamServlet.buildStreamUri(sourceResource, playbackInfo, streamSource.getMimeType(), profile.isResolved());
                UriEntry streamUriEntry = new UriEntry(streamUri, false);
                QueueItem.StreamSource newStreamSource = new QueueItem.StreamSource(streamUriEntry, streamSource.getMimeType(), streamSource.getQualifier(), streamSource.getSize());
                queueItem.setSource(newStreamSource);
            }
            return 0;
        } else {
            // Non-DLNA devices stream the transcoded target directly with no qualifier. The
            // original source resource, not the target, is marked OK on the item.
            queueItem.setSource(new QueueItem.StreamSource(targetResource.getUriEntry(), targetResource.getMimeType(), null, targetResource.getByteSize()));
            item.updateResource(sourceResource, MediaItem.ResolveStatus.OK, null, playbackInfo.getDisplayName());
            return 0;
        }
    }

    /**
     * Builds a stream resource transcoded by the profile, or null if the profile
     * does not apply to the source resource.
     */
    public static Track createTranscodedResource(Track sourceResource, DeviceCapsProfile playbackInfo, TranscodeProfile profile) {
        // A null audio profile means the profile does not apply to this source.
        FileFormat as = profile.selectAudioProfile(sourceResource);
        if (as == null) {
            return null;
        }
        // selectVideoProfile returns the Codec that is stored below as the target's encoding; null
        // also means the profile does not apply.
        Codec videoCodec = profile.selectVideoProfile(sourceResource);
        if (videoCodec == null) {
            return null;
        }

        // The target format must map to a MIME type, because both the servlet URI and the new
        // track need one.
        final String mimeType = as.getMimeType();
        if (mimeType == null) {
            return null;
        }
        // The new track points at a StreamServlet URI built from the source resource, not at the
        // source's own URI.
        final Uri transcodeUri = StreamServlet.buildStreamUri(sourceResource, playbackInfo, mimeType, profile.isResolved());
        AudioTrack targetResource = new AudioTrack(new UriEntry(transcodeUri, false), mimeType);
        targetResource.setOffset(0L);
        targetResource.setContainerStatus(as);
        targetResource.setEncoding(videoCodec);
        return targetResource;
    }

    /**
     * Selects a resource that the playback device can play and sets it as the
     * stream source of the queue item. If none is playable, the reason is stored
     * on the item. Returns 0 on success, otherwise an error code.
     */
    private int selectPreferredResource(QueueItem queueItem, DeviceCapsProfile playbackInfo) {
        AudioEntry item = queueItem.getTrack();
        // Stays 100 unless the non-DLNA loop finds a playable resource or an ERROR resource.
        int result = 100; // unable to play
        // Iterating a CopyOnWriteArrayList walks a snapshot, so each loop below is unaffected by
        // concurrent changes to the resources.
        CopyOnWriteArrayList<Track> res = item.getResources();
        Track streamResource = null;
        String statusMessage = null;
        if (res != null) {
            if (playbackInfo instanceof DlnaPlaybackDeviceCaps) {
                DlnaPlaybackDeviceCaps playbackDeviceCaps = (DlnaPlaybackDeviceCaps) playbackInfo;
                // On success the DLNA caps set the stream source themselves. On refusal the result
                // stays 100 and the fallbacks below still pick a source.
                if (playbackDeviceCaps.selectResource(queueItem)) {
                    BaseApplication.assertCondition(item.getDescription2() != null);
                    return 0;
                }
            } else {
                // The first playable resource is marked OK and becomes the source. ERROR resources
                // before it set result, which the playable one sets back to 0.
                for (Track r : res) {
                    if (playbackInfo.findPlayableRule(r) != null) {
                        result = 0;
                        streamResource = r;
                        if (debugEnabled) {
                            Logger2.verbose(TAG, "Setting playable audio resource for: " + item.getTitle() +
                                    " to " + r.getStatusSummary());
                        }
                        item.updateResource(r, MediaItem.ResolveStatus.OK, "OK", playbackInfo.getDisplayName());
                        break;
                    } else if (r.getMetadataStatus() == Track.MetadataStatus.ERROR) {
                        // updateResourceMetadata2 stores the extraction error code in the track
                        // number. Example: resources [A with ERROR code 201, B with ERROR code
                        // 200] and none playable leave result 200 with B's message, since a later
                        // ERROR overwrites an earlier one.
                        result = r.getTrackNumber();
                        statusMessage = r.getDebugMessage();
                    }
                }
            }
            // Fallbacks ensure the queue item gets some source even when nothing is playable: the
            // first allowed resource, otherwise the first resource.
            if (streamResource == null) {
                for (Track r : res) {
                    if (playbackInfo.isAllowed(r)) {
                        streamResource = r;
                        break;
                    }
                }
            }
            if (streamResource == null) {
                if (res.size() > 0) {
                    streamResource = res.get(0);
                }
            }
        }
        if (streamResource != null) {
            queueItem.setSource(new QueueItem.StreamSource(streamResource.getUriEntry(),
                    streamResource.getMimeType(), null, streamResource.getByteSize()));
        }
        if (result == 0) {
            return result;
        }

        MediaItem.ResolveStatus resolveStatus = MediaItem.ResolveStatus.RESOURCE_SELECTION_ERROR;
        String msg = null;
        // 100 means no playable resource and no ERROR resource was seen. With no resource at all
        // the status becomes NONE and the message stays null.
        if (result == 100) {
            resolveStatus = MediaItem.ResolveStatus.NO_PLAYABLE_FORMAT_FOUND;
            if (streamResource != null) {
                msg = "Audio format not supported by your playback device";
                // Appends the Range note only when the device requires HTTP and the chosen
                // fallback resource does not support ranges.
                if (playbackInfo.isRequiresHttp() && !streamResource.isRangeSupported()) {
                    msg = msg + ": HTTP Range not supported";
                }
            } else {
                resolveStatus = MediaItem.ResolveStatus.NONE;
            }
        } else if (result == 200) {
            msg = "Metadata extraction failed. Network error";
        } else if (result == 201) {
            msg = "Metadata extraction failed. Network timeout";
        } else if (result == 101) {
            msg = "Metadata extraction failed. Unknown file format or bad file";
        } else {
            msg = "Metadata extraction failed. Unknown error (" + result + ")";
        }
        // The playback key records the extraction message when one exists and is cleared
        // otherwise, so a stale message from an earlier attempt does not remain.
        if (statusMessage != null) {
            item.setPlaybackKey("MetdataResultMessage=" + statusMessage);
            msg += ": " + statusMessage;
        } else {
            item.setPlaybackKey(null);
        }
        Logger2.error(TAG, msg);
        // The failure status is stored on the chosen resource when there is one, otherwise on the
        // item itself.
        if (streamResource != null) {
            if (debugEnabled) {
                Logger2.verbose(TAG, "Setting playable audio resource (2) for: " + item.getTitle() +
                        " to " + streamResource.getStatusSummary());
            }
            Logger2.error(TAG, msg + ": " + streamResource.getDebugInfo());
            item.updateResource(streamResource, resolveStatus, msg, playbackInfo.getDisplayName());
        } else {
            item.setResolveStatus(resolveStatus, msg);
        }
        return result;
    }

    /**
     * Extraction runs one resource after another on the calling thread, each making its own
     * network request.
     */
    private void updateAllResourceMetadata(MediaItem item, List<Track> resources) {
        for (Track res : resources) {
            updateResourceMetadata2(item, res);
        }
    }

    // Extracts audio metadata from the resource's stream and stores it on the resource.
    public static void updateResourceMetadata2(MediaItem item, Track resource) {
        if (debugEnabled) {
            Logger2.verbose(TAG, "updateResourceMetadata(): " + resource.getStatusSummary() +
                    " : " + resource.getUriEntry().getUri().toString());
        }
        // Explicit entries are never parsed, so their resources keep whatever status they already
        // had.
        if (item instanceof AudioEntry) {
            AudioEntry entry = (AudioEntry) item;
            if (entry.isExplicit()) {
                return;
            }
        }
        UriEntry uriEntry = resource.getUriEntry();
        if (!(resource instanceof AudioTrack)) {
            BaseApplication.assertFail();
            return;
        }
        AudioTrack audioTrack = (AudioTrack) resource;
        MetadataExtractor mde = new MetadataExtractor();
        // Formats the extractor cannot parse are marked COMPLETE, so collectCandidateResources
        // will not pick them again on a later preparation.
        if (!mde.isSupportedFormat(resource.getContainerStatus())) {
            if (debugEnabled) Logger2.verbose(TAG, "  not a parsable format, ignoring");
            audioTrack.setMetadataStatus(Track.MetadataStatus.COMPLETE);
            return;
        }
        TrackInfo trackInfo = null;
        // MalformedURLException and SocketTimeoutException both extend IOException. They must be
        // caught before it, or their codes 1 and 201 would become 200.
        try {
            trackInfo = mde.extractFromUri(uriEntry.getUri(), resource.getContainerStatus());
        } catch (MalformedURLException exc) {
            audioTrack.setMetadataStatus(Track.MetadataStatus.ERROR);
            audioTrack.setTrackNumber(1);
            audioTrack.setDebugMessage("Malformed URL: " + resource.getUriEntry());
        } catch (SocketTimeoutException exc) {
            audioTrack.setMetadataStatus(Track.MetadataStatus.ERROR);
            audioTrack.setTrackNumber(201);
            audioTrack.setDebugMessage(exc.toString());
        } catch (IOException exc) {
            audioTrack.setMetadataStatus(Track.MetadataStatus.ERROR);
            audioTrack.setTrackNumber(200);
            audioTrack.setDebugMessage(exc.toString());
        } catch (MetadataExtractor.MetadataException exc) {
            audioTrack.setMetadataStatus(Track.MetadataStatus.ERROR);
            audioTrack.setTrackNumber(101);
            audioTrack.setDebugMessage(exc.toString());
        } catch (Exception exc) {
            audioTrack.setMetadataStatus(Track.MetadataStatus.ERROR);
            audioTrack.setTrackNumber(4);
            audioTrack.setDebugMessage(exc.toString());
        }

        if (trackInfo != null) {
            if (debugEnabled) Logger2.verbose(TAG, "  extracted metadata OK");
            // Only a playable codec replaces the encoding; the bit depth, sample rate and other
            // values below likewise overwrite only when valid or positive.
            if (trackInfo.codec != null) {
                if (trackInfo.codec.isPlayable()) {
                    audioTrack.setEncoding(trackInfo.codec);
                }
            }
            BitDepth bd = BitDepth.fromInteger(trackInfo.bitDepth);
            if (bd.isValid()) {
                audioTrack.setBitDepthInfo(bd);
            }
            SampleRate sr = SampleRate.fromInteger(trackInfo.sampleRate);
            if (sr.isValid()) {
                audioTrack.setSampleRateInfo(sr);
            }
            if (trackInfo.channels > 0) {
                audioTrack.setChannels(trackInfo.channels);
            }
            if (trackInfo.dataOffset > 0) {
                audioTrack.setOffset(trackInfo.dataOffset);
            }
            // Unlike the other fields, a sample count of zero is accepted; only negative values
            // are skipped.
            if (trackInfo.sampleCount >= 0) {
                audioTrack.setSampleCount(trackInfo.sampleCount);
            }
            if (trackInfo.minFrameSize > 0) {
                audioTrack.setStartOffset(trackInfo.minFrameSize);
            }
            if (trackInfo.maxFrameSize > 0) {
                audioTrack.setEndOffset(trackInfo.maxFrameSize);
            }
            // Range support is taken straight from the extractor's approximate flag.
            audioTrack.setRangeSupported(trackInfo.approximate);
            audioTrack.setMetadataStatus(Track.MetadataStatus.COMPLETE);
            if (item instanceof AudioEntry) {
                AudioEntry entry = (AudioEntry) item;
                // When the entry has no size, the duration in seconds is stored through
                // setSizeBytes, and the MP3 bitrate fallback below reads that value back as a
                // duration.
                if (entry.getSizeBytes() <= 0) {
                    long duration = trackInfo.getDurationSeconds();
                    if (duration > 0) {
                        entry.setSizeBytes(duration);
                    }
                }
            }
            if (audioTrack.getBitrate() <= 0) {
                // The extracted bitrate is multiplied by 1000; for example 320 becomes 320000.
                int br = trackInfo.bitrate * 1000;
                if (br > 0) {
                    audioTrack.setBitrate(br);
                } else if (resource.getContainerStatus() == FileFormat.MP3) {
                    if (item instanceof AudioEntry) {
                        AudioEntry entry = (AudioEntry) item;
                        long duration = entry.getSizeBytes();
                        long cl = resource.getByteSize();
                        if (duration > 0 && cl > 0) {
                            br = (int) (((cl * 8) / duration));
                            audioTrack.setBitrate(br);
                        }
                    }
                }
            }
        } else {
            // The report reads the error code and message left by the catch blocks. It must run
            // before the lines below, which set code 1 and a generic message when no catch block did.
            if (metadataErrorCount++ < 1) {
                // Reported only for the first failure
                BaseApplication.reportEvent(BaseApplication.getInstance(),
                        "Metadata Extraction Error", audioTrack.getTrackNumber() + " "
                        + audioTrack.getDebugMessage());
            }
            if (debugEnabled) Logger2.warn(TAG, "  failed to extract metadata");
            // Reached with a non-ERROR status only when extractFromUri returned null without
            // throwing. Codes already set by a catch block are kept.
            if (audioTrack.getMetadataStatus() != Track.MetadataStatus.ERROR) {
                audioTrack.setMetadataStatus(Track.MetadataStatus.ERROR);
                audioTrack.setTrackNumber(1); // marker for detection of errors in metadata
                audioTrack.setDebugMessage("Failed to extract metadata: " + resource.getUriEntry());
            }
        }
    }

    /**
     * Static, so it is shared by every instance. Nothing here resets it, so the failure event is
     * reported at most once per process.
     */
    private static int metadataErrorCount = 0;

    /**
     * Asks the renderer that owns the item's device id to detach the item when it still reports
     * missing metadata.
     */
    private void checkItemMetadata2(MediaNode item) {
        if (debugEnabled) {
            Logger2.verbose(TAG, "checkItemMetadata(): isMissingMetadata=" +
                    item.isMissingMetadata());
        }
        if (!item.isMissingMetadata()) return;

        RendererManager.getRendererByDescriptor(item.getDeviceId()).detachItem(item);
    }

    /**
     * Resolves a playlist resource of the item to a stream resource, which is put
     * first in the item's resources. Returns an error message, or null if there
     * was nothing to resolve or resolving succeeded.
     */
    private String resolvePlaylistEntry(MediaItem mediaItem,
                                        ProgressListener<String> progressListener) {
        // fetchStreamLocation shows this message to the user, while collectCandidateResources
        // ignores it.
        if (!(mediaItem instanceof AudioEntry)) {
            BaseApplication.assertFail();
            return "Internal error [PRS:732]";
        }

        AudioEntry entry = (AudioEntry) mediaItem;

        CopyOnWriteArrayList<Track> resources = entry.getResources();
        if (resources == null) {
            return null;
        }
        Iterator<Track> iterator = resources.iterator();
        if (!iterator.hasNext()) {
            return null;
        }
        // Only the first resource is examined; a playlist later in the list is never expanded.
        Track ogResource = iterator.next();
        if (ogResource == null) {
            return null;
        }
        FileFormat format = ogResource.getDecodeStatus();
        // An unknown decode status triggers a network request that may fill it in, after which the
        // status is read again.
        if (format == FileFormat.UNKNOWN) {
            detectContentFormat(ogResource);
            format = ogResource.getDecodeStatus();
        }
        if (!format.isPlaylist()) {
            return null;
        }
        // HLS playlists are left in place and played as they are.
        if (ogResource.getEncoding() == Codec.M3U_HLS) {
            return null;
        }

        DeviceId browseNode = entry.getDeviceId();
        // isSpecial selects the radio-station wording for both the progress text and the
        // unavailable message.
        boolean isRadioStation = browseNode.isSpecial();
        if (progressListener != null) {
            int stringId = isRadioStation ? R.string.zmp_tuning_radio_station : R.string.zmp_getting_stream_location;
            progressListener.onProgress(0, 0,
                    BaseApplication.getAppContext().getString(stringId));
        }
        Holders.Holder<Track> track = new Holders.Holder<>();
        String msg = null;
        // A "D" description chooses a DarFmStationSearch lookup in place of fetching the playlist
        // itself.
        if ("D".equals(entry.getDescription2())) {
            msg = DarFmStationSearch.fetchStreamUrl(entry, track);
            if (msg != null) {
                return msg;
            }
        } else {
            // Starts at nesting depth 0; parsePlaylist counts nested playlists from here.
            msg = parsePlaylist(entry.getDeviceId(), ogResource.getUriEntry().getUri(),
                    format,
                    0, track);
            if (msg != null) {
                return msg;
            }
        }

        // The new list is [resolved stream, original playlist, remaining resources]. The iterator
        // has already passed the first resource, and as a CopyOnWriteArrayList iterator it copies
        // the list as it was when iteration began.
        if (track.getValue() != null) {
            CopyOnWriteArrayList<Track> newRes = new CopyOnWriteArrayList<>();
            newRes.add(track.getValue());
            newRes.add(ogResource);
            while (iterator.hasNext()) {
                newRes.add(iterator.next());
            }
            // An AudioEntryImpl receives the list through MediaContainer.setChildren, an ItemEntry
            // through setResources; any other type is asserted.
            if (entry instanceof AudioEntryImpl) {
                ((MediaContainer) entry).setChildren(newRes);
            } else if (entry instanceof ItemEntry) {
                ((ItemEntry) entry).setResources(newRes);
            } else {
                BaseApplication.assertFail();
            }
            return null;
        }
        // No error was reported but no stream was found, for example when the playlist fetch
        // returned nothing, so a localized "unavailable" message is returned.
        int stringId = isRadioStation ? R.string.zmp_station_unavail_try_later : R.string.zmp_stream_unavail_try_later;
        msg = BaseApplication.getAppContext().getString(stringId);
        return msg;
    }

    /**
     * Searches a playlist, recursing into nested playlists, and stores the first usable stream in
     * the holder. The depth check allows levels 0 through 3, so a fifth nested level returns an
     * error.
     */
    private String parsePlaylist(DeviceId deviceId, Uri playlistUri,
                                 FileFormat fileFormat, int numContainedFiles,
                                 Holders.Holder<Track> track) {
        if (numContainedFiles > 3) {
            Logger2.error(TAG, "Too many nested m3u files");
            return "Too many nested m3u files";
        }
        // M3U8 text is decoded as UTF-8 and every other playlist as ISO-8859-1.
        String playlistStr = NetworkUtils2.fetchText(playlistUri, 2, 20000, 10000,
                fileFormat == FileFormat.M3U8 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
        // A failed fetch is not an error here; the holder stays empty and the caller reports the
        // stream as unavailable.
        if (playlistStr == null) {
            return null;
        }
        PlaylistParser parser = PlaylistParser.parse(playlistStr);
        if (parser == null) {
            Logger2.error(TAG, "Failed to parse m3u file: " + playlistUri.toString());
            return "Failed to parse m3u file";
        }
        String errorStr = null;
        for (PlaylistParser.PlaylistEntry entry : parser.entries) {
            if (entry.urls != null) {
                for (String url : entry.urls) {
                    // Only http, https and file URLs are considered, and the first one that yields
                    // a track ends the search.
                    if (url.matches("^((https?)|(file))://.*$")) {
                        FileFormat type = FileFormat.UNKNOWN;
                        // The extension test is case-sensitive, so only lowercase ".m3u" and
                        // ".m3u8" are followed as nested playlists; any other URL is fetched as a
                        // stream.
                        if (url.endsWith(".m3u")) {
                            type = FileFormat.M3U;
                        } else if (url.endsWith(".m3u8")) {
                            type = FileFormat.M3U8;
                        }
                        Uri uri = UriUtils.parseUri(url);
                        if (uri != null) {
                            if (type.isPlaylist()) {
                                // A nested error is kept but the loop continues. It is returned
                                // only if no later URL yields a track, and each nested playlist's
                                // result replaces the previous one.
                                errorStr = parsePlaylist(deviceId, uri, type, numContainedFiles + 1, track);
                            } else {
                                track.value = createPlaylistResource(deviceId, uri);
                            }
                            if (track.value != null) {
                                return null;
                            }
                        } else {
                            Logger2.error(TAG, "Ignoring unparse-able location: " + url);
                        }
                    }
                }
            }
        }
        return errorStr;
    }

    /**
     * Fetches the stream's headers to build an AudioTrack, returning null when the server sends no
     * Content-Type or a type that is neither a known format nor audio.
     */
    private Track createPlaylistResource(DeviceId deviceId, Uri uri) {
        NetworkUtils2.HttpResponse response = NetworkUtils2.fetchResponse(uri, 2, 20000, 32, (Map) null);
        if (response.contentType == null) {
            Logger2.error(TAG, "Server did not supply content type: " +
                    uri.toString());
            return null;
        }
        MimeType mimeType = MimeType.parse(response.contentType);
        FileFormat format = FileFormat.fromMimeString(response.contentType);
        // An unknown format is still accepted when the MIME type is audio; for example "text/html"
        // is rejected while an unrecognised "audio/..." subtype passes.
        if (format == FileFormat.UNKNOWN && (mimeType == null || !mimeType.getType()
                .equals("audio"))) {
            Logger2.error(TAG,
                    "Not an audio mime-type for playlist location: " +
                            response.contentType + ", " + uri.toString());
            return null;
        }

        // Get more precise codec if possible
        Codec codec = Codec.fromFormat(format);
        if (codec == Codec.UNKNOWN && mimeType != null) {
            codec = Codec.fromMimeSubtype(mimeType);
        }

        String mime = response.contentType;
        // Shoutcast or Icecast headers get the URI rewritten through StreamUris, and AAC from them
        // is typed as ADTS with the DLNA ADTS MIME type.
        if (StreamUris.isShoutcast(response.headers) || StreamUris.isIcecast(response.headers)) {
            uri = StreamUris.rewrite(uri);
            if (codec == Codec.AAC) {
                format = FileFormat.ADTS;
                mime = "audio/vnd.dlna.adts";
            }
        } else {
            // Debug builds only, and only for system devices, as a visible hint when a radio
            // stream lacks Shoutcast or Icecast headers.
            if (debugEnabled && deviceId.isSystem()) {
                Logger2.error(TAG, "PRS: 799: Not shoutcast or icecast?" + uri.toString());
                BaseApplication.showMessage("Not shoutcast? See log");
            }
        }
        AudioTrack track = new AudioTrack(new UriEntry(uri, true), mime);
        track.setContainerStatus(format);
        track.setEncoding(codec);
        return track;
    }

    /**
     * Fills a track's decode and container status from the server's Content-Type. Each failure
     * logs and returns with the track unchanged, so the caller sees the decode status as it was.
     */
    private void detectContentFormat(Track ogResource) {
        if (!(ogResource instanceof AudioTrack)) {
            return;
        }
        AudioTrack audioTrack = (AudioTrack) ogResource;
        Uri uri = audioTrack.getUriEntry().getUri();

        NetworkUtils2.HttpResponse response = NetworkUtils2.fetchResponse(uri, 2, 20000, 32, (Map) null);
        if (response.contentType == null) {
            Logger2.error(TAG, "PRS[955]: Server did not supply content type: " +
                    uri.toString());
            return;
        }
        MimeType mimeType = MimeType.parse(response.contentType);
        if (mimeType == null) {
            Logger2.error(TAG, "PRS[961]: Invalid content type from: " + uri.toString());
            return;
        }
        FileFormat fileFormat = FileFormat.fromMimeType(mimeType);
        if (!fileFormat.isPlayable()) {
            Logger2.error(TAG, "PRS[967]: Failed to get ct from mt: " + uri.toString());
            return;
        }
        // Same split as probeStreamFormat: a playlist goes into the decode status, while media
        // sets decode status NA and stores the format as the container.
        if (fileFormat.isPlaylist()) {
            audioTrack.setDecodeStatus(fileFormat);
        } else {
            audioTrack.setDecodeStatus(FileFormat.NA);
            audioTrack.setContainerStatus(fileFormat);
            // The codec is chosen from both the detected format and the raw Content-Type string.
            audioTrack.setEncoding(Codec.fromFormatAndExtension(fileFormat, response.contentType));
        }
    }
}
