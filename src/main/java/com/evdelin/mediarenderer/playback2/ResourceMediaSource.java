package com.evdelin.mediarenderer.playback2;

import android.net.Uri;
import android.os.Handler;

import com.evdelin.queue2.QueueItem;

/**
 * Keeps the queue item it was built for, so the player listener can map the source at the current
 * index back to its item.
 */
public class ResourceMediaSource extends com.google.android.exoplayer2.e.e_2 {

    private QueueItem queueItem;


    public ResourceMediaSource(QueueItem queueItem, Uri streamUri,
                               com.google.android.exoplayer2.h.e_2.a_2 dataSourceFactory,
                               com.google.android.exoplayer2.c.g extractorsFactory,
                               Handler eventHandler,
                               com.google.android.exoplayer2.e.e_2.a_2 eventListener) {
        super(streamUri, dataSourceFactory, extractorsFactory, eventHandler, eventListener);
        this.queueItem = queueItem;
    }


    public QueueItem getQueueItem() {
        return queueItem;
    }

}
