package com.evdelin.mediarenderer;

import android.media.session.MediaSession;
import android.support.v4.media.session.MediaSessionCompat;

import java.lang.reflect.Field;

/**
 * The transport controls of a media session. Robolectric's MediaController does not carry them to
 * the session, so this takes the session's own callback, the one its binder calls for them.
 */
public final class SessionTransport {
    private SessionTransport() {
    }

    public static MediaSession.Callback of(MediaSessionCompat session) throws Exception {
        MediaSession platform = (MediaSession) session.getMediaSession();
        Field handlerField = MediaSession.class.getDeclaredField("mCallback");
        handlerField.setAccessible(true);
        Object handler = handlerField.get(platform);
        Field callbackField = handler.getClass().getDeclaredField("mCallback");
        callbackField.setAccessible(true);
        return (MediaSession.Callback) callbackField.get(handler);
    }
}
