/*
 * Pauses playback when Android broadcasts that audio output is about to become noisy, by sending a
 * pause command intent to MusicService, but only while the renderer reports it is playing audio.
 * Subclasses call registerNoisyReceiver and unregisterNoisyReceiver. These share the
 * receiverRegistered flag, so either can be called repeatedly without registering twice or
 * unregistering a receiver that was never registered.
 */
package com.evdelin.mediarenderer.playback2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import com.evdelin.mediarenderer.service.MusicService;
import com.evdelin.util2.Logger2;

public abstract class AudioNoisyGuard extends RendererBase {
    private final String logTag = Logger2.tagFor(RendererBase.class);

    /**
     * Tracks whether noisyReceiver is currently registered with the service; volatile so a change
     * made on one thread is visible on others.
     */
    private volatile boolean receiverRegistered;

    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                // Pause only while audio is playing.
                if (isPlayingAudio()) {
                    // The pause reaches MusicService as a start intent whose CMD_NAME extra
                    // carries the pause command, so the service's own command handling performs
                    // it.
                    Intent pauseIntent = new Intent(context, MusicService.class);
                    pauseIntent.setAction("com.evdelin.musicservice.ACTION_CMD");
                    pauseIntent.putExtra("com.evdelin.musicservice.CMD_NAME", "com.evdelin.musicservice.CMD_PAUSE");

                    // startService can throw IllegalStateException, for example when the app may
                    // not start services from the background; the error is logged and this pause
                    // is dropped.
                    try {
                        service.startService(pauseIntent);
                    } catch (IllegalStateException ise) {
                        Logger2.error(logTag, "Error starting service for pause cmd: " + ise.toString());
                    }
                }

            } else if (!Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                Intent.ACTION_HEADSET_PLUG.equals(intent.getAction());
            }
        }
    };

    /**
     * Starts with only the becoming-noisy action; the constructor adds the headset-plug action
     * before any registration can use the filter.
     */
    private final IntentFilter receiverFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

    public AudioNoisyGuard(MusicService service) {
        super(service);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            receiverFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        } else {
            receiverFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        }
    }

    /**
     * Registers with the service context once; a second call while already registered does
     * nothing.
     */
    protected void registerNoisyReceiver() {
        if (!receiverRegistered) {
            service.registerReceiver(noisyReceiver, receiverFilter);
            receiverRegistered = true;
        }
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which the
     * flag check prevents.
     */
    protected void unregisterNoisyReceiver() {
        if (receiverRegistered) {
            service.unregisterReceiver(noisyReceiver);
            receiverRegistered = false;
        }
    }


}
