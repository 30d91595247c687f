package com.evdelin.mediarenderer;

import android.content.Context;

import com.evdelin.mediarenderer.playback2.CastManager;
import com.evdelin.mediarenderer.service.CastPrepareHelper;
import com.google.android.libraries.cast.companionlibrary.cast.CastConfiguration;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import java.lang.reflect.Field;

/**
 * The Cast manager (and the helper that connects it) is made once a process, by the app's start: an earlier test's stays with that
 * test's application. This makes the current application's again, as on a new start.
 */
public final class CastManagerReset {
    private CastManagerReset() {
    }

    public static void forThisApplication(Context context) throws ReflectiveOperationException {
        CastConfiguration config = VideoCastManager.getInstance().getCastConfiguration();
        Field instance = VideoCastManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        CastManager.getInstance(context, config);
        CastPrepareHelper.reset();
    }
}
