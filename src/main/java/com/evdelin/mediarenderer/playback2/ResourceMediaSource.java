/*
 * Wraps a progressive media source for one stream URI and tags it with the queue item it plays, so
 * the player listener can map a window back to that item. As a composite source it prepares its
 * single child when it is prepared itself, passes the child's timeline up unchanged, and hands
 * period creation and release straight to the child.
 */
package com.evdelin.mediarenderer.playback2;

import android.net.Uri;
import android.os.Handler;

import com.evdelin.queue2.QueueItem;

public class ResourceMediaSource extends com.google.android.exoplayer2.source.CompositeMediaSource<Void> {

    private QueueItem queueItem;

    private final com.google.android.exoplayer2.source.MediaSource source;

    public ResourceMediaSource(QueueItem queueItem, Uri streamUri,
                               com.google.android.exoplayer2.upstream.DataSource.Factory dataSourceFactory,
                               com.google.android.exoplayer2.extractor.ExtractorsFactory extractorsFactory,
                               Handler eventHandler,
                               com.google.android.exoplayer2.source.MediaSourceEventListener eventListener) {
        // The child is built from the shared data source and extractor factories, while the event
        // listener is attached to this wrapper rather than to the child.
        source = new com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                .createMediaSource(com.google.android.exoplayer2.MediaItem.fromUri(streamUri));
        addEventListener(eventHandler, eventListener);
        this.queueItem = queueItem;
    }


    public QueueItem getQueueItem() {
        return queueItem;
    }

    @Override
    public com.google.android.exoplayer2.MediaItem getMediaItem() {
        return source.getMediaItem();
    }

    @Override
    protected void prepareSourceInternal(com.google.android.exoplayer2.upstream.TransferListener mediaTransferListener) {
        super.prepareSourceInternal(mediaTransferListener);
        // The superclass step runs first because it sets up what prepareChildSource relies on;
        // null is the single child's key, matching the Void type parameter.
        prepareChildSource(null, source);
    }

    @Override
    protected void onChildSourceInfoRefreshed(Void id, com.google.android.exoplayer2.source.MediaSource mediaSource,
                                              com.google.android.exoplayer2.Timeline timeline) {
        // The child's timeline is published as this source's own, so the wrapper reports the same
        // windows and duration.
        refreshSourceInfo(timeline);
    }

    @Override
    public com.google.android.exoplayer2.source.MediaPeriod createPeriod(
            com.google.android.exoplayer2.source.MediaSource.MediaPeriodId id,
            com.google.android.exoplayer2.upstream.Allocator allocator, long startPositionUs) {
        // Periods are created on the child with the caller's id, so they must be released on the
        // child too, as releasePeriod does.
        return source.createPeriod(id, allocator, startPositionUs);
    }

    @Override
    public void releasePeriod(com.google.android.exoplayer2.source.MediaPeriod mediaPeriod) {
        source.releasePeriod(mediaPeriod);
    }
}
