/*
 * Wraps a UPnP audio item and one of its resources as an audio entry. Album, genre and date come
 * from the item; the duration and duration text are cached from the resource. Several accessors
 * map onto fields with other names: setSizeBytes writes the duration that getSizeBytes reads,
 * setDurationMs and getDurationMs share sizeBytes, and setIndex and getIndex share bitrate. Cached
 * values live in volatile fields that are filled on first use without a lock, so concurrent first
 * calls can each compute them.
 */
package com.evdelin.upnp.medialibrary.items;

import android.text.TextUtils;

import com.evdelin.media.model.DeviceId;
import com.evdelin.media.model.MediaLibraryPath;
import com.evdelin.upnp.medialibrary.UpnpMediaLibrary.ContainerRefs;
import com.evdelin.upnp.util.UpnpUtils;
import com.evdelin.util2.TimeUtil;

import java.util.Locale;

import org.jupnp.support.model.Res;
import org.jupnp.support.model.item.AudioBroadcast;
import org.jupnp.support.model.item.AudioItem;
import org.jupnp.support.model.item.MusicTrack;

/**
 * An item intended to represent audio as a track
 */
public class AudioTrackItem extends ItemEntry
        implements com.evdelin.media.model.AudioEntry {

    private Res res;
    private AudioItem audioItem;
    private String artist;

    /**
     * -1 marks a value not yet computed. Once computed the value is at least 0, so parsing runs
     * only once unless setSizeBytes stores -1 again.
     */
    private volatile long duration = -1;
    private volatile String durationText = null;
    private volatile long sizeBytes = -1;
    private volatile int bitrate = -1;

    public AudioTrackItem(DeviceId parent, AudioItem item,
                          MediaLibraryPath path, Res res, ContainerRefs uriBuilder) {
        // res may be null; both getters that read it check for that first.
        super(parent, item, path, 102, uriBuilder);
        this.audioItem = item;
        this.res = res;
    }

    @Override
    public String getAlbum() {
        return audioItem instanceof MusicTrack
                ? ((MusicTrack) audioItem).getAlbum()
                : null;
    }

    @Override
    public long getSizeBytes() {
        if (duration == -1) {
            if (res != null) {
                final long d = UpnpUtils.parseDurationSeconds(res.getDuration());
                // A duration that does not parse to a positive number of seconds is cached as 0.
                // This stops reparsing and also makes getSizeText fall back to the raw string.
                if (d <= 0) {
                    duration = 0;
                } else {
                    duration = d;
                }
            } else {
                duration = 0;
            }
        }

        return duration;
    }

    @Override
    public void setSizeBytes(long duration) {
        this.duration = duration;
        // Clearing the cached text makes the next getSizeText call format the new value.
        this.durationText = null;
    }

    @Override
    public String getSizeText() {
        if (durationText == null) {
            final long duration = getSizeBytes();
            if (duration > 0) {
                durationText = TimeUtil.formatDuration(duration);
            } else {
                if (res != null) {
                    // With no positive parsed duration, the resource's own duration string is
                    // shown after UpnpUtils.stripExtension.
                    durationText = UpnpUtils.stripExtension(res.getDuration());
                } else {
                    durationText = "";
                }
            }
        }

        return durationText;
    }

    @Override
    public void setDurationMs(long durationMs) {
        sizeBytes = durationMs;
    }

    @Override
    public long getModifiedTime() {
        if (!(audioItem instanceof MusicTrack)) {
            return 0;
        }
        Integer orignumtracks = ((MusicTrack)audioItem).getOriginalTrackNumber();
        // Only a MusicTrack carries an original track number; other items, or a track with no
        // number, yield 0.
        return orignumtracks != null
                ? orignumtracks
                : 0;
    }

    @Override
    public String getMediaClass() {
        return audioItem.getFirstGenre();
    }

    @Override
    public String getLabel() {
        if (artist == null) {
            String title = audioItem.getCreator();
            String trimmedTitle = title != null ? title.trim() : null;
            if (trimmedTitle == null || TextUtils.isEmpty(trimmedTitle) || TextUtils.equals(trimmedTitle.toLowerCase(Locale.US), "unknown")) {
                if (audioItem instanceof MusicTrack && ((MusicTrack) audioItem).getFirstArtist() != null) {
                    title = ((MusicTrack) audioItem).getFirstArtist().toString();
                } else {
                    title = "";
                }
            }
            // Caching into artist means the fallback runs once, and later calls never return null.
            if (title != null) {
                artist = title;
            } else {
                artist = "";
            }
        }
        return artist;
    }

    @Override
    public String getCreator() {
        return getDateText();
    }

    @Override
    public boolean isExplicit() {
        return audioItem instanceof AudioBroadcast;
    }

    @Override
    public long getDurationMs() {
        return sizeBytes;
    }

    @Override
    public int getIndex() {
        return bitrate;
    }

    @Override
    public void setIndex(int index) {
        bitrate = index;
    }

    @Override
    public void clearFailedSelection() {
    }

    @Override
    public int getSortKey() {
        return 0;
    }

    @Override
    public String getTitle2() {
        return null;
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    @Override
    public String getDescription2() {
        return null;
    }

    @Override
    public String getComposer() {
        return null;
    }

}
