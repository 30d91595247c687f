/*
 * Keeps a media-playback notification in sync with a media session and uses it to move the owning
 * MusicService into and out of the foreground. The constructor builds one reusable notification
 * builder with previous, play/pause and next actions, plus stop on API 21+, whose broadcast
 * PendingIntents come back to ActionReceiver and become transport-control calls.
 * updateNotification is the central path: it reads playback state and metadata, then chooses
 * between hiding, posting as a plain notification, or starting foreground, and rebuilds the
 * notification. Showing registers the session callback and the broadcast receiver on first show,
 * and hiding unregisters both, so state callbacks and button handling run only while the
 * notification is posted. The code expects the main thread, which debug builds assert.
 */
package com.evdelin.mediarenderer.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.SparseIntArray;

import com.evdelin.app.BaseApplication;
import com.evdelin.http.UriUtils;
import com.evdelin.accounts.PlaybackStates;
import com.evdelin.mediarenderer.R;
import com.evdelin.mediarenderer.playback3.AlbumArtCache;
import com.evdelin.util2.AndroidUtils;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.NotificationHelper;
import com.evdelin.util2.ResourceHelper;
import com.evdelin.util2.ThreadUtils;

import java.util.Locale;

public class MediaNotificationManager {

    //region - constants -

    private static final String logTag = Logger2.tagFor(MediaNotificationManager.class);
    private static final boolean debug = BaseApplication.isDebugBuild();

    /**
     * Single id used by startForeground, notify and cancel, so every path replaces or removes the
     * same notification.
     */
    private static final int NOTIFICATION_ID = 1002;

    /**
     * Actions carried by the broadcast PendingIntents; a button only does something if
     * ActionReceiver's filter and switch list the same string.
     */
    private static final String ACTION_PAUSE = "com.example.android.uamp.pause";
    private static final String ACTION_PLAY = "com.example.android.uamp.play";
    private static final String ACTION_PREV = "com.example.android.uamp.prev";
    private static final String ACTION_NEXT = "com.example.android.uamp.next";
    private static final String ACTION_STOP_OPERATION = "com.example.android.uamp.stop";
    /**
     * Registered in the receiver's filter but has no case in ActionReceiver, so it reaches the
     * default branch and is only logged.
     */
    private static final String ACTION_STOP_CASTING = "com.example.android.uamp.stop_cast";

    //endregion

    //region - fields -

    private final MusicService service;

    /**
     * Set when showNotification2 registers the session callback and cleared by hideNotification2,
     * which lets repeated shows skip registering again.
     */
    private MediaControllerCompat.Callback controllerCallback;

    private MediaControllerCompat controller;
    private MediaControllerCompat.TransportControls transportControls;

    /**
     * Latest state from a callback or from the session; updateNotification fills it on first use
     * while it is still null.
     */
    private PlaybackStateCompat playbackState;
    /**
     * Once set, only onMetadataChanged replaces it, because updateNotification reads the session's
     * metadata only while this is null.
     */
    private MediaMetadataCompat metadata;

    /**
     * True after updateNotificationMetadata2 ran with non-null metadata; while false, every
     * updateNotification call redoes the metadata step.
     */
    boolean hasMetadata = false;
    /**
     * State last rendered by updateNotification; onPlaybackStateChanged drops callbacks that
     * repeat it. It starts at 0, so the first callback with any other state is processed.
     */
    int lastPlaybackState = 0;
    private final NotificationManager notificationManager;

    private final PendingIntent stopIntent;
    private final PendingIntent pauseIntent;
    private final PendingIntent playIntent;
    private final PendingIntent previousIntent;
    private final PendingIntent nextIntent;

    /**
     * Locks are acquired when the service is sent to the foreground and released when the
     * notification is posted in the background or hidden.
     */
    private final PlaybackLocks foregroundHelper;

    /**
     * One Action instance added to the builder; updatePlayPauseAction rewrites its fields in place
     * instead of adding a new action, so the next build() shows the new icon, title and intent.
     */
    private NotificationCompat.Action playPauseAction;
    /**
     * Null when isNotificationSupported returns false, in which case the builder gets no style at
     * all.
     */
    android.support.v4.media.app.NotificationCompat.MediaStyle mediaStyle;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Last notification that built successfully; if a later build throws, this older one is posted
     * again.
     */
    private Notification notification;
    /**
     * Bitmap currently used as the large icon; written both on the main path and from the async
     * art fetch.
     */
    private Bitmap albumArt;

    /**
     * Actual foreground status: set only after startForeground returns, cleared when leaving
     * foreground or hiding.
     */
    private boolean isForeground;
    /**
     * Requested through ensureServiceIsInForeground2; keeps the notification shown and ongoing
     * even when nothing is playing.
     */
    private boolean foregroundRequired;
    private boolean isSmallScreen;

    /**
     * Non-null while registered; the async art callback also uses it as the sign that the
     * notification is currently shown.
     */
    private ActionReceiver actionReceiver;

    //endregion

    private class SessionCallback extends MediaControllerCompat.Callback {

        /**
         * Skips states equal to the last rendered one, so a repeated update with the same state
         * doesn't rebuild the notification; false leaves the metadata step to hasMetadata.
         */
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            if (state.getState() == lastPlaybackState) {
                return;
            }

            if (debug) {
                Logger2.debug(logTag, "onPlaybackStateChanged(): state=" + PlaybackStates.stateName(state.getState()));
            }
            if (debug) ThreadUtils.assertMainThread();

            playbackState = state;
            updateNotification(false);
        }

        /**
         * Stores the new metadata and forces the metadata step, so title, subtitle and art are
         * recomputed even when hasMetadata is already true.
         */
        @Override
        public void onMetadataChanged(MediaMetadataCompat mediaMetadata) {
            if (debug) {
                Logger2.debug(logTag, "onMetadataChanged()");
            }
            if (debug) ThreadUtils.assertMainThread();

            metadata = mediaMetadata;
            updateNotification(true);
        }

        /**
         * Only logs; the controller and the registered callback are kept unchanged.
         */
        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            if (debug) {
                Logger2.debug(logTag, "Session was destroyed, resetting to the new session token");
            }
        }
    }

    /**
     * Needs the service's media session and session token to exist, since the controller and
     * MediaStyle use them; construction throws IllegalStateException via createContentIntent when
     * the application reports no main activity class.
     */
    public MediaNotificationManager(MusicService service, MediaSessionCompat mediaSession) {
        this.service = service;

        controller = new MediaControllerCompat(service, mediaSession);
        transportControls = controller.getTransportControls();
        isSmallScreen = service.getResources().getBoolean(R.bool.is_small_screen);

        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        foregroundHelper = PlaybackLocks.create(service);

        String pkg = service.getPackageName();
        // All five use request code 100; they stay distinct because their intent actions differ,
        // and FLAG_CANCEL_CURRENT replaces an earlier PendingIntent with the same action.
        stopIntent = PendingIntent.getBroadcast(service, 100,
                new Intent(ACTION_STOP_OPERATION).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        pauseIntent = PendingIntent.getBroadcast(service, 100,
                new Intent(ACTION_PAUSE).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        playIntent = PendingIntent.getBroadcast(service, 100,
                new Intent(ACTION_PLAY).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        previousIntent = PendingIntent.getBroadcast(service, 100,
                new Intent(ACTION_PREV).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        nextIntent = PendingIntent.getBroadcast(service, 100,
                new Intent(ACTION_NEXT).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);

        // Clears notifications this app posted earlier before the builder is prepared.
        notificationManager.cancelAll();
        // The play/pause action starts in its pause form; updatePlayPauseAction sets the real form
        // on the first update.
        playPauseAction = createPlayPauseAction(service, pauseIntent);
        mediaStyle = createMediaStyle(service, stopIntent);
        notificationBuilder = createNotificationBuilder(service, playPauseAction,
                previousIntent, nextIntent, stopIntent, isSmallScreen, mediaStyle);

    }

    /**
     * Hides the notification, leaves the foreground and drops the callback and receiver; a later
     * updateNotification can show it again.
     */
    public void stop() {
        hideNotification2();
    }

    /**
     * Example: with foregroundRequired false, (true, false) stores true and, if not yet
     * foreground, rebuilds; a second (true, false) is ignored; (false, false) stores false but
     * rebuilds nothing.
     */
    public void ensureServiceIsInForeground2(boolean isFgRequired, boolean forceUpdate) {
        if (debug) {
            Logger2.debug(logTag, "ensureServiceIsInForeground(): isFgRequired=" + isFgRequired + ", forceUpdate=" + forceUpdate);
        }
        if (!forceUpdate && foregroundRequired == isFgRequired) {
            if (debug) Logger2.debug(logTag, "  ignoring");
            return;
        }

        foregroundRequired = isFgRequired;
        // Only promotion or a forced update triggers a rebuild; lowering the requirement takes
        // effect on the next updateNotification.
        if (forceUpdate || foregroundRequired && !isForeground) {
            updateNotification(false);
        }
    }

    /**
     * Example: PAUSED with foregroundRequired false posts a non-ongoing notification via notify
     * and leaves foreground; BUFFERING or PLAYING posts it in the foreground; STOPPED with
     * foregroundRequired false hides everything.
     */
    public void updateNotification(boolean updateMetadata) {
        if (debug) ThreadUtils.assertMainThread();

        // Fetch the playback state from the session if none has been set yet.
        if (playbackState == null) {
            MediaSessionCompat session = service.getMediaSession();
            if (session != null) {
                MediaControllerCompat controller = session.getController();
                if (controller != null) {
                    playbackState = controller.getPlaybackState();
                    if (playbackState == null) {
                        // A session with no state yet is treated as stopped at position 0 with
                        // speed 1.
                        playbackState = new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_STOPPED, 0L, 1f).build();
                    }
                }
            }
        }

        int state = playbackState.getState();
        boolean isPlaying = state == PlaybackStateCompat.STATE_BUFFERING ||
                state == PlaybackStateCompat.STATE_PLAYING;
        boolean showNotification = isPlaying || state == PlaybackStateCompat.STATE_PAUSED;

        // Nothing to show and no foreground demanded, so the notification, foreground status,
        // locks and registrations are all removed.
        if (!foregroundRequired && !showNotification) {
            hideNotification2();
            return;
        }

        // This local is the wanted mode; the isForeground field only changes inside
        // showNotification2 and hideNotification2.
        boolean isForeground = foregroundRequired || isPlaying;
        updateNotificationPlaybackState(playbackState, isForeground);

        // Metadata is rebuilt on request or until non-null metadata has been applied once.
        if (updateMetadata || !hasMetadata) {
            if (metadata == null) {
                // Need to get current metadata (only if it is not set explicitly by a caller, like onMetadataChanged)
                MediaSessionCompat session = service.getMediaSession();
                if (session != null) {
                    MediaControllerCompat controller = session.getController();
                    if (controller != null) {
                        metadata = controller.getMetadata();
                    }
                }
            }
            updateNotificationMetadata2();
        }

        // Recorded after rendering so onPlaybackStateChanged can skip repeats of this state.
        lastPlaybackState = playbackState.getState();

        // Replace a recycled or empty bitmap with the default art.
        if (albumArt != null && (albumArt.isRecycled() || (albumArt.getWidth() <= 0 || albumArt.getHeight() <= 0)) ) {
            albumArt = AlbumArtCache.getDefaultArt(service);
            notificationBuilder.setLargeIcon(albumArt);
        }

        try {
            // On failure the previous notification stays and is posted again below; if none was
            // ever built, showNotification2 asserts and returns.
            notification = notificationBuilder.build();
        } catch (Exception ex) {
            Logger2.error(logTag, "MNM[310]: " + ex.toString());
            BaseApplication.assertFail();
        }

        showNotification2(isForeground);
    }

    /**
     * Posts the built notification either as the service's foreground notification or through
     * NotificationManager, then registers the callback and receiver on first show.
     */
    private void showNotification2(boolean isFg) {
        if (debug) {
            Logger2.debug(logTag, "showNotification(): fg=" + isFg);
        }

        if (notification == null) {
            BaseApplication.assertFail();
            return;
        }

        // Post the notification
        if (isFg) {
            if (debug) Logger2.warn(logTag, "mService.startForeground()");
            try {
                service.startForeground(NOTIFICATION_ID, notification);
                isForeground = true;
            } catch (Exception ex) {
                Logger2.error(logTag, "MNM[316]: " + ex.toString());
                BaseApplication.assertFail();
            }
            // Paired with releaseLocks in the background branch and in hideNotification2.
            foregroundHelper.acquireLocks();

        } else {
            if (isForeground) {
                if (debug) Logger2.warn(logTag, "mService.stopForeground(remove=false)");
                // remove=false keeps the notification up when leaving foreground, so the notify
                // below updates it in place.
                service.stopForeground(false);
            }
            isForeground = false;

            if (debug) Logger2.warn(logTag, "mNotificationManager.notify()");
            try {
                notificationManager.notify(NOTIFICATION_ID, notification);
            } catch (Exception ex) {
                Logger2.error(logTag, "MNM[334]: " + ex.toString());
                BaseApplication.assertFail();
            }
            foregroundHelper.releaseLocks();
        }

        // Registered only on first show; hideNotification2 clears it, so the next show registers a
        // fresh callback.
        if (controllerCallback == null) {
            try {
                controllerCallback = new SessionCallback();
                controller.registerCallback(controllerCallback);
            } catch (Exception ex) {
                Logger2.error(logTag, "MNM[359]: " + ex.toString());
                BaseApplication.assertFail();
            }
        }

        // The filter lists every action constant, so each button's broadcast reaches onReceive.
        if (actionReceiver == null) {
            actionReceiver = new ActionReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_NEXT);
            filter.addAction(ACTION_PAUSE);
            filter.addAction(ACTION_STOP_OPERATION);
            filter.addAction(ACTION_PLAY);
            filter.addAction(ACTION_PREV);
            filter.addAction(ACTION_STOP_CASTING);
            service.registerReceiver(actionReceiver, filter);
        }
    }

    /**
     * Works whether or not the notification is shown: the removal steps always run and both
     * unregisters are guarded by null checks.
     */
    private void hideNotification2() {
        if (debug) {
            Logger2.debug(logTag, "hideNotification()");
        }
        if (debug) Logger2.warn(logTag, "mService.stopForeground(remove=true)");
        // stopForeground(true) removes a foreground notification; cancel also removes one posted
        // through notify.
        service.stopForeground(true);

        if (debug) Logger2.warn(logTag, "mNotificationManager.cancel()");
        notificationManager.cancel(NOTIFICATION_ID);
        isForeground = false;
        foregroundHelper.releaseLocks();

        if (controllerCallback != null) {
            controller.unregisterCallback(controllerCallback);
            controllerCallback = null;
        }
        if (actionReceiver != null) {
            try {
                service.unregisterReceiver(actionReceiver);
            } catch (Exception ex) {
                Logger2.error(logTag, "MNM[396]: " + ex.toString());
                BaseApplication.assertFail();
            }
            actionReceiver = null;
        }
    }

    public boolean isForeground() {
        return isForeground;
    }

    /**
     * Tapping the notification opens the application's main activity; a missing activity class
     * throws.
     */
    private static PendingIntent createContentIntent(MusicService service) {
        Class activityClass = BaseApplication.getMainActivityClassOf(service.getApplication());
        if (activityClass == null) {
            throw new IllegalStateException();
        }
        Intent openUI = new Intent(service, activityClass);
        // SINGLE_TOP reuses the activity when it is already on top instead of stacking another
        // copy.
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(service, 100, openUI,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Actions are added in a fixed order: previous is index 0, play/pause 1, next 2, and stop 3 on
     * API 21+; compact-view indices refer to these positions.
     */
    private static NotificationCompat.Builder createNotificationBuilder(MusicService service,
            NotificationCompat.Action playPauseAction, PendingIntent previousIntent, PendingIntent nextIntent,
            PendingIntent stopIntent, boolean isSmallScreen, android.support.v4.media.app.NotificationCompat.MediaStyle mediaStyle) {

        String channelId = NotificationHelper.getInstance(service).channelIdFor(NOTIFICATION_ID);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, channelId);
        SparseIntArray compactIndices = new SparseIntArray(3);

        // Previous is shown in the compact view only on larger screens
        builder.addAction(R.drawable.ic_skip_previous_white_24dp,
                service.getString(R.string.label_previous), previousIntent);
        // On small screens only play/pause and next are recorded for the compact view.
        if (!isSmallScreen) {
            compactIndices.put(0, 0);
        }

        builder.addAction(playPauseAction);
        compactIndices.put(1, 1);

        builder.addAction(R.drawable.ic_skip_next_white_24dp,
                service.getString(R.string.label_next), nextIntent);
        compactIndices.put(2, 2);

        // The collected indices are converted by AndroidUtils.toIntArray and handed to the style.
        int[] compactIndicesArray = AndroidUtils.toIntArray(compactIndices);
        if (mediaStyle != null) {
            // mediaStyle is null on devices where MediaStyle isn't used
            mediaStyle.setShowActionsInCompactView(compactIndicesArray);
            builder.setStyle(mediaStyle);
        }

        builder
                .setVisibility(1)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(createContentIntent(service));

        // Accent color comes from the theme's colorPrimary, with dark gray when it can't be
        // resolved.
        if (Build.VERSION.SDK_INT >= 21) {
            builder.setColor(AndroidUtils.getThemeColor(service, R.attr.colorPrimary, Color.DKGRAY));
        }

        // Hides the timestamp so the notification shows no time.
        builder
                .setWhen(0L)
                .setShowWhen(false)
                .setUsesChronometer(false);

        // Before API 26 a default large icon is set up front; from 26 on, dismissing the
        // notification fires stopIntent instead.
        if (Build.VERSION.SDK_INT < 26) {
            builder.setLargeIcon(ResourceHelper.getDefaultLargeIcon(service.getApplicationContext(), 86));
        } else {
            builder.setDeleteIntent(stopIntent);
        }

        // Stop is added last and is not in the compact index set, so it appears only in the
        // expanded view.
        if (Build.VERSION.SDK_INT >= 21) {
            builder.addAction(R.drawable.ic_clear_white_24dp,
                    service.getString(R.string.zmp_stop), stopIntent);
        }

        return builder;
    }
    /**
     * Builds the media style tied to the session token, with a cancel button that sends the stop
     * broadcast; returns null on devices rejected by isNotificationSupported.
     */
    private static android.support.v4.media.app.NotificationCompat.MediaStyle createMediaStyle(MusicService service, PendingIntent stopIntent) {
        if (!isNotificationSupported()) return null;

        android.support.v4.media.app.NotificationCompat.MediaStyle style = new android.support.v4.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(service.getSessionToken());
        style.setShowCancelButton(true).setCancelButtonIntent(stopIntent);

        return style;
    }

    /**
     * Initial pause-form action; updatePlayPauseAction later changes the same object in place.
     */
    private static NotificationCompat.Action createPlayPauseAction(MusicService service, PendingIntent pauseIntent) {
        if (debug) Logger2.verbose(logTag, "createPlayPauseAction");

        String label = service.getString(R.string.label_pause);
        int icon = R.drawable.uamp_ic_pause_white_24dp;
        return new NotificationCompat.Action(icon, label, pauseIntent);
    }
    /**
     * Buffering counts as playing so the button offers pause while loading; every other state,
     * including paused, stopped and error, offers play.
     */
    private void updatePlayPauseAction(PlaybackStateCompat playbackState) {
        if (debug) Logger2.verbose(logTag, "updatePlayPauseAction");

        String label;
        int icon;
        PendingIntent intent;

        int state = playbackState.getState();
        if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING) {
            label = service.getString(R.string.label_pause);
            icon = R.drawable.uamp_ic_pause_white_24dp;
            intent = pauseIntent;
        } else {
            label = service.getString(R.string.label_play);
            icon = R.drawable.uamp_ic_play_arrow_white_24dp;
            intent = playIntent;
        }
        playPauseAction.actionIntent = intent;
        playPauseAction.icon = icon;
        playPauseAction.title = label;
    }

    /**
     * Ongoing follows the foreground decision, so a paused notification that isn't required can be
     * swiped away, which on API 26+ fires stopIntent through the delete intent.
     */
    private void updateNotificationPlaybackState(PlaybackStateCompat playbackState, boolean isForeground) {
        if (debug) Logger2.debug(logTag, "    updateNotificationPlaybackStateCompat(): playbackStateCompat()");

        updatePlayPauseAction(playbackState);
        notificationBuilder.setOngoing(isForeground);
    }

    /**
     * Sets title, subtitle and large icon from the current metadata and starts an art fetch when
     * the art URI isn't cached.
     */
    private void updateNotificationMetadata2() {
        if (debug) {
            Logger2.debug(logTag, "    updateNotificationMetadata()");
        }

        MediaDescriptionCompat description = (metadata == null) ? null : metadata.getDescription();
        Uri artUri = getAlbumArtUri(metadata);

        // A recycled bitmap can't be shown or kept as fallback, so it is dropped first.
        if (albumArt != null && albumArt.isRecycled()) {
            albumArt = null;
        }

        // Update the visible metadata
        Bitmap art = artUri == null ? null : AlbumArtCache.getInstance().getLargeBitmap(artUri.toString());
        Bitmap fallbackArt = null;
        if (art == null) {
            // If the art is not cached:
            // if there is an artUri, keep displaying the current art.
            // otherwise show the default art.
            if ((albumArt != null) && (artUri != null)) {
                fallbackArt = albumArt;
            }
            else {
                fallbackArt = AlbumArtCache.getDefaultArt(service);
            }
        }
        // Example: a new track whose art URI isn't cached while an earlier cover is shown keeps
        // that cover and starts a fetch; metadata with no art URI switches to the default art.
        albumArt = art != null ? art : fallbackArt;

        // With no metadata or description, both lines read "No media".
        notificationBuilder
                .setContentTitle((description == null) ? "No media" : description.getTitle())
                .setContentText((description == null) ? "No media" : description.getSubtitle())
                .setLargeIcon(albumArt);

        if (art == null && artUri != null) {
            // The art isn't cached yet, so fetch it and update the notification when it arrives.
            fetchBitmapFromURLAsync(artUri, notificationBuilder);
        }

        // Only non-null metadata counts, so a null result keeps later updates retrying.
        hasMetadata = (metadata != null);
    }


    /**
     * Loads art through AlbumArtCache and, when it arrives, swaps it into the given builder and
     * reposts the notification.
     */
    private void fetchBitmapFromURLAsync(final Uri uri, final NotificationCompat.Builder builder) {
        AlbumArtCache.getInstance().fetch2(service.getApplicationContext(), uri, new AlbumArtCache.AlbumArtFetchListener() {
            @Override
            public void onArtFetched(Uri artUri, Bitmap bitmap, Bitmap icon) {
                // Make sure we are still showing the same art.
                Uri currentUri = getAlbumArtUri(metadata);
                // Compares the fetched URI with the current metadata's, discarding a late result
                // for a track that has since changed.
                if (currentUri != null && currentUri.toString().equals(artUri.toString())) {
                    // An unusable bitmap is replaced with the default art resource.
                    if (bitmap == null || bitmap.isRecycled() || bitmap.getHeight() <= 0 || bitmap.getWidth() <= 0) {
                        bitmap = BitmapFactory.decodeResource(service.getResources(), R.drawable.ic_default_art);
                    }
                    if (bitmap != null) {
                        if (debug) {
                            Logger2.verbose(logTag, "fetchBitmapFromURLAsync: set bitmap to " + artUri.toString());
                        }
                        albumArt = bitmap;
                        builder.setLargeIcon(albumArt);
                        try {
                            // Reposts only while actionReceiver is set, meaning the notification
                            // is shown, so a fetch ending after hide doesn't bring it back; notify
                            // with the same id also updates the foreground notification.
                            if (actionReceiver != null) notificationManager.notify(NOTIFICATION_ID, builder.build());
                        } catch (Exception ex) {
                            Logger2.error(logTag, "Error in mNotificationManager.notify: " + ex);
                        }
                    }
                }
            }
        });
    }


    //region - helpers -

    private static boolean isNotificationSupported() {
        // Only API 21 and 22 are checked; there, a matching manufacturer whose product name starts
        // with a listed prefix disables MediaStyle, and every other device returns true.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (Build.MANUFACTURER.toLowerCase(Locale.ROOT).contains("huawei")) {
                String[] notificationProblems = {
                        "ALE-", "GEM-", "TAG-", "TIT-", "LUA-", "Y560-",
                        "Hi6210sft"
                };
                for (String s : notificationProblems) {
                    if (Build.PRODUCT.startsWith(s)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Prefers the description's icon URI and falls back to a custom metadata string parsed by
     * UriUtils; with no metadata or description it returns null.
     */
    private static Uri getAlbumArtUri(MediaMetadataCompat metadata) {
        if (metadata == null) {
            return null;
        }
        MediaDescriptionCompat description = metadata.getDescription();
        if (description == null) {
            return null;
        }
        Uri iconUri = description.getIconUri();
        if (iconUri != null) {
            return iconUri;
        }
        // fall back to the custom metadata key
        String s = metadata.getString("_CUSTOM_METADATA_LARGE_ALBUM_ART_URI_");
        return UriUtils.parseUri(s);
    }
    //endregion


    /**
     * Receive the intents to start operations such as Next, Pause, etc.
     */
    private class ActionReceiver extends BroadcastReceiver {

        /**
         * Turns each button broadcast into the matching transport-control call on the session; a
         * null action asserts and is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                BaseApplication.assertFail();
                return;
            }
            if (debug) Logger2.debug(logTag, "Received intent with action " + action);

            switch(action) {
                case ACTION_STOP_OPERATION:
                    transportControls.stop();
                    break;

                case ACTION_PLAY:
                    transportControls.play();
                    break;

                case ACTION_PAUSE:
                    transportControls.pause();
                    break;

                case ACTION_NEXT:
                    transportControls.skipToNext();
                    break;

                case ACTION_PREV:
                    transportControls.skipToPrevious();
                    break;

                default:
                    if (debug) {
                        Logger2.warn(logTag, "Unknown intent ignored. Action=" + action);
                    }
            }
        }
    }
}
