/*
 * Routes media controller calls to a media session inside a Robolectric test by means of shadows
 * for MediaSession, MediaController and its TransportControls. The shadows share three static
 * fields: the session callback, the latest metadata and the list of live controllers. use() sets
 * the callback through SessionTransport and empties the other two. Because of that, it has to run
 * before the screens build their controllers, and any transport call needs a non-null session to
 * have been named first.
 */
package com.evdelin.mediarenderer;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.shadow.api.Shadow.invokeConstructor;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/**
 * The system's media session service, for the screens: what a screen's media controller sends
 * (play, pause, skip, seek, play an item, custom actions) reaches the session's callback, and the
 * metadata the session sets reaches the screens' controllers, as Android carries them between the
 * two. Robolectric has no such service. A test names the session with {@link #use}.
 */
public final class SessionShadows {
    /**
     * Set only by use(). Each Transport method calls it on the calling thread.
     */
    private static MediaSession.Callback session;
    /**
     * Replaced on each setMetadata, and returned to every controller whatever token it holds.
     */
    private static MediaMetadata metadata;
    /**
     * Filled by Controller's constructor and emptied by use(); a controller built before use()
     * gets no metadata callbacks.
     */
    private static final List<Controller> controllers = new ArrayList<>();

    private SessionShadows() {
    }

    public static void use(MediaSessionCompat mediaSession) throws Exception {
        session = mediaSession == null ? null : SessionTransport.of(mediaSession);
        metadata = null;
        controllers.clear();
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @Implementation
        protected void setMetadata(final MediaMetadata newMetadata) {
            // Stored at once, so getMetadata sees the new value before the posted callbacks run.
            metadata = newMetadata;
            // The callbacks run only when the main looper is idled, for example by
            // PlaybackTests.await.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The loop iterates over a copy, so a controller built inside a callback
                    // cannot change the list during the loop.
                    for (Controller controller : new ArrayList<>(controllers)) {
                        controller.executeOnMetadataChanged(newMetadata);
                    }
                }
            });
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject
        private MediaController real;

        @Override
        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            // Registers each new controller so that later setMetadata calls reach it.
            controllers.add(this);
        }

        @Override
        @Implementation
        protected MediaMetadata getMetadata() {
            return metadata;
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Transport {
        /**
         * Each method forwards to the matching callback method with its arguments unchanged, for
         * example seekTo(3000) to onSeekTo(3000).
         */
        @Implementation
        protected void play() {
            session.onPlay();
        }

        @Implementation
        protected void pause() {
            session.onPause();
        }

        @Implementation
        protected void stop() {
            session.onStop();
        }

        @Implementation
        protected void skipToNext() {
            session.onSkipToNext();
        }

        @Implementation
        protected void skipToPrevious() {
            session.onSkipToPrevious();
        }

        @Implementation
        protected void seekTo(long position) {
            session.onSeekTo(position);
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            session.onPlayFromMediaId(mediaId, extras);
        }

        @Implementation
        protected void sendCustomAction(String action, Bundle args) {
            session.onCustomAction(action, args);
        }
    }
}
