package com.evdelin.mediarenderer.playback2;

import android.content.Context;

/***
 * Provide playback data sources
 */
public final class PlaybackDataSourceFactory implements com.google.android.exoplayer2.h.e_2.a_2 {

    private final Context context;

    private final com.google.android.exoplayer2.h.o<? super com.google.android.exoplayer2.h.e_2> dataSourceListener;

    private final com.google.android.exoplayer2.h.e_2.a_2 upstreamFactory;

    /**
     * Without a listener, null is passed to both the upstream factory and each data source.
     */
    public PlaybackDataSourceFactory(Context context, String userAgent) {
        this(context, userAgent, null);
    }

    public PlaybackDataSourceFactory(Context context, String userAgent,
                                     com.google.android.exoplayer2.h.o<? super com.google.android.exoplayer2.h.e_2> listener) {
        this(context, listener, new com.google.android.exoplayer2.h.k(userAgent, listener, 25000, 25000, true));
    }

    public PlaybackDataSourceFactory(Context context,
                                     com.google.android.exoplayer2.h.o<? super com.google.android.exoplayer2.h.e_2> listener,
                                     com.google.android.exoplayer2.h.e_2.a_2 baseDataSourceFactory) {
        // Only the application context is kept, so this factory does not keep a service or
        // activity alive.
        this.context = context.getApplicationContext();
        this.dataSourceListener = listener;
        this.upstreamFactory = baseDataSourceFactory;
    }

    @Override
    public com.google.android.exoplayer2.h.e_2 b() {
        return createDataSource();
    }

    public com.google.android.exoplayer2.h.i createDataSource() {
        // Each call wraps a new upstream data source. Nothing is shared between the sources it
        // creates.
        return new com.google.android.exoplayer2.h.i(context, dataSourceListener, upstreamFactory.b());
    }

}
