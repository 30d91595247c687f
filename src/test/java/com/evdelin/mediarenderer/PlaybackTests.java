package com.evdelin.mediarenderer;

import android.os.Looper;

import com.evdelin.queue.PlayerController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** What the playback tests share. */
public final class PlaybackTests {
    private PlaybackTests() {
    }

    /** Drops the app's queue, as a new start of the app does. */
    public static void forgetQueue() throws ReflectiveOperationException {
        Field instance = PlayerController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Lets the background work (queue, resolver, player and device threads) and the main thread run
     * until the condition holds, for at most 6 s.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
