/*
 * Wraps one track as a play-queue entry named after its browse node, with a playback token and a
 * chosen stream source attached later. The stream source is read and written under the item's
 * monitor and the token through a volatile field, so readers on other threads see the latest
 * value. refreshMetadata hands the current source to the renderer looked up from the track's
 * device id.
 */
package com.evdelin.queue.impl;

import com.evdelin.accounts.RendererManager;
import com.evdelin.media.model.AudioEntry;
import com.evdelin.media.model.Track;
import com.evdelin.queue2.BaseEntry;
import com.evdelin.queue2.BrowseNode;
import com.evdelin.queue2.QueueItem;

/**
 * A single track in the play queue, together with the stream source chosen to play it.
 **/
public class QueueItemImpl extends BaseEntry implements QueueItem {

    private final AudioEntry track;
    private volatile String playbackToken;
    private QueueItem.StreamSource source;

    /**
     * The item takes the parent's name and a fresh id from BaseEntry, then records the parent as
     * its browse node.
     */
    public QueueItemImpl(BrowseNode parent, AudioEntry data) {
        super(parent.getName());
        this.track = data;
        setBrowseNode(parent);
    }

    @Override
    public boolean isPlaceholder() {
        // BaseEntry ids start from the current clock time and count upward, so only an item given
        // -1 through setId counts as a placeholder.
        return getId() == -1L;
    }

    @Override
    public String getPlaybackToken() {
        return playbackToken;
    }

    @Override
    public void setPlaybackToken(String loadToken) {
        this.playbackToken = loadToken;
    }

    @Override
    public AudioEntry getTrack() {
        return track;
    }

    @Override
    public String getUrl() {
        // Derived from the track's selected resource, which can differ from getSourceUri; gives
        // null when no resource is selected.
        Track selected = track.getSelectedResource();
        if (selected == null) return null;
        return selected.getUriEntry().getUri().toString();
    }

    @Override
    public synchronized void setSource(StreamSource source) {
        this.source = source;
    }

    @Override
    public synchronized StreamSource getSource() {
        return source;
    }

    @Override
    public synchronized String getSourceUri() {
        return source == null ? null : source.getUri().toString();
    }

    @Override
    public void refreshMetadata() {
        // Reading the source once means the null check and loadInto use the same object even if
        // setSource runs concurrently.
        final QueueItem.StreamSource streamSource = getSource();
        if (streamSource != null) {
            streamSource.loadInto(RendererManager.getRendererByDescriptor(getTrack().getDeviceId()));
        }
    }

}
