package com.evdelin.mediarenderer;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.evdelin.accounts.RendererManager;
import com.evdelin.fake.MediaFolder;
import com.evdelin.fake.MediaStoreProvider;
import com.evdelin.media.model2.ContainerEntryImpl;
import com.evdelin.mediarenderer.service.MusicService;
import com.evdelin.queue.PlayerController;
import com.evdelin.queue.impl.BrowseNodeImpl;
import com.evdelin.queue2.BrowseNode;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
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
     * The phone's music, on a new start of the app: songs "Album/Track NN.flac" of 10 s in this
     * folder, listed by the media store stand-in. Gives the song files.
     */
    public static File[] music(File folder, int tracks) throws ReflectiveOperationException, IOException {
        return music(folder, tracks, 10);
    }

    /** The phone's music, as above, with songs of this many seconds. */
    public static File[] music(File folder, int tracks, int seconds) throws ReflectiveOperationException, IOException {
        MediaFolder music = new MediaFolder(folder);
        File[] files = new File[tracks];
        for (int i = 1; i <= tracks; i++) {
            files[i - 1] = music.flac(String.format("Album/Track %02d.flac", i), seconds);
        }
        music.register(true);
        RendererManager.clearRenderers();
        forgetQueue();
        return files;
    }

    /** The library's "All music" list of the phone's music. */
    public static BrowseNode allMusic() {
        ContainerEntryImpl all = new ContainerEntryImpl(MediaStoreProvider.providerId, "ALLMUSIC:0", 8, "All music");
        return new BrowseNodeImpl(RendererManager.getRendererByDescriptor(all.getDeviceId()), all,
                "All music", BrowseNode.BrowseType.CHILD_ENTITIES);
    }

    /** Queues all the music, as a tap on the library's "All music" does, and waits for the queue. */
    public static void queueAllMusic(Context context) throws InterruptedException {
        PlayerController.getInstance().playQueue(context, allMusic(), PlayerController.PlayAction.PLAYFIRST, false, null);
        // hasPrevious() is the queue's "busy topping up" flag
        await(() -> PlayerController.getInstance().getQueueSize() > 0 && !PlayerController.getInstance().hasPrevious());
    }

    /** Hands the intents the app started MusicService with to it, as Android would. */
    public static void deliverStartedIntents(ServiceController<MusicService> service) throws InterruptedException {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (MusicService.class.getName().equals(intent.getComponent().getClassName())) {
                service.withIntent(intent).startCommand(0, 1);
            }
        }
        await(() -> true);
    }

    /**
     * Lets the background work (queue, resolver, player and device threads) and the main thread run
     * until the condition holds, for at most 15 s.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 750 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
