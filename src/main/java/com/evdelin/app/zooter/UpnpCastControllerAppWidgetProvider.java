/*
 * Draws and refreshes the home-screen playback controller widget. onUpdate from the system draws a
 * default state, then broadcasts a command so that a running MusicService can redraw with real
 * data. The service calls the refresh methods, which read metadata and playback state from its
 * media session. buildAndPushViews then builds a fresh RemoteViews, populateViews fills in text,
 * art, button icons and click intents, and pushWidgetUpdate sends the result to the given ids or
 * to all of this provider's widgets.
 */
package com.evdelin.app.zooter;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.evdelin.app.radio.R;
import com.evdelin.app.BaseApplication;
import com.evdelin.browse.BaseWidgetProvider;
import com.evdelin.mediarenderer.service.MusicService;
import com.evdelin.mediarenderer.ui.PlaybackActivity;

public class UpnpCastControllerAppWidgetProvider extends BaseWidgetProvider {
    /**
     * Lazily created shared instance; the class keeps no per-instance state.
     */
    private static UpnpCastControllerAppWidgetProvider instance;
    /**
     * Evaluated once at class load; when true, a wrong service type throws instead of being
     * tolerated.
     */
    private static final boolean DEBUG_MODE = BaseApplication.isDebugBuild();

    /**
     * synchronized keeps concurrent first callers from creating two instances.
     */
    static synchronized UpnpCastControllerAppWidgetProvider getInstance() {
        if (instance == null) {
            instance = new UpnpCastControllerAppWidgetProvider();
        }
        return instance;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Update the widget itself
        updateWidgets(context, appWidgetIds);

        // Ask any running MusicService to refresh the widgets
        Intent updateIntent = new Intent("com.evdelin.musicservice.ACTION_CMD");
        // The command name and widget ids travel as extras on the music service's command action.
        updateIntent.putExtra("com.evdelin.musicservice.CMD_NAME", "com.evdelin.musicservice.CMD_UPDATE_WIDGET");
        updateIntent.putExtra("appWidgetIds", appWidgetIds);
        // FLAG_RECEIVER_REGISTERED_ONLY delivers the broadcast only to receivers registered at
        // runtime, so it never starts the service; if no service is running, the default drawing
        // stays.
        updateIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        context.sendBroadcast(updateIntent);
    }

    private void updateWidgets(Context context, int[] appWidgetIds) {
        // With null metadata and not playing, this draws the "Tap to select music" message, the
        // dimmed launcher icon and a play icon.
        buildAndPushViews(context, appWidgetIds, null, false, false, null);
    }

    private void pushWidgetUpdate(Context context, int[] appWidgetIds, RemoteViews views) {
        ComponentName thisWidget = null;
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Null ids update every widget of this provider class; otherwise only the listed ids are
        // updated.
        if (appWidgetIds != null) {
            manager.updateAppWidget(appWidgetIds, views);
        } else {
            thisWidget = new ComponentName(context, getClass());
            manager.updateAppWidget(thisWidget, views);
        }
    }

    private int[] getWidgetIds(Context context) {
        // On failure the assertion is reported and null is returned, which the refresh path treats
        // as nothing to update.
        try {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            ComponentName ourWidgets = new ComponentName(context, getClass());
            return manager.getAppWidgetIds(ourWidgets);
        } catch (Exception e) {
            BaseApplication.assertFailWith(e);
            return null;
        }
    }

    @Override
    public void refreshWidgetState(Service service, boolean queueIsEmpty) {
        // The refresh variants differ only in the widget ids, message title and empty-queue flag
        // they pass on.
        refreshWidgetsFromService(service, null, null, queueIsEmpty);
    }

    @Override
    public void refreshWidgets(Service service) {
        refreshWidgetsFromService(service, null, null, false);
    }

    @Override
    public void refreshWidgetTitle(Service service, String noQueueTitle) {
        refreshWidgetsFromService(service, null, noQueueTitle, false);
    }

    @Override
    public void refreshWidgetIds(Service service, int[] appWidgetIds) {
        if (appWidgetIds.length < 1)
            return;
        refreshWidgetsFromService(service, appWidgetIds, null, false);
    }

    private void refreshWidgetsFromService(Service service, int[] appWidgetIds, String noQueueTitle,
                                           boolean queueIsEmpty) {
        // If null, get all widget ids
        if (appWidgetIds == null) {
            // Null ids mean all of this provider's widgets; a failed lookup or an empty list ends
            // the refresh without drawing.
            appWidgetIds = getWidgetIds(service);
        }
        if (appWidgetIds == null) {
            return;
        }
        if (appWidgetIds.length < 1)
            return;

        MusicService musicService = null;
        // In release builds another service type is tolerated; it leaves the controller null, so
        // the widget shows the message state with a play icon.
        if (service instanceof MusicService) {
            musicService = (MusicService) service;
        } else {
            if (DEBUG_MODE) {
                throw new IllegalArgumentException("Wrong service type");
            }
        }

        MediaControllerCompat controller = null;
        MediaMetadataCompat metadata = null;
        if (musicService != null) {
            MediaSessionCompat session = musicService.getMediaSession();
            if (session != null) {
                controller = session.getController();
                if (controller != null) {
                    metadata = controller.getMetadata();
                }
            }
        }

        // Set actual play/stop button state
        boolean isPlaying = false;
        PlaybackStateCompat playbackState;
        if (controller != null && (playbackState = controller.getPlaybackState()) != null) {
            // Buffering counts as playing, so the pause icon appears while a stream is loading.
            if (playbackState.getState() == PlaybackStateCompat.STATE_BUFFERING
                    || playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                isPlaying = true;
            }
        }

        buildAndPushViews(service, appWidgetIds, metadata, queueIsEmpty, isPlaying, noQueueTitle);
    }

    private void buildAndPushViews(Context context, int[] appWidgetIds, MediaMetadataCompat metadata,
                                   boolean queueIsEmpty, boolean isPlaying, String noQueueTitle) {
        RemoteViews views;
        views = new RemoteViews(context.getPackageName(), R.layout.appwidget_upnpcast_controller);
        populateViews(context, views, metadata, queueIsEmpty, isPlaying, noQueueTitle);
        pushWidgetUpdate(context, appWidgetIds, views);
    }

    /**
     * Populates the given {@link RemoteViews} with the relevant details for the
     * currently playing song.
     */
    private void populateViews(Context context, RemoteViews views,
                               MediaMetadataCompat metadata, boolean queueIsEmpty,
                               boolean isPlaying, String noQueueTitle) {
        ComponentName serviceName = new ComponentName(context, MusicService.class);
        // A non-null noQueueTitle wins over metadata, so the message is shown even while metadata
        // exists.
        if (metadata != null && noQueueTitle == null) {
            views.setViewVisibility(R.id.message_wrapper, View.GONE);
            views.setViewVisibility(R.id.title, View.VISIBLE);
            views.setViewVisibility(R.id.artist, View.VISIBLE);

            String title = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
            String artist = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);

            views.setTextViewText(R.id.title, title);
            views.setTextViewText(R.id.artist, artist);
        } else {
            views.setViewVisibility(R.id.message_wrapper, View.VISIBLE);
            views.setViewVisibility(R.id.title, View.GONE);
            views.setViewVisibility(R.id.artist, View.GONE);

            String message = noQueueTitle;
            if (message == null) {
                message = "Tap to select music";
            }
            views.setTextViewText(R.id.message, message);
            // Only the message branch makes the message area clickable; the album cover gets its
            // click intent below in both cases.
            setContentIntent(context, views, R.id.message_wrapper, isPlaying);
        }

        Bitmap albumArt = null;
        if (metadata != null) {
            albumArt = metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON);
            // A recycled bitmap can't be drawn, so it is treated as missing art.
            if (albumArt != null && albumArt.isRecycled()) {
                albumArt = null;
            }
        }
        if (albumArt != null) {
            views.setBitmap(R.id.album_cover, "setImageBitmap", albumArt);
            views.setInt(R.id.album_cover, "setAlpha", 255);
        } else {
            // With metadata and a non-empty queue but no art, album_cover is left untouched, so
            // the layout's default image shows on this fresh RemoteViews.
            if (metadata == null || queueIsEmpty) {
                views.setImageViewResource(R.id.album_cover,
                        R.drawable.ic_launcher_with_radio_plain);
                // An alpha of 125 out of 255 draws the launcher icon at about half opacity.
                views.setInt(R.id.album_cover, "setAlpha", 125);
            }
        }

        if (isPlaying) {
            views.setImageViewResource(R.id.control_play,
                    R.drawable.ic_pause_white_24dp);
        } else {
            views.setImageViewResource(R.id.control_play,
                    R.drawable.ic_play_arrow_white_24dp);
        }

        setContentIntent(context, views, R.id.album_cover, isPlaying);
        setButtonIntent(context, serviceName, views, R.id.control_play,
                "com.evdelin.musicservice.ACTION_TOGGLE_PAUSE");
        setButtonIntent(context, serviceName, views, R.id.control_next,
                "com.evdelin.musicservice.ACTION_NEXT");
        setButtonIntent(context, serviceName, views, R.id.control_prev,
                "com.evdelin.musicservice.ACTION_PREVIOUS");
    }

    /**
     * All three buttons use request code 0. Their intents differ by action, and
     * Intent.filterEquals compares the action, so they get separate PendingIntents.
     */
    private void setButtonIntent(Context context, ComponentName serviceName, RemoteViews views, int id, String intentAction) {
        Intent intent = new Intent(intentAction);
        intent.setComponent(serviceName);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O, background service starts are restricted, so the tap must start the
            // service as a foreground service.
            pendingIntent = PendingIntent.getForegroundService(context, 0, intent, 0);
        } else {
            pendingIntent = PendingIntent.getService(context, 0, intent, 0);
        }
        views.setOnClickPendingIntent(id, pendingIntent);
    }

    private void setContentIntent(Context context, RemoteViews views, int id, boolean isPlaying) {
        Class startClass;
        Class upClass;
        // While playing, a tap opens PlaybackActivity with MainActivity as its parent stack, so
        // Back leads to the main screen. Otherwise MainActivity opens directly.
        if (isPlaying) {
            startClass = PlaybackActivity.class;
            upClass = MainActivity.class;
        } else {
            startClass = MainActivity.class;
            upClass = null;
        }
        setClickIntent(context, startClass, upClass, views, id);
    }

    private void setClickIntent(Context context, Class startActivity, Class upActivity, RemoteViews views, int id) {
        PendingIntent pendingIntent;

        Intent startAppIntent = new Intent(context, startActivity);
        if (upActivity != null) {
            TaskStackBuilder taskBuilder = TaskStackBuilder.create(context);
            taskBuilder.addParentStack(upActivity);
            taskBuilder.addNextIntentWithParentStack(startAppIntent);
            // The task stack version bundles the parent and target intents into one PendingIntent.
            pendingIntent = taskBuilder.getPendingIntent(0, 0);
        } else {
            pendingIntent = PendingIntent.getActivity(context, 0, startAppIntent, 0);
        }
        views.setOnClickPendingIntent(id, pendingIntent);
    }

}
