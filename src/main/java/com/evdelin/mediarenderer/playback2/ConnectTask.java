/*
 * Runs a UPnP discovery for one device off the main thread, with progress feedback shown around
 * it. onPreExecute posts a connecting warning, doInBackground searches with the first service
 * passed to execute, and onPostExecute or onCancelled clears the feedback category and calls the
 * callback.
 */
package com.evdelin.mediarenderer.playback2;

import android.content.Context;
import android.os.AsyncTask;

import com.evdelin.feedback.FeedbackReceiver;
import com.evdelin.media.model.DeviceId;
import com.evdelin.upnp.service2.ConnectionManagerService;
import com.evdelin.upnp.service2.UpnpServiceDao;
import com.evdelin.util2.Callbacks;

import org.fourthline.cling.android.AndroidUpnpService;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Finds a UPnP renderer on the network, searching for it when the registry doesn't know it yet.
 * Completes with 0 when it is found, 1 when it isn't, 2 when cancelled.
 */
public class ConnectTask extends AsyncTask<AndroidUpnpService, Void, Integer> {

    /**
     * Static, so it is shared by all instances: tasks run on it go one after another on one
     * thread.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();

    private final Context context;
    private final DeviceId deviceId;
    private final String deviceName;
    private final Callbacks.CompletionCallback callback;

    public ConnectTask(Context context, DeviceId deviceId, String deviceName, Callbacks.CompletionCallback callback) {
        this.context = context;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.callback = callback;
    }

    public Executor getExecutor() {
        return executor;
    }

    @Override
    protected void onPreExecute() {
        FeedbackReceiver.warning(context, RendererBase.categoryPrepareRenderer, "Connecting to " + deviceName);
    }

    @Override
    protected Integer doInBackground(AndroidUpnpService... upnpService) {
        try {
            // Only the first service argument is used. A missing device maps to 1; any other
            // exception propagates out of the task.
            new ConnectionManagerService(context, upnpService[0], deviceId).discoverDevice(deviceId);
            return 0;
        } catch (UpnpServiceDao.NoSuchDeviceException e) {
            return 1;
        }
    }

    @Override
    protected void onPostExecute(Integer code) {
        // The category is cleared first, so the failure notice stays after the connecting warning
        // is gone.
        FeedbackReceiver.complete(context, RendererBase.categoryPrepareRenderer);
        if (code != 0) {
            FeedbackReceiver.progress(context, RendererBase.categoryPrepareRenderer, "Could not find " + deviceName);
        }
        callback.onComplete(code);
    }

    @Override
    protected void onCancelled(Integer code) {
        FeedbackReceiver.complete(context, RendererBase.categoryPrepareRenderer);
        // A cancelled task reports 2 whatever its background result was.
        callback.onComplete(2);
    }
}
