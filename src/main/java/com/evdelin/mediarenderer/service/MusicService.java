/*
 * Runs the playback service. Media-session transport calls, widget and command intents, queue
 * changes, sleep-timer events and renderer events all become requests on PlaybackStateMachine. A
 * play request first goes through withConnectedPlayback, which builds and connects the renderer
 * for the selected route (Cast, UPnP or local); the state machine then calls the package-private
 * methods here to drive and release it. Every change ends in refreshMetadataAndState, which
 * rebuilds the session's metadata and playback state from the current queue item, the renderer and
 * any pending error, then refreshes the widgets. Once the last published state is no longer
 * active, the service stops itself after a delay.
 */
package com.evdelin.mediarenderer.service;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;

import com.evdelin.accounts.BookmarkManager;
import com.evdelin.accounts.ConfigTokens;
import com.evdelin.accounts.PlaybackStates;
import com.evdelin.browse.BaseMusicApplication;
import com.evdelin.browse.BaseWidgetProvider;
import com.evdelin.browse.MediaLibraryStore;
import com.evdelin.ffmpeg.FfmpegLoader;
import com.evdelin.media.model.AudioEntry;
import com.evdelin.media.model.Track;
import com.evdelin.mediarenderer.playback.SleepTimer;
import com.evdelin.mediarenderer.playback2.CastRenderer;
import com.evdelin.mediarenderer.playback2.DeviceCapsProfile;
import com.evdelin.mediarenderer.playback2.LocalPlayback;
import com.evdelin.mediarenderer.playback2.MediaRouterHelper;
import com.evdelin.mediarenderer.playback2.RendererBase;
import com.evdelin.mediarenderer.playback2.RendererController;
import com.evdelin.mediarenderer.playback2.ResourceResolver;
import com.evdelin.mediarenderer.playback2.RouteRecord;
import com.evdelin.mediarenderer.playback2.RouteUtil;
import com.evdelin.mediarenderer.playback3.IntentParser;
import com.evdelin.mediarenderer.playback3.QueueNavigator;
import com.evdelin.queue.PlayerController;
import com.evdelin.queue2.BrowseNode;
import com.evdelin.queue2.PlayQueue;
import com.evdelin.queue2.QueueItem;
import com.evdelin.upnp.util.UpnpUtils;
import com.evdelin.util2.Callbacks;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.ThreadUtils;

import org.fourthline.cling.android.AndroidUpnpService;

import java.util.ArrayList;
import java.util.List;

/**
 * The playback service. It owns the media session that the screens, the notification and the
 * widget control; it makes the renderer of the selected route (this phone, a UPnP renderer or a
 * Cast device), moves it through PlaybackStateMachine, and keeps the session's state and metadata,
 * the notification, the widgets, the look-ahead jobs and the streaming server in step with it.
 */
public class MusicService extends MediaBrowserServiceCompat implements RendererBase.Listener {
    private static final String logTag = Logger2.tagFor(MusicService.class);

    private static final String ACTION_CMD = "com.evdelin.musicservice.ACTION_CMD";
    private static final String CMD_NAME = "com.evdelin.musicservice.CMD_NAME";
    private static final String CMD_PAUSE = "com.evdelin.musicservice.CMD_PAUSE";
    private static final String CMD_UPDATE_WIDGET = "com.evdelin.musicservice.CMD_UPDATE_WIDGET";
    private static final String ACTION_TOGGLE_PAUSE = "com.evdelin.musicservice.ACTION_TOGGLE_PAUSE";
    private static final String ACTION_NEXT = "com.evdelin.musicservice.ACTION_NEXT";
    private static final String ACTION_PREVIOUS = "com.evdelin.musicservice.ACTION_PREVIOUS";
    private static final String CUSTOM_ACTION_CLEAR_ERROR_STATE = "MS.CUSTOM_ACTION_CLEAR_ERROR_STATE";
    /**
     * Idle delay in milliseconds before the service stops itself; each call to
     * scheduleStopServiceIfRequired2 starts the countdown again.
     */
    private static final long STOP_DELAY_MS = 30000;

    /**
     * Main-looper handler. The queue-restore and sleep-timer callbacks post here so that they
     * touch the session and the renderer on the main thread, and the idle stop and route-change
     * tasks run through it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SessionCallback sessionCallback = new SessionCallback();

    /**
     * The queue's play action (a newly played list plays from its first song; a cleared queue
     * stops) and its other changes reach the session.
     */
    private final PlayerController.QueueListener queueListener = new PlayerController.QueueListener() {
        @Override
        public void onQueueChanged(PlayQueue queue, PlayerController.PlayAction action) {
            // Both play actions take the same onPlay path, including its empty-queue check.
            if (action == PlayerController.PlayAction.PLAYFIRST || action == PlayerController.PlayAction.PLAYSELECTED) {
                sessionCallback.onPlay();
            } else if (action == PlayerController.PlayAction.STOP) {
                sessionCallback.onStop();
            } else {
                // Any other action only refreshes what the session shows; the renderer is left as
                // it is.
                refreshMetadataAndState();
            }
        }

        @Override
        public void onSongsChanged(List<BrowseNode> items) {
        }
    };
    private MediaSessionCompat mediaSession;
    private PlaybackStateMachine stateMachine;
    private MusicServiceJobHandler jobHandler;
    private MediaNotificationManager notificationManager;
    private RendererBase playback;
    /**
     * Route id the current renderer was built for; null for the local renderer or when none
     * exists. createPlayback compares it with the selected route to decide whether to rebuild.
     */
    private String playbackRouteId;
    /**
     * Set only when connect succeeds for the current renderer; reset whenever a renderer is built
     * or released.
     */
    private boolean playbackConnected;
    private AndroidUpnpService upnpService;
    private ServiceConnection upnpConnection;
    /**
     * Set on every start; cleared when the idle stop fires, so that startServiceIfRequired2 starts
     * the service again next time.
     */
    private boolean serviceStarted;
    /**
     * Last state published to the session. It is compared against to skip repeat updates, and
     * isActiveState reads it.
     */
    private PlaybackStateCompat lastState;
    /**
     * While non-null, refreshMetadataAndState publishes STATE_ERROR. It is cleared by changeState
     * and by the clear-error custom action, and replaced by each updatePlaybackStateCompat call.
     */
    private String errorMessage;
    private int errorCode;

    private final Runnable stopServiceTask = new Runnable() {
        @Override
        public void run() {
            // Checked again when the task fires, so a service that became active during the delay
            // keeps running.
            if (!isActiveState()) {
                serviceStarted = false;
                stopSelf();
            }
        }
    };

    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleCommand(intent);
        }
    };

    /** Cancel pressed on the renderer's preparing message, and the stream's own song titles. */
    private final BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConfigTokens.tertiaryToken.equals(intent.getAction())) {
                if (playback != null) {
                    playback.prepare2();
                }
            } else if (ConfigTokens.primaryToken.equals(intent.getAction())) {
                // Only existing metadata is amended; with no metadata the incoming title is
                // dropped. The builder copies the current metadata, so only the display subtitle
                // changes.
                MediaMetadataCompat current = mediaSession.getController().getMetadata();
                if (current != null) {
                    mediaSession.setMetadata(new MediaMetadataCompat.Builder(current)
                            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE,
                                    intent.getStringExtra(ConfigTokens.secondaryToken))
                            .build());
                }
            }
        }
    };

    /**
     * A route chosen while playing takes over: its renderer plays from the current song and the old
     * one is stopped and released. Run after the choosing screen has selected the route.
     */
    private final Runnable routeChangeTask = new Runnable() {
        @Override
        public void run() {
            // A null selected route is compared as a null id, which matches the local renderer.
            RouteRecord route = RouteUtil.getSelectedRoute(MusicService.this);
            // Rebuilds only when the selected route differs from the renderer's route and the
            // state machine is playing. A paused or stopped service picks up the new route on the
            // next play through createPlayback.
            if (playback != null && !TextUtils.equals(route == null ? null : route.getRouteId(), playbackRouteId)
                    && stateMachine.getMusicServiceState() == PlaybackStateMachine.MusicServiceState.MSS_PLAYING) {
                // Releasing before the play request clears playbackRouteId, so createPlayback
                // builds a renderer for the new route instead of returning early.
                playback.stop(false);
                releasePlayback();
                requestState(PlaybackStateMachine.MusicServiceState.MSS_PLAYING);
            }
        }
    };

    private final SharedPreferences.OnSharedPreferenceChangeListener routeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // Any preference change triggers a check. Removing the task first collapses a burst of
            // changes into one run, and posting lets it run after the listener returns.
            handler.removeCallbacks(routeChangeTask);
            handler.post(routeChangeTask);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mediaSession = new MediaSessionCompat(this, "MusicService");
        // The token is handed to the browser service so that clients connecting to it reach this
        // session.
        setSessionToken(mediaSession.getSessionToken());
        mediaSession.setCallback(sessionCallback);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        stateMachine = new PlaybackStateMachine();
        stateMachine.setMusicService(this);
        // Every later use of the job handler checks it for null first.
        jobHandler = MusicServiceJobHandler.create(this);
        notificationManager = new MediaNotificationManager(this, mediaSession);

        registerReceiver(commandReceiver, new IntentFilter(ACTION_CMD));
        IntentFilter localFilter = new IntentFilter(ConfigTokens.tertiaryToken);
        localFilter.addAction(ConfigTokens.primaryToken);
        LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver, localFilter);
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(routeListener);
        // Registered on the main thread; the server is started on a background thread so that
        // onCreate does not wait for it.
        StreamingServerManager.getInstance().register(this);
        final Context appContext = getApplicationContext();
        ThreadUtils.executeBackground(new Runnable() {
            @Override
            public void run() {
                StreamingServerManager.getInstance().start(appContext);
            }
        });
        // Attaches the session to the media router; onDestroy detaches it by passing null.
        MediaRouterHelper.attachMediaSession(MediaRouterHelper.getMediaRouter(), mediaSession);
        bindUpnpService();

        // The saved queue is restored in the background; its current item is shown once it is.
        PlayerController.getInstance().setCompletionCallback(new Callbacks.CompletionCallback() {
            @Override
            public void onComplete(int code) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshMetadataAndState();
                    }
                });
            }
        });
        // Removed again in onDestroy, along with the completion callback and the sleep-timer
        // listener.
        PlayerController.getInstance().addListener(queueListener);
        SleepTimer.getInstance().setListener(this, new Callbacks.CompletionCallback() {
            @Override
            public void onComplete(final int code) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSleepTimer(code);
                    }
                });
            }
        });
        // Publishes what is known now, possibly nothing; the restore callback refreshes again once
        // the queue is back.
        refreshMetadataAndState();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Marked as started so that startServiceIfRequired2 does not start the service a second
        // time.
        serviceStarted = true;
        if (intent != null) {
            handleCommand(intent);
        }
        // Every start arms the idle stop; startServiceIfRequired2 cancels it.
        scheduleStopServiceIfRequired2();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stopped first so a pending idle stop cannot call stopSelf during teardown.
        handler.removeCallbacks(stopServiceTask);
        SleepTimer.getInstance().setListener(this, null);
        PlayerController.getInstance().setCompletionCallback(null);
        PlayerController.getInstance().removeListener(queueListener);
        if (playback != null) {
            // The renderer is stopped and released before the job handler and notification are
            // shut down.
            playback.stop(false);
        }
        releasePlayback();
        if (jobHandler != null) {
            jobHandler.quit();
        }
        notificationManager.stop();
        unregisterReceiver(commandReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(routeListener);
        handler.removeCallbacks(routeChangeTask);
        StreamingServerManager.getInstance().unregister(this);
        if (upnpConnection != null) {
            unbindService(upnpConnection);
            upnpConnection = null;
        }
        MediaRouterHelper.attachMediaSession(MediaRouterHelper.getMediaRouter(), null);
        // Cleared before the session is released.
        stateMachine.clearMusicService();
        mediaSession.release();
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // A root is returned, but onLoadChildren always sends an empty list, so there is nothing
        // to browse.
        return new BrowserRoot("root", null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
    }

    public MediaSessionCompat getMediaSession() {
        return mediaSession;
    }

    public RendererBase getPlayback() {
        return playback;
    }

    public AndroidUpnpService getUpnpService() {
        return upnpService;
    }

    private void bindUpnpService() {
        // With no UPnP service class, nothing is bound and upnpService stays null.
        Class serviceClass = UpnpUtils.getUpnpServiceClass();
        if (serviceClass == null) {
            return;
        }
        upnpConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                upnpService = (AndroidUpnpService) service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                upnpService = null;
            }
        };
        // A failed bind leaves upnpConnection null, so onDestroy does not try to unbind it.
        if (!bindService(new Intent(this, serviceClass), upnpConnection, Context.BIND_AUTO_CREATE)) {
            upnpConnection = null;
        }
    }

    /**
     * Commands from the noisy-audio guard, the widget, and the share and add-URL intents.
     */
    private void handleCommand(Intent intent) {
        String action = intent.getAction();
        SessionCallback controls = sessionCallback;
        if (ACTION_CMD.equals(action)) {
            String command = intent.getStringExtra(CMD_NAME);
            if (CMD_PAUSE.equals(command)) {
                controls.onPause();
            } else if (CMD_UPDATE_WIDGET.equals(command)) {
                int[] ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                BaseWidgetProvider widgets = BaseMusicApplication.getWidgetProvider(getApplication());
                if (widgets != null && ids != null) {
                    widgets.refreshWidgetIds(this, ids);
                }
            }
        } else if (ACTION_TOGGLE_PAUSE.equals(action)) {
            // The toggle decides from the last published session state, not from the state
            // machine.
            if (isActiveState()) {
                controls.onPause();
            } else {
                controls.onPlay();
            }
        } else if (ACTION_NEXT.equals(action)) {
            controls.onSkipToNext();
        } else if (ACTION_PREVIOUS.equals(action)) {
            controls.onSkipToPrevious();
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            // Actions not matched above are ignored.
            queueSharedItems(intent);
        }
    }

    /** Shared or added URLs: appended, or played in place of the queue. */
    private void queueSharedItems(Intent intent) {
        BrowseNode node = IntentParser.getSharedTrack(intent);
        if (node == null) {
            return;
        }
        String mode = intent.getStringExtra("extra_op_type");
        PlayerController.QueueCallback callback = new PlayerController.QueueCallback() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onComplete(List<QueueItem> tracks, List<BrowseNode> queues) {
                refreshMetadataAndState();
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onError(String message) {
                updatePlaybackStateCompat(message, 0, -1);
            }

            @Override
            public void onFull() {
            }
        };
        // Any mode other than APPEND, including a missing extra, replaces the queue and plays its
        // first item.
        if (PlayerController.AddMode.APPEND.name().equals(mode)) {
            PlayerController.getInstance().addToQueue(this, node, callback);
        } else {
            PlayerController.getInstance().playQueue(this, node, PlayerController.PlayAction.PLAYFIRST, false, callback);
        }
    }

    private class SessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            // With no current item, the first one is selected. Only when that also fails is the
            // empty-queue error shown, and no play is requested.
            if (QueueNavigator.getCurrentItem() == null && !QueueNavigator.selectFirst(playback)) {
                updatePlaybackStateCompat("Queue is empty", 0, -1);
                return;
            }
            requestState(PlaybackStateMachine.MusicServiceState.MSS_PLAYING);
        }

        @Override
        public void onPause() {
            // Saved before the state change, while the renderer is still playing or paused and
            // reports its position.
            saveBookmarkPosition();
            requestState(PlaybackStateMachine.MusicServiceState.MSS_PAUSED);
        }

        @Override
        public void onStop() {
            saveBookmarkPosition();
            requestState(PlaybackStateMachine.MusicServiceState.MSS_STOPPED);
        }

        @Override
        public void onSeekTo(long position) {
            if (playback != null) {
                playback.seekTo2((int) position);
            }
        }

        @Override
        public void onSkipToNext() {
            // At the end of the queue, next stops playback; at the start, previous does nothing.
            if (QueueNavigator.selectNext(playback)) {
                onItemSelected();
            } else {
                requestState(PlaybackStateMachine.MusicServiceState.MSS_STOPPED);
            }
        }

        @Override
        public void onSkipToPrevious() {
            if (QueueNavigator.selectPrevious(playback)) {
                onItemSelected();
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // The media id is the song's source name, as the metadata and the queue screen have it
            QueueNavigator.selectByUri(mediaId, playback);
            // Play is requested whatever selectByUri returns.
            requestState(PlaybackStateMachine.MusicServiceState.MSS_PLAYING);
        }

        @Override
        public void onSkipToQueueItem(long queueId) {
            // An unknown queue id changes nothing.
            if (QueueNavigator.selectById(queueId, playback) != null) {
                requestState(PlaybackStateMachine.MusicServiceState.MSS_PLAYING);
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            if (CUSTOM_ACTION_CLEAR_ERROR_STATE.equals(action)) {
                // The code is reset too, so the next refresh can leave STATE_ERROR.
                errorMessage = null;
                errorCode = 0;
                refreshMetadataAndState();
            }
        }
    }

    /** A newly selected item plays at once while playing, else it is only shown. */
    private void onItemSelected() {
        // Preparing counts as playing, so a skip made while the current item is still preparing
        // moves play to the new item.
        if (stateMachine.getMusicServiceState() == PlaybackStateMachine.MusicServiceState.MSS_PLAYING
                || stateMachine.getMusicServiceState() == PlaybackStateMachine.MusicServiceState.MSS_PREPARING) {
            requestState(PlaybackStateMachine.MusicServiceState.MSS_PLAYING);
        } else {
            refreshMetadataAndState();
        }
    }

    /** Playing needs the renderer of the selected route connected first. */
    private void requestState(final PlaybackStateMachine.MusicServiceState state) {
        // Only play waits for a connection; pause and stop go to the state machine at once, even
        // with no renderer.
        if (state == PlaybackStateMachine.MusicServiceState.MSS_PLAYING) {
            withConnectedPlayback(new Runnable() {
                @Override
                public void run() {
                    changeState(state);
                }
            });
        } else {
            changeState(state);
        }
    }

    private void changeState(final PlaybackStateMachine.MusicServiceState state) {
        // Each request drops any pending error, so the session shows the outcome rather than the
        // old error.
        errorMessage = null;
        stateMachine.requestLifecycleAndMediaPlayerStateChange2(state, new PlaybackStateMachine.LifecycleCallback() {
            @Override
            public void onResult(int code, PlaybackStateMachine.MusicServiceState newState) {
                // Refreshes on every outcome, failed ones included.
                refreshMetadataAndState();
                if (jobHandler != null) {
                    // A scrobble is due only while its track plays on
                    jobHandler.cancelScrobble2();
                }
                // Only a successful move into playing starts the now-playing, scrobble,
                // notification and look-ahead jobs.
                if (code == 0 && newState == PlaybackStateMachine.MusicServiceState.MSS_PLAYING && jobHandler != null) {
                    QueueItem item = getNowPlayingItem();
                    if (item != null) {
                        jobHandler.updateNowPlaying(item.getId());
                        jobHandler.scrobble(item, playback.getState());
                    }
                    jobHandler.notifyIfPlaying();
                    jobHandler.requestPrepareItems();
                }
            }
        });
    }

    private void onSleepTimer(int code) {
        // Timer events that arrive with no renderer are dropped.
        if (playback == null) {
            return;
        }
        if (code == 2) {
            // Play to the end of the song: the renderer stops when it ends.
            playback.rewind();
        } else if (code == 3) {
            playback.fastForward();
        } else {
            // Every code other than 2 and 3 stops playback, with the bookmark saved first.
            saveBookmarkPosition();
            requestState(PlaybackStateMachine.MusicServiceState.MSS_STOPPED);
        }
    }

    /**
     * A bookmarked track keeps the position at which its playback pauses or stops. Only a playing
     * or paused renderer has one: a stopped one reads 0.
     */
    private void saveBookmarkPosition() {
        PlaybackStateMachine.MusicServiceState state = stateMachine.getMusicServiceState();
        // Position is saved only while playing or paused; in any other state the renderer is not
        // read.
        if (playback == null || (state != PlaybackStateMachine.MusicServiceState.MSS_PLAYING
                && state != PlaybackStateMachine.MusicServiceState.MSS_PAUSED)) {
            return;
        }
        QueueItem item = playback.getCurrentItem();
        int position = playback.getState();
        // A negative position is not saved.
        if (item != null && position >= 0) {
            BookmarkManager.saveBookmarkPosition(this, item.getTrack(), position);
        }
    }

    //
    // Route selection
    //

    public void selectNonLocalRoute(MediaRouter.RouteInfo route) {
        route.select();
    }

    public void selectLocalRoute2() {
        MediaRouterHelper.ensureLiveAudioRoute();
    }

    public void onCastConnected() {
        refreshMetadataAndState();
    }

    //
    // Called by PlaybackStateMachine
    //

    /** Makes the renderer of the selected route, replacing one made for another route. */
    void createPlayback() {
        RouteRecord route = RouteUtil.getSelectedRoute(this);
        String routeId = route == null ? null : route.getRouteId();
        if (playback != null) {
            // Both ids null counts as the same route, so the local renderer is kept along with its
            // connection.
            if (routeId == null ? playbackRouteId == null : routeId.equals(playbackRouteId)) {
                return;
            }
            releasePlayback();
        }
        // The route id picks the renderer type. No selected route, or an id that is neither Cast
        // nor UPnP, falls back to local playback.
        if (routeId != null && RouteUtil.isCastRoute(routeId)) {
            playback = new CastRenderer(this, route);
        } else if (routeId != null && RouteUtil.isUpnpRoute(routeId)) {
            playback = new RendererController(this, routeId, route);
        } else {
            playback = new LocalPlayback(this);
        }
        playbackRouteId = routeId;
        // A new renderer must connect before playing, even if the one it replaces was connected.
        playbackConnected = false;
        playback.setListener(this);
    }

    /** Makes and connects the renderer of the selected route, then runs the action. */
    private void withConnectedPlayback(final Runnable action) {
        // Already connected to the selected route: the action runs at once, with no connect.
        createPlayback();
        if (playbackConnected) {
            action.run();
            return;
        }
        // The renderer is captured so that a late result is ignored if the renderer was replaced
        // meanwhile, for example when the route changes during the connect.
        final RendererBase connecting = playback;
        playback.connect(new Callbacks.CompletionCallback() {
            @Override
            public void onComplete(int code) {
                if (connecting != playback) {
                    return;
                }
                if (code == 0) {
                    // Connected: the renderer's route becomes the selected route
                    playbackConnected = true;
                    playback.skipNext();
                    action.run();
                } else {
                    // A failed connect publishes an error, and the requested state change is never
                    // made.
                    updatePlaybackStateCompat("Cannot connect to " + RouteUtil.getSelectedDisplayName(MusicService.this), code, -1);
                }
            }
        });
    }

    void releasePlayback() {
        if (playback != null) {
            // The listener is removed first, so events raised during release no longer reach this
            // service.
            playback.setListener(null);
            playback.release();
            playback = null;
            playbackRouteId = null;
            playbackConnected = false;
        }
    }

    void ensureSessionActive() {
        // Activated only once; later calls while active do nothing.
        if (!mediaSession.isActive()) {
            mediaSession.setActive(true);
        }
    }

    void deactivateSession() {
        mediaSession.setActive(false);
    }

    /** Requests audio focus through the renderer; false when it is refused. */
    boolean isPlaying() {
        return playback != null && playback.isPaused();
    }

    void pausePlayback() {
        if (playback != null) {
            playback.pause2();
        }
        notificationManager.ensureServiceIsInForeground2(true, false);
    }

    void stopPlayback() {
        if (playback != null) {
            playback.resume();
        }
    }

    void startPlayback() {
        if (playback != null) {
            playback.stop2();
        }
        notificationManager.ensureServiceIsInForeground2(false, false);
    }

    void startServiceIfRequired2() {
        // Cancels any pending idle stop, whether or not the service is already started.
        handler.removeCallbacks(stopServiceTask);
        if (!serviceStarted) {
            serviceStarted = true;
            // Started as a started service, apart from any bound clients; serviceStarted stops
            // this from repeating.
            startService(new Intent(getApplicationContext(), MusicService.class));
        }
    }

    void scheduleStopServiceIfRequired2() {
        handler.removeCallbacks(stopServiceTask);
        // Replaces any pending stop; stopServiceTask checks activity again when it fires.
        handler.postDelayed(stopServiceTask, STOP_DELAY_MS);
    }

    QueueItem getNowPlayingItem() {
        return QueueNavigator.getCurrentItem();
    }

    void resolveResource(final QueueItem item, final Callbacks.ErrorCallback callback) {
        DeviceCapsProfile caps = playback == null ? null : playback.getCapsProfile(false);
        // No renderer, or no profile from it, is reported as code 1.
        if (caps == null) {
            callback.onFailure(1, "Playback device not available");
            return;
        }
        if (!isResourceSelectionRequired(item, false, caps)) {
            // Code 0 with no reason means the selected resource already suits the device.
            callback.onFailure(0, null);
            return;
        }
        new ResourceResolver().prepareAsync(item, caps, false, new Callbacks.CompletionCallback() {
            @Override
            public void onComplete(int code) {
                String reason = null;
                // Any nonzero code from the resolver becomes a message naming the track.
                if (code != 0) {
                    AudioEntry track = item.getTrack();
                    reason = "Cannot play " + track.getTitle();
                }
                callback.onFailure(code, reason);
            }
        });
    }

    /** Shows the renderer's state, or the error given, in the session. */
    void updatePlaybackStateCompat(String error, int code, int position) {
        // A null error clears any error shown, so the next refresh shows the renderer's state.
        errorMessage = error;
        errorCode = code;
        refreshMetadataAndState();
    }

    /** Sets the session's metadata from the current item and its state from the renderer. */
    void refreshMetadataAndState() {
        QueueItem item = getNowPlayingItem();
        AudioEntry track = item == null ? null : item.getTrack();
        MediaMetadataCompat current = mediaSession.getController().getMetadata();
        // With no track, metadata is cleared only if some was set, so clients are not notified for
        // nothing.
        if (track == null) {
            if (current != null) {
                mediaSession.setMetadata(null);
            }
        } else {
            // The metadata the screens, notification and widget read (title, art, radio keys)
            MediaMetadataCompat metadata = MediaLibraryStore.toMediaMetadata(track, item.getName());
            // Pushed only when it differs from the current metadata.
            if (!MediaLibraryStore.isSameMetadata(current, metadata)) {
                mediaSession.setMetadata(metadata);
            }
        }

        int state = PlaybackStateCompat.STATE_NONE;
        long position = PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
        long duration = -1;
        // An error takes precedence over the renderer. With no renderer but an item, the state is
        // STOPPED with an unknown position; with neither, it is NONE.
        if (errorMessage != null) {
            state = PlaybackStateCompat.STATE_ERROR;
        } else if (playback != null) {
            state = playback.getProgress();
            position = playback.getState();
            duration = playback.getPosition();
        } else if (item != null) {
            state = PlaybackStateCompat.STATE_STOPPED;
        }
        long updateTime = SystemClock.elapsedRealtime();
        // When validateState returns 1, nothing is published, and lastState and the widgets are
        // left as they were.
        if (PlaybackStates.validateState(lastState, state, position, errorCode, errorMessage, duration, updateTime) == 1) {
            return;
        }
        Bundle extras = new Bundle();
        // Duration and queue item id travel in extras; the id is -1 when there is no item.
        extras.putLong("MS.PLAYBACK_STATE_EXTRAS_DURATION", duration);
        extras.putLong("MS.PLAYBACK_STATE_EXTRAS_QUEUEAUDIOTRACKID", item == null ? -1 : item.getId());
        // The same action set is offered in every state, including error.
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP
                        | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM)
                .setState(state, position, 1.0f, updateTime)
                .setExtras(extras);
        if (errorMessage != null) {
            builder.setErrorMessage(errorCode, errorMessage);
        }
        if (item != null) {
            builder.setActiveQueueItemId(item.getId());
        }
        // Stored before publishing, so isActiveState and the next comparison both see it.
        lastState = builder.build();
        mediaSession.setPlaybackState(lastState);
        BaseWidgetProvider widgets = BaseMusicApplication.getWidgetProvider(getApplication());
        if (widgets != null) {
            widgets.refreshWidgets(this);
        }
    }

    private boolean isActiveState() {
        return PlaybackStates.isActive(lastState);
    }

    //
    // Called by the look-ahead jobs
    //

    boolean shouldUpdateDeviceQueue() {
        // Device queue updates are wanted only while playing on an existing renderer.
        return playback != null && stateMachine.getMusicServiceState() == PlaybackStateMachine.MusicServiceState.MSS_PLAYING;
    }

    /** The transcoding stream needs ffmpeg's native library. */
    boolean isTranscodingEnabled() {
        return FfmpegLoader.isAvailable();
    }

    void selectPlayableResource(QueueItem item, DeviceCapsProfile caps, boolean useTranscoding) {
        // Resolution runs only when needed, and never forced here.
        if (isResourceSelectionRequired(item, false, caps)) {
            new ResourceResolver().prepareResources2(item, caps, false);
        }
    }

    /**
     * Selection is needed when forced, when the item has no stream source yet, or when its selected
     * resource is not allowed on the device.
     */
    public static boolean isResourceSelectionRequired(QueueItem item, boolean force, DeviceCapsProfile caps) {
        // Forced selection, or an item with no stream source yet, always needs selection.
        if (force || item.getSource() == null) {
            return true;
        }
        Track selected = item.getTrack().getSelectedResource();
        // An item with no selected resource, or one the device profile rejects, needs a new
        // selection.
        return selected == null || !caps.isAllowed(selected);
    }

    //
    // Renderer events
    //

    @Override
    public void onEventCode(String deviceId, int state) {
        // Any state change from the renderer simply republishes.
        refreshMetadataAndState();
    }

    /** The renderer moved on to this queue item by itself (gapless or on the device). */
    @Override
    public void onEventDetail(String deviceId, long queueItemId, String error, Object extra) {
        // Moves the queue cursor to the item the renderer reports before the session is refreshed.
        QueueNavigator.selectById(queueItemId, playback);
        refreshMetadataAndState();
        if (jobHandler != null) {
            jobHandler.updateNowPlaying(queueItemId);
            // The scrobble for the previous item is cancelled before one is scheduled for the new
            // item.
            jobHandler.cancelScrobble2();
            QueueItem item = getNowPlayingItem();
            if (item != null) {
                jobHandler.scrobble(item, playback.getState());
            }
            jobHandler.notifyIfPlaying();
            jobHandler.requestPrepareItems();
        }
    }

    /** The current item ended: the next one plays, or playback stops at the end of the queue. */
    @Override
    public void onEvent(String deviceId) {
        // When the last item ends, playback stops; otherwise the next item is requested to play,
        // reconnecting first if needed.
        if (QueueNavigator.selectNext(playback)) {
            requestState(PlaybackStateMachine.MusicServiceState.MSS_PLAYING);
        } else {
            requestState(PlaybackStateMachine.MusicServiceState.MSS_STOPPED);
        }
    }

    @Override
    public void onEventTimed(String deviceId, String error, int code, long position) {
        // Timed errors become the session error; a null error clears it.
        updatePlaybackStateCompat(error, code, (int) position);
    }

    @Override
    public void onWarning(String warning) {
        // Warnings are only logged; the session is not updated.
        Logger2.warn(logTag, "Renderer warning: " + warning);
    }
}
