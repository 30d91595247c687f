/*
 * Creates ExoPlayer data sources that wrap an HTTP source in DefaultDataSource, so one factory can
 * open both network and local URIs. The constructors chain down to the three-argument form; the
 * two shorter ones build a DefaultHttpDataSourceFactory with the given user agent, 25000 ms
 * connect and read timeouts, and cross-protocol redirects allowed.
 */
package com.evdelin.mediarenderer.playback2;

import android.content.Context;

/***
 * Provide playback data sources
 */
public final class PlaybackDataSourceFactory implements com.google.android.exoplayer2.upstream.DataSource.Factory {

    private final Context context;

    private final com.google.android.exoplayer2.upstream.TransferListener dataSourceListener;

    private final com.google.android.exoplayer2.upstream.DataSource.Factory upstreamFactory;

    public PlaybackDataSourceFactory(Context context, String userAgent) {
        this(context, userAgent, null);
    }

    public PlaybackDataSourceFactory(Context context, String userAgent,
                                     com.google.android.exoplayer2.upstream.TransferListener listener) {
        this(context, listener, new com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory(userAgent, listener, 25000, 25000, true));
    }

    public PlaybackDataSourceFactory(Context context,
                                     com.google.android.exoplayer2.upstream.TransferListener listener,
                                     com.google.android.exoplayer2.upstream.DataSource.Factory baseDataSourceFactory) {
        // The application context is kept so the factory does not hold the passed service or
        // activity context.
        this.context = context.getApplicationContext();
        this.dataSourceListener = listener;
        this.upstreamFactory = baseDataSourceFactory;
    }

    @Override
    public com.google.android.exoplayer2.upstream.DefaultDataSource createDataSource() {
        com.google.android.exoplayer2.upstream.DefaultDataSource dataSource = new com.google.android.exoplayer2.upstream.DefaultDataSource(context, upstreamFactory.createDataSource());
        // The listener is optional; with the two-argument constructor it is null and nothing is
        // attached.
        if (dataSourceListener != null) {
            dataSource.addTransferListener(dataSourceListener);
        }
        return dataSource;
    }

}
