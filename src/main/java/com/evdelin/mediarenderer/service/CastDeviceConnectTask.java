/*
 * Finds the cast route saved as the selected one, selects it in the media router, connects the
 * cast manager to its device and makes sure the receiver app runs, publishing a status message on
 * each try. prepareInBackground loops on the worker thread. Each pass publishes the current
 * message, hands the "prepare_cast_device" job to runInUiThread (runJob maps that job to
 * prepareCastDevice), and then pauses. Fields are shared between the loop, the job step and the
 * callbacks: triesRemaining, sleepInterval and the messages change as the task moves from
 * searching to connecting to launching. deviceReady or errorReported ends the loop. onPreExecute
 * registers route discovery and the cast consumer, and handlePostExecute and handleCancelled undo
 * both.
 */
package com.evdelin.mediarenderer.service;

import android.content.Context;
import android.text.TextUtils;

import com.evdelin.app.BaseApplication;
import com.evdelin.mediarenderer.R;
import com.evdelin.mediarenderer.playback2.MediaRouterHelper;
import com.evdelin.mediarenderer.playback2.RouteRecord;
import com.evdelin.mediarenderer.playback2.RouteUtil;
import com.evdelin.mediarenderer.playback3.CastStatusLogger;
import com.evdelin.task.BackgroundTask;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.ThreadUtils;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import java.net.InetAddress;
import java.util.Arrays;

/**
 * <p>Periodically checks for the selected cast route. Once the route is discovered it is
 * selected, the device is connected and the receiver app is launched.</p>
 */
public class CastDeviceConnectTask extends BackgroundTask {

    private final static String logTag2 = "a";
    private static final boolean debugEnabled = BaseApplication.isDebugBuild();

    /**
     * Set only by prepareCastDevice, once the route is selected and the device is connected with a
     * remote media player. If it is still false after the loop, the task aborts with
     * notFoundMessage.
     */
    private boolean deviceReady = false;

    private android.support.v7.media.MediaRouter mediaRouter;

    // Polling state: number of tries left and the delay between tries
    private long triesRemaining = 0;
    // Set once an error is reported; read by the poll loop on the worker thread
    private volatile boolean errorReported = false;
    /**
     * Pause between tries in milliseconds. It is 1000 at the start and on entering the connection
     * phase. Each missed discovery raises it by 500, up to 10000. The route callback resets it to
     * 1000.
     */
    private long sleepInterval;
    /**
     * Counts connectToChromecast calls that did not return early on a connecting client. Zero
     * means this task has not yet asked for a connection, which decides whether a connecting
     * client is disconnected.
     */
    private int previousAttempts = 0;
    private int launchingCount = 0;
    /**
     * Limits the forced disconnect to once per run; prepareInBackground resets it.
     */
    private int disconnectCount = 0;
    /**
     * Counts manual launchApp requests, capped at two real launches. A nonzero value makes
     * castCallback ignore certain error codes.
     */
    private int launchAttempts = 0;

    /**
     * Keeps start and end of discovery paired. A second start, or an end without a start, fails an
     * assertion and changes nothing.
     */
    private boolean routeDiscoveryActive = false;
    /**
     * False while searching for the route and true once it has been found. Each switch resets the
     * try budget for the new phase.
     */
    private boolean inConnectionPhase = false;

    /**
     * Message published on every try. It is replaced by the connecting text and then the launching
     * text as the task advances, and the contains check lets the Wi-Fi note be appended only once.
     */
    private String searchingMessage;
    /**
     * Text passed to abortWithError when the loop ends without a ready device. It is replaced on
     * entering the connection phase and by reportError.
     */
    private String notFoundMessage;
    private String connectingMessage;
    private String launchingMessage;

    /**
     * Id of the wanted route, re-read from the saved selection. isWantedRoute compares route ids
     * against it.
     */
    private String routeId = null;

    public CastDeviceConnectTask() {
        super();
    }

    /**
     * Registered by startRouteDiscovery. When the wanted route appears, it resets the interval to
     * 1000 ms and calls cancelSleep so the pending pause can end early and the next try runs
     * sooner.
     */
    android.support.v7.media.MediaRouter.Callback routeCallback = new android.support.v7.media.MediaRouter.Callback() {

        @Override
        public void onRouteAdded(android.support.v7.media.MediaRouter router,
                      android.support.v7.media.MediaRouter.RouteInfo route) {
            if (CastDeviceConnectTask.debugEnabled) {
                Logger2.verbose(logTag2, "onRouteAdded");
            }
            if (isWantedRoute(route)) {
                if (CastDeviceConnectTask.debugEnabled) {
                    Logger2.verbose(logTag2, "  found wanted route, cancelling sleep");
                }
                sleepInterval = 1000L;
                cancelSleep();
            } else {
                if (CastDeviceConnectTask.debugEnabled) {
                    Logger2.verbose(logTag2, "  not wanted route=" + route);
                }
            }
        }
    };

    protected Void doInBackground(Void... params) {
        if (debugEnabled) {
            Logger2.verbose(logTag2, "doInBackground");
        }
        return prepareInBackground(params);
    }

    /**
     * Returns null after cancelling when no route is saved. Otherwise it builds the four messages
     * from the route's display name, resets the counters, starts a ping of the route and polls
     * until ready, out of tries or stopped.
     */
    protected Void prepareInBackground(Void... params) {
        final RouteRecord routeRecord = RouteUtil.getSelectedRoute(getContext());
        if (routeRecord == null) {
            cancelTask();
            return null;
        }
        routeId = routeRecord.getRouteId();

        Context context = BaseApplication.getAppContext();
        searchingMessage = context.getString(R.string.zmp_searching_for_x, routeRecord.getDisplayName());
        notFoundMessage = context.getString(R.string.zmp_could_not_find_x, routeRecord.getDisplayName());
        connectingMessage = context.getString(R.string.zmp_connecting_to_x, routeRecord.getDisplayName());
        launchingMessage = context.getString(R.string.zmp_launching_media_player_on_x, routeRecord.getDisplayName());

        sleepInterval = 1000L;
        // The loop test decrements after comparing, so a budget of 60 allows exactly 60 passes.
        // prepareCastDevice may reset the budget to 60 or 120 mid-loop.
        triesRemaining = 60L;
        previousAttempts = 0;
        disconnectCount = 0;

        // The ping runs on another thread so the first try does not wait for it.
        ThreadUtils.executeBackground(new Runnable() {
            @Override
            public void run() {
                RouteUtil.pingRoute(BaseApplication.getAppContext(), routeRecord.getRouteId());
            }
        });

        // Poll until the device is ready, the tries run out or the task stops
        while (!errorReported && triesRemaining-- > 0L) {
            // A false return from publishBusyMessage, runInUiThread or pause ends the task at once
            // without abortWithError.
            if (!publishBusyMessage(searchingMessage)) {
                return null;
            }
            if (!runInUiThread("prepare_cast_device")) {
                return null;
            }
            // Checked right after the job step, so a ready device ends the loop without another
            // pause.
            if (deviceReady) {
                break;
            }
            if (!pause(sleepInterval)) {
                return null;
            }
        }
        // Reached when the tries run out or reportError cleared them. notFoundMessage then holds
        // either the phase's failure text or the reported error.
        if (!deviceReady) {
            abortWithError(notFoundMessage);
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // mediaRouter must be set before startRouteDiscovery, which adds the route callback to it.
        mediaRouter = MediaRouterHelper.getMediaRouter();
        startRouteDiscovery();
        // castCallback turns cast failures into reportError calls while the task runs.
        VideoCastManager.getInstance().addVideoCastConsumer(castCallback);
    }

    @Override
    protected void handlePostExecute(Void result) {
        // Cleanup
        VideoCastManager.getInstance().removeVideoCastConsumer(castCallback);
        // Done before mediaRouter is cleared, because endRouteDiscovery removes the callback from
        // it.
        endRouteDiscovery();
        mediaRouter = null;

        super.handlePostExecute(result);
    }

    @Override
    protected void handleCancelled(Void result) {
        // Cleanup
        VideoCastManager.getInstance().removeVideoCastConsumer(castCallback);
        // The cancel path performs the same cleanup, balancing onPreExecute.
        endRouteDiscovery();
        mediaRouter = null;

        super.handleCancelled(result);
    }

    @Override
    public void runJob(String jobName, String callId, String... jobParams) {
        if (debugEnabled) {
            Logger2.verbose(logTag2, "Entering onRunJobInUiThread: jobType=" + jobName + ", args=" + Arrays.toString(jobParams));
        }

        if (jobName.equals("prepare_cast_device")) {
            prepareCastDevice();
        }

        if (debugEnabled) {
            Logger2.verbose(logTag2, "Leaving onRunJobInUiThread: jobType=" + jobName + ", args=" + Arrays.toString(jobParams));
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private Methods
    ///////////////////////////////////////////////////////////////////////////

    private boolean isWifiConnected() {
        if (debugEnabled) {
            Logger2.verbose(logTag2, "checkWiFiInBackground");
        }
        // Returns what BaseApplication.isUpnpEnabled reports. A false result makes
        // prepareCastDevice append a Wi-Fi note to the status.
        return BaseApplication.isUpnpEnabled(getContext());
    }

    /**
     * Returns the first route in the router's list whose id matches routeId, or null if none does.
     */
    private android.support.v7.media.MediaRouter.RouteInfo findDiscoveredRoute() {
        android.support.v7.media.MediaRouter.RouteInfo discoveredRoute = null;
        for (android.support.v7.media.MediaRouter.RouteInfo route : mediaRouter.getRoutes()) {
            if (isWantedRoute(route)) {
                discoveredRoute = route;
                break;
            }
        }

        if (debugEnabled) {
            Logger2.verbose(logTag2, "getDiscoveredRoute_ui(): discoveredRoute=" + discoveredRoute);
        }
        return discoveredRoute;
    }

    /**
     * True only when the router has a selected route with the same id; a null selected route
     * counts as not selected.
     */
    private boolean isRouteSelected(android.support.v7.media.MediaRouter.RouteInfo discoveredRoute) {
        boolean isSelected;
        android.support.v7.media.MediaRouter.RouteInfo selectedRoute = mediaRouter.getSelectedRoute();
        if (selectedRoute != null) {
            isSelected = discoveredRoute.getId().equals(selectedRoute.getId());
        } else {
            isSelected = false;
        }
        if (debugEnabled) {
            Logger2.verbose(logTag2, "isRouteSelected_ui(): isSelected=" + isSelected);
        }
        return isSelected;
    }

    private void selectRoute(android.support.v7.media.MediaRouter.RouteInfo discoveredRoute) {
        if (debugEnabled) {
            Logger2.verbose(logTag2, "selectRoute_ui(): selecting route");
        }
        mediaRouter.selectRoute(discoveredRoute);
    }

    /**
     * Reads the CastDevice from the route extras. When absent, it reports an error, which ends the
     * loop, and returns null. Otherwise it stores the device's host address under the route id
     * when an address is known.
     */
    private CastDevice getCastDevice(android.support.v7.media.MediaRouter.RouteInfo discoveredRoute) {
        CastDevice cd = CastDevice.getFromBundle(discoveredRoute.getExtras());
        if (cd == null) {
            Logger2.error(logTag2, "RESOURCE_SELECTION_ERROR: cd is null");
            reportError("Unexpected error (1)");
        } else {
            InetAddress inetAddress = cd.getInetAddress();
            if (inetAddress != null) {
                RouteUtil.setRouteIp(BaseApplication.getAppContext(),
                        discoveredRoute.getId(), inetAddress.getHostAddress());
            }
        }
        return cd;
    }

    /**
     * Connected means all three checks pass: the manager is connected, its device name equals the
     * device's friendly name ignoring case, and a remote media player exists. Any failure sends
     * prepareCastDevice to connectToChromecast.
     */
    private boolean isDeviceConnected(VideoCastManager castManager, CastDevice cd) {
        if (debugEnabled) {
            Logger2.verbose(logTag2, "Entered isDeviceConnected_ui()");
        }
        if (!castManager.isConnected()) {
            if (debugEnabled) {
                Logger2.verbose(logTag2, "  !castManager.isConnected(): " + "isDeviceConnected=false");
            }
            return false;
        }
        if (!castManager.getDeviceName().equalsIgnoreCase(cd.getFriendlyName())) {
            if (debugEnabled) {
                Logger2.verbose(logTag2, "  !castManager.getDeviceName().equalsIgnoreCase(cd.getFriendlyName()): "
                        + "isDeviceConnected=false");
            }
            return false;
        }
        if (castManager.getRemoteMediaPlayer() == null) {
            if (debugEnabled) {
                Logger2.verbose(logTag2, "  castManager.getRemoteMediaPlayer() == null: "
                        + "isDeviceConnected=false");
            }
            return false;
        }
        if (debugEnabled) {
            Logger2.verbose(logTag2, "  isDeviceConnected=true");
        }
        return true;
    }

    /**
     * Moves the connection one step per call, since the loop calls again after each pause. With no
     * client, or a disconnected one, it calls onDeviceSelected. While connecting it waits, or
     * disconnects once if nothing was requested yet. Once connected without a player, it launches
     * the app at most twice.
     */
    private void connectToChromecast(VideoCastManager castManager, CastDevice cd,
                                     android.support.v7.media.MediaRouter.RouteInfo discoveredRoute) {
        if (debugEnabled) {
            Logger2.verbose(logTag2, "Entered connectToChromecast_ui(): previousAttempts=" + previousAttempts);
        }

        com.google.android.gms.common.api.GoogleApiClient apiClient = castManager.getGoogleApiClient();
        if ((apiClient == null) || !apiClient.isConnected()) {
            if (debugEnabled) {
                Logger2.verbose(logTag2, "  apiClient == null || !apiClient.isConnected() - so call onDeviceSelected()");
            }
            castManager.onDeviceSelected(cd, discoveredRoute);
        } else {

            if (debugEnabled) {
                Logger2.verbose(logTag2, "  apiClient.isConnected()=" + apiClient.isConnected());
            }
            if (debugEnabled) {
                Logger2.verbose(logTag2, "  apiClient.isConnecting()=" + apiClient.isConnecting());
            }

            if (apiClient.isConnecting()) {
                if (previousAttempts == 0) {
                    // Connecting without our having called onDeviceSelected: disconnect once
                    if (disconnectCount == 0) {
                        Logger2.error(logTag2, "  apiClient is connecting but we haven't called onDeviceSelected..." + "something is bad so disconnect");
                        castManager.disconnect();
                        ++disconnectCount;
                    } else {
                        if (debugEnabled) {
                            Logger2.verbose(logTag2, "  apiClient is connecting after we're called disconnect...." + "do nothing");
                        }
                    }
                } else {
                    if (debugEnabled) {
                        Logger2.verbose(logTag2, "  apiClient is connecting....do nothing");
                    }

                }
                return;
            }

            // From here on the client is connected, so the status shows the launching text.
            searchingMessage = launchingMessage;

            if (castManager.getRemoteMediaPlayer() != null) {
                if (debugEnabled) {
                    Logger2.verbose(logTag2, "  apiClient is connected and remoteMediaPlayer is available so app must already be launched");
                }
            } else if (castManager.isAppLaunching()) {
                if (debugEnabled) {
                    Logger2.verbose(logTag2, "  apiClient is connected and app is launching...we should be ready soon");
                }
                // Counted only; the next try rechecks for the remote media player.
                ++launchingCount;
            } else {
                if (debugEnabled) {
                    Logger2.verbose(logTag2, "  apiClient is connected and app is NOT launching...launch it baby");
                }
                try {
                    // Post-increment: the first call sees 0 and shows "Retry 1", the second sees 1
                    // and shows "Retry 2", and the third sees 2 and reports a timeout instead of
                    // launching.
                    if (launchAttempts++ < 2) {
                        searchingMessage = "Retry " + launchAttempts + ". Launching media player on " + discoveredRoute.getName();
                        castManager.launchApp();
                    } else {
                        Logger2.error(logTag2, "Max app launch attempts exceeded: " + 2);
                        reportError("App launch timeout. Wait a minute and try again.");
                    }
                } catch (com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException
                        | com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException e) {
                    // Launch failures end the loop through reportError.
                    Logger2.error(logTag2,
                            "launchApp failed: " + e);
                    reportError("Error launching Chromecast app: " + e.toString());
                }
            }
        }
        // Skipped by the connecting branch's return, so previousAttempts stays 0 until this task
        // has called onDeviceSelected or seen a connected client.
        ++previousAttempts;
    }

    private void startRouteDiscovery() {
        if (debugEnabled) {
            Logger2.verbose(logTag2, "startRouteDiscovery");
        }
        if (routeDiscoveryActive) {
            BaseApplication.assertFail();
            return;
        }

        // Paired with VideoCastManager.getInstance().stopCastDiscovery() in endRouteDiscovery.
        VideoCastManager.getInstance().startCastDiscovery();

        // Control categories for the configured receiver app and for a fixed app id; routes
        // supporting either one are reported.
        final String theAppId =
                com.google.android.gms.cast.CastMediaControlIntent.categoryForCast(VideoCastManager.getInstance().getCastConfiguration().getApplicationId());
        final String fallbackAppId =
                com.google.android.gms.cast.CastMediaControlIntent.categoryForCast("CC1AD845");

        android.support.v7.media.MediaRouteSelector selector
                = new android.support.v7.media.MediaRouteSelector.Builder().addControlCategory(fallbackAppId).addControlCategory(theAppId).build();
        // Adds the selector and routeCallback to the router; endRouteDiscovery removes the
        // callback again.
        mediaRouter.addCallback(selector, routeCallback, 1);

        routeDiscoveryActive = true;
    }

    /**
     * Undoes startRouteDiscovery. Calling it while discovery is not active fails an assertion and
     * returns.
     */
    private void endRouteDiscovery() {
        if (debugEnabled) {
            Logger2.verbose(logTag2, "endRouteDiscovery");
        }
        if (!routeDiscoveryActive) {
            BaseApplication.assertFail();
            return;
        }
        VideoCastManager.getInstance().stopCastDiscovery();
        mediaRouter.removeCallback(routeCallback);
        routeDiscoveryActive = false;
    }

    private boolean isWantedRoute(android.support.v7.media.MediaRouter.RouteInfo route) {
        // TextUtils.equals also treats two nulls as equal.
        return TextUtils.equals(route.getId(), routeId);
    }

    /**
     * One step per try. It re-reads the saved route each time, so clearing the selection cancels
     * the task and changing it retargets the search. If the route is not discovered, it backs off
     * and periodically restarts discovery. If the route is not selected, it selects it. A missing
     * device gives an error, an unconnected device gets a connect step, and otherwise the device
     * is ready.
     */
    private void prepareCastDevice() {
        if (debugEnabled) {
            Logger2.debug(logTag2, "Entered prepareCastDevice_ui: mTriesRemaining=" + triesRemaining
                    + ", mNextSleepInterval=" + sleepInterval);
        }

        RouteRecord routeRecord = RouteUtil.getSelectedRoute(getContext());

        if (routeRecord == null) {
            cancelTask();
            if (debugEnabled) {
                Logger2.debug(logTag2, "Cancelling because a wanted route has not been saved");
            }
            return;
        }

        routeId = routeRecord.getRouteId();

        // A saved route that is not a cast route cancels the task.
        if (!RouteUtil.isCastRoute(routeId)) {
            cancelTask();
            if (debugEnabled) {
                Logger2.debug(logTag2, "Cancelling because the wanted route is not a cast route");
            }
            return;
        }

        boolean wifiDisabled = !isWifiConnected();
        // The contains check stops the note from being appended again on every try.
        if (wifiDisabled && !searchingMessage.contains("Wi-Fi")) {
            searchingMessage = searchingMessage + " - Wi-Fi is not enabled";
        }

        android.support.v7.media.MediaRouter.RouteInfo discoveredRoute = findDiscoveredRoute();
        // Case 1
        if (discoveredRoute == null) {

            // The route was found earlier but is gone now: the task returns to the search phase
            // with a fresh budget of 60 tries.
            if (inConnectionPhase) {
                triesRemaining = 60;
                inConnectionPhase = false;
            } else {
                // Backoff goes 1500, 2000, 2500 and so on, reaching the 10000 ms cap after 18
                // misses from 1000.
                sleepInterval = Math.min(sleepInterval + 500, 10000);
            }

            // Every now and then start and endRouteDiscovery
            long elapsed = 60 - triesRemaining;
            // Counts tries used in the 60-try search budget, after the loop's decrement. For
            // example, triesRemaining 50 gives elapsed 10 and restarts discovery; the same happens
            // at 20, 30, 40 and 50.
            if (elapsed > 0 && (elapsed % 10) == 0) {
                endRouteDiscovery();
                startRouteDiscovery();
            }
            return;
        }

        // First sight of the route starts the connection phase: 120 tries 1 s apart, with a
        // connect-specific failure text.
        if (!inConnectionPhase) {
            searchingMessage = connectingMessage;
            if (wifiDisabled && !searchingMessage.contains("Wi-Fi")) {
                searchingMessage = searchingMessage + " - Wi-Fi is not enabled";
            }

            notFoundMessage = "Could not connect to " + routeRecord.getDisplayName();
            triesRemaining = 120;
            sleepInterval = 1000;
            if (debugEnabled) {
                Logger2.debug(logTag2, "Entered connection phase");
            }
            if (debugEnabled) {
                Logger2.debug(logTag2, "  setting tries remaining to: " + triesRemaining);
            }
            if (debugEnabled) {
                Logger2.debug(logTag2, "  setting sleep interval to: " + sleepInterval);
            }
            inConnectionPhase = true;
        }

        // Case 2
        if (!isRouteSelected(discoveredRoute)) {
            // The next try checks again whether the selection took effect.
            selectRoute(discoveredRoute);
            return;
        }

        CastDevice cd = getCastDevice(discoveredRoute);
        if (cd == null) {
            // getCastDevice has already reported the error, so this try does nothing more.
            return;
        }
        // Case 3
        VideoCastManager castManager = VideoCastManager.getInstance();
        if (!isDeviceConnected(castManager, cd)) {
            // Readiness is checked again on the next try after this connect step.
            connectToChromecast(castManager, cd, discoveredRoute);
            return;
        }

        // Case 4: the device is connected and ready
        deviceReady = true;

    }

    /**
     * Stops polling from the job step or from cast callbacks. The flag and the zeroed budget end
     * the loop after the current pass, and the message becomes the abort text.
     */
    private void reportError(String errorMessage) {
        Logger2.error(logTag2, "Cast connection error: " + errorMessage);
        notFoundMessage = errorMessage;
        errorReported = true;
        triesRemaining = 0;
    }

    /**
     * Cast consumer registered in onPreExecute. Each failure here ends the task with an error,
     * except for the listed codes once this task has requested a launch.
     */
    private com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl castCallback =
            new com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl() {

                // Error 2002 is ignored after at least one launchApp request by this task. Any
                // other code becomes an error described by CastStatusLogger.
                @Override
                public void onApplicationConnectionFailed(int errorCode) {
                    // 2002: launch cancelled
                    if (CastDeviceConnectTask.this.launchAttempts > 0 &&
                            errorCode == 2002) {
                        if (debugEnabled) {
                            Logger2.warn(logTag2, "Got cancelled error after manual launch attempt(s). Ignore for now.");
                        }
                    } else {
                        reportError("App Connection Failed. " + CastStatusLogger.describeStatusCode(errorCode) + ".");
                    }
                }

                @Override
                public void onConnectionFailed(ConnectionResult result) {
                    // Every connection failure ends the task, with the result's error message as
                    // the reason.
                    reportError("Connection Failed. " + result.getErrorMessage() + ".");
                }

                // Codes 2103 and -1 are ignored once this task has requested a launch. Other codes
                // end the task.
                @Override
                public void onFailed(int statusCode, int errorCode) {
                    // 2103: session replaced
                    if (CastDeviceConnectTask.this.launchAttempts > 0 &&
                            (errorCode == 2103 || errorCode == -1)) {
                        if (debugEnabled) {
                            Logger2.warn(logTag2, "Got replaced or -1 error after manual launch attempt(s). Ignore that for now.");
                        }
                    } else {
                        reportError("Failed. " + CastStatusLogger.describeStatusCode(errorCode) + ".");
                    }
                }
            };
}
