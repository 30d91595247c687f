/*
 * Connects a playback screen to the music service's media session and to output-route events, then
 * chooses between the content view, a full-screen message and a busy indicator. onStart connects a
 * MediaBrowserCompat to MusicService and registers queue, renderer, Cast, media-router and
 * local-broadcast listeners, and onStop removes them and disconnects. When the browser connects,
 * the session token yields a MediaControllerCompat attached to the activity, and a callback
 * forwards its metadata and state changes to overridable hooks. Queue and renderer events run
 * refreshUi, which hands controller data to subclasses only when updateFullscreenState allows the
 * content to show. Route and Cast events run scheduleRefresh, which merges bursts into one delayed
 * redraw of the "playing to" banner, while an inner receiver shows progress, error and help
 * messages in a bound panel.
 */
package com.evdelin.mediarenderer.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdelin.app.BaseApplication;
import com.evdelin.browse.BaseMusicApplication;
import com.evdelin.browse.BrowseSource;
import com.evdelin.accounts.ConfigTokens;
import com.evdelin.accounts.PlaybackStates;
import com.evdelin.accounts.RendererManager;
import com.evdelin.media.model.DeviceId;
import com.evdelin.media.model2.ContainerEntryImpl;
import com.evdelin.dialog.DontShowAgainDialog;
import com.evdelin.feedback.FeedbackReceiver;
import com.evdelin.mediarenderer.R;
import com.evdelin.mediarenderer.playback2.MediaRouterHelper;
import com.evdelin.mediarenderer.playback2.RendererBase;
import com.evdelin.mediarenderer.playback2.RendererController;
import com.evdelin.mediarenderer.playback2.RouteRecord;
import com.evdelin.mediarenderer.playback2.RouteUtil;
import com.evdelin.mediarenderer.playback3.CastStatusLogger;
import com.evdelin.mediarenderer.service.MusicService;
import com.evdelin.mediarenderer.ui.settings.SelectOutputDeviceActivity;
import com.evdelin.queue.PlayerController;
import com.evdelin.queue.QueueHelper;
import com.evdelin.queue2.BrowseNode;
import com.evdelin.queue2.PlayQueue;
import com.evdelin.queue.impl.BrowseNodeImpl;
import com.evdelin.util.PromptQueue;
import com.evdelin.util.ToastWrapper;
import com.evdelin.util2.AndroidUtils;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.ThreadUtils;
import com.evdelin.util2.TintUtil;
import com.google.android.gms.cast.ApplicationMetadata;

import java.util.List;

/* Base class for playback fragments */
public abstract class PlaybackFragmentBase extends Fragment {
    /**
     * Category used by showFeedbackForItem. onData shows the help button only for messages in this
     * category, and a press on that button makes PlaybackFeedbackReceiver.onValue open the
     * diagnose screen.
     */
    public static String feedbackErrorCategory = "PlaybackFragmentBase.setFeedbackPlaybackErrorMessage";
    /**
     * Bundle key that carries a queue item id from showFeedbackForItem to onData, which copies it
     * onto the feedback button's tag.
     */
    public static String queueItemIdExtra = "PlaybackFragmentBase.extra.queueitemid";

    /**
     * True between onStart and onStop. refreshUi and refreshFromController read the controller
     * only while it is set.
     */
    protected boolean started = false;
    /**
     * Set at the end of initMediaController2. Cleared in onStop and when the browser connection is
     * suspended or fails, so the next start waits for onConnected again.
     */
    private boolean controllerReady = false;
    /**
     * Static, so every instance shares it. onData shows the help button only while it is true.
     */
    private static boolean helpEnabled = true;

    /**
     * The callback registered on the activity's controller, or null when none is registered.
     * initMediaController2 registers a new one only while this is null, so repeated connects do
     * not stack callbacks.
     */
    private MediaControllerCallback controllerCallback;
    /**
     * Created on the first onStart and reused after that. It is connected on every start and
     * disconnected in onStop and onDestroy.
     */
    private MediaBrowserCompat mediaBrowser;

    /**
     * Created for each view in onViewCreated and dropped in onDestroyView, so every lifecycle
     * method null-checks it.
     */
    private PlaybackFeedbackReceiver feedbackReceiver;

    /**
     * Optional view. Enabling and recolouring in setRandomButtonEnabled apply only when it is a
     * Button.
     */
    protected View randomTracksButton;

    /**
     * Views of the "playing to" banner, filled by updatePlayingTo. They stay null when the layout
     * lacks them, and updatePlayingTo then does nothing.
     */
    private View playingToView;
    private TextView playingToLabel;
    private TextView deviceNameView;
    private ImageView deviceIconView;

    /**
     * Full-screen message views. The button's tag chooses its action when pressed.
     */
    private View messageWrapper;
    private TextView messageText;
    private Button messageButton;

    /**
     * updateFullscreenState switches between these two views and messageWrapper. If any of the
     * three is missing, it leaves visibility alone and reports that content can be shown.
     */
    private View busyWrapper;
    private View contentView;

    /**
     * Id of the feedback panel in the subclass layout. Returning 0 leaves every feedback view
     * unbound.
     */
    protected abstract int getFeedbackWrapperId();
    /**
     * Id of the main content view, or 0 for none. With 0, contentView stays null and
     * updateFullscreenState returns true without changing anything.
     */
    protected abstract int getContentViewId();

    /**
     * Subclasses override this to supply the menu resource that onCreateOptionsMenu always
     * inflates.
     */
    protected int getMenuResId() {
        return 0;
    }

    /**
     * Merges bursts of route and connection events into one banner update. The first call sets
     * updatePending and posts a runnable on the main handler with a 1000 ms delay, and calls made
     * while the flag is set return at once. Example: three route callbacks within 200 ms lead to a
     * single updatePlayingTo about one second after the first.
     */
    public void scheduleRefresh() {
        // With no activity nothing is posted and the flag stays false, so a later call can still
        // schedule an update.
        if (getActivity() == null) {
            return;
        }

        if (!updatePending) {
            updatePending = true;
            ThreadUtils.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The flag is cleared before the update, so an event arriving during or after
                    // it posts a new one.
                    updatePending = false;
                    updatePlayingTo();
                }
            }, 1000);
        }
    }

    /**
     * Binds the optional views and their click actions. The message wrapper and content view start
     * hidden until refreshUi decides which one to show.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (debugLogging) {
            Logger2.verbose(logTag, "onViewCreated(): " + this);
        }

        // A new receiver is made for each view because bindFeedbackViews looks up views under this
        // root. It is registered later, in onStart.
        feedbackReceiver = new PlaybackFeedbackReceiver();
        feedbackReceiver.bindFeedbackViews(
                view, getFeedbackWrapperId(), 
                R.id.playback_include_feedback_layout_text,
                R.id.playback_include_feedback_layout_progressbar,
                R.id.playback_include_feedback_layout_button,
                R.id.playback_include_feedback_layout_cancel_button);

        randomTracksButton = view.findViewById(R.id.playback_fragment_play_random_tracks_button);
        if (randomTracksButton != null) {
            randomTracksButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() == null) {
                        return;
                    }
                    playRandomSongs(getActivity());
                }
            });
        }

        // Initial visibility depends on hasMediaServer. updateRandomButtonState checks again
        // whenever the queue is empty.
        if (randomTracksButton != null && !hasMediaServer()) {
            randomTracksButton.setVisibility(View.GONE);
        } else if (randomTracksButton != null) {
            randomTracksButton.setVisibility(View.VISIBLE);
        }

        // A tap on the banner opens output-device selection. An activity that is already gone
        // ignores the tap.
        playingToView = view.findViewById(R.id.playback_fragment_playing_to_clickable);
        if (playingToView != null) {
            playingToView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    SelectOutputDeviceActivity.start(activity, 0);
                }
            });
        }
        playingToLabel = (TextView) view.findViewById(R.id.playback_fragment_playing_to_playing_to);
        deviceNameView = (TextView) view.findViewById(R.id.playback_fragment_playing_to_device_name);
        deviceIconView = (ImageView) view.findViewById(R.id.playback_fragment_playing_to_device_icon);

        messageWrapper = view.findViewById(R.id.playback_fragment_item_fullscreen_message_wrapper);

        if (messageWrapper != null) {
            messageText = (TextView) view.findViewById(R.id.playback_fragment_item_fullscreen_message_text);
            messageButton = (Button) view.findViewById(R.id.playback_fragment_item_message_button);
            if (messageWrapper != null) {
                messageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentActivity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        if (messageButton == null) {
                            return;
                        }
                        // The tag chooses the action. A tag equal to the select-library string id
                        // opens the media server list, and any other non-null tag hits assertFail.
                        // A null tag, which updateFullscreenState sets, reruns refreshUi as a
                        // retry.
                        Integer action = (Integer)messageButton.getTag();
                        if (action != null) {
                            if (action == R.string.media_library_select_media_library) {
                                BaseMusicApplication.openMediaServers(activity);
                            } else {
                                BaseApplication.assertFail();
                            }
                        } else {
                            refreshUi();
                        }
                    }
                });
            }
            // Hidden here. Only updateFullscreenState makes it visible.
            messageWrapper.setVisibility(View.GONE);
        }

        busyWrapper = view.findViewById(R.id.playback_fragment_item_fullscreen_busy_wrapper);

        // The content starts hidden. updateFullscreenState shows it only when a controller exists
        // and the queue has items.
        final int contentViewId = getContentViewId();
        if (contentViewId != 0) {
            contentView = view.findViewById(contentViewId);
            contentView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a browse node over the current renderer's library and plays it with shuffle on. With
     * a key, the whole library under that key is shuffled. With only a path, a "Random Selection"
     * node is built whose requested index is 30. With neither, only a toast appears. The button
     * stays disabled until the top-up callback releases.
     */
    public void playRandomSongs(final FragmentActivity t) {
        final BrowseSource browseSource = RendererManager.getCurrentRenderer();
        // An inactive source gets a long toast, and the queue, shuffle and button stay as they
        // were.
        if (!browseSource.isActive()) {
            Toast.makeText(t.getApplicationContext(), "Media server connection not initialized", Toast.LENGTH_LONG).show();
            return;
        }

        final DeviceId deviceId = browseSource.getSource();
        String baseNodeId = browseSource.getKey();

        String toastMsg = null;

        final BrowseNode baseNode;

        // Only the path branch sets a requested index. The keyed branch marks its entry expandable
        // and titles the node with the source title instead.
        if (baseNodeId == null) {
            String path = browseSource.getPath();
            if (path == null) {
                Toast.makeText(getContext(), "Cannot play random songs", Toast.LENGTH_LONG).show();
                return;
            }
            ContainerEntryImpl containerEntry = new ContainerEntryImpl(deviceId, path, 1, "?Random Selection?");
            baseNode = new BrowseNodeImpl(browseSource, containerEntry, "Random Selection", BrowseNode.BrowseType.DESCENDENT_TRACKS);
            baseNode.setRequestedIndex(30);
            toastMsg = "Getting random songs...";

        } else {
            String sourceTitle = browseSource.getTitle();
            ContainerEntryImpl containerEntry = new ContainerEntryImpl(deviceId, baseNodeId, 1, "?Shuffle library?");
            containerEntry.setExpandable(true);
            baseNode = new BrowseNodeImpl(browseSource, containerEntry, sourceTitle, BrowseNode.BrowseType.DESCENDENT_TRACKS);
            toastMsg = "Shuffling library...";
        }

        // toggleShuffle flips the state, so it is called only while shuffle is off. An
        // unconditional call would turn an active shuffle off.
        if (!PlayerController.getInstance().isShuffle()) {
            PlayerController.getInstance().toggleShuffle(t.getApplicationContext(), getActiveController());
        }

        // release runs when the queue top-up finishes. It re-enables the button and, if the queue
        // is still empty, logs an event whose name depends on hasOverflowMenu.
        QueueHelper.ToastQueueCallback topUpCallback = new QueueHelper.ToastQueueCallback() {
            @Override
            protected void release() {
                super.release();
                // The fragment may have been detached while the queue loaded. The check also
                // guards the getActivity().getApplication() call below.
                if (PlaybackFragmentBase.this.getActivity() == null) {
                    return;
                }
                if (randomTracksButton != null) {
                    setRandomButtonEnabled(true);
                }

                if (PlayerController.getInstance().getQueueSize() == 0) {
                    String event;
                    if (browseSource.hasOverflowMenu()) {
                        event = "Zero Shuffled Songs";
                    } else {
                        event = "Zero Random Songs";
                    }
                    BaseMusicApplication.trackLibraryEvent(PlaybackFragmentBase.this.getActivity().getApplication(), browseSource, event, deviceId.toString());
                }
            }
        };

        // Attaches the callback with the toast text chosen above ("Shuffling library..." or
        // "Getting random songs...") before playQueue receives it.
        topUpCallback.attachWithTag(t.getApplicationContext(), toastMsg);

        // The true argument forces a queue top-up, and PLAYFIRST starts playback from the first
        // item that arrives.
        PlayerController.getInstance().playQueue(
                t, baseNode, PlayerController.PlayAction.PLAYFIRST,
                true, // forceTopUpQueue
                topUpCallback);

        // The button is disabled after the request is made, and the callback's release re-enables
        // it.
        setRandomButtonEnabled(false);
    }

    /**
     * Enabled buttons get the primary colour and disabled ones the icon tint colour. Views that
     * are not a Button, and calls made while detached, change nothing.
     */
    protected void setRandomButtonEnabled(final boolean enabled) {
        if (randomTracksButton == null) {
            return;
        }
        FragmentActivity t = getActivity();
        if (t == null) {
            return;
        }
        final int color;
        if (enabled) {
            color = R.color.colorPrimary;
        } else {
            color = R.color.colorZmpIconTint;
        }

        if (randomTracksButton instanceof Button) {
            randomTracksButton.setEnabled(enabled);
            randomTracksButton.setBackgroundColor(ContextCompat.getColor(t, color));
        }
    }

    /**
     * Drops the view references so the fragment does not keep the destroyed view tree. The
     * feedback receiver is cleared and discarded, and the next onViewCreated builds a fresh one.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (debugLogging) {
            Logger2.verbose(logTag, "onDestroyView(): " + this);
        }

        if (feedbackReceiver != null) {
            feedbackReceiver.clearViews();
            feedbackReceiver = null;
        }
        randomTracksButton = null;

        messageWrapper = null;
        messageText = null;
        messageButton = null;
        busyWrapper = null;
        playingToLabel = null;
        deviceNameView = null;
        deviceIconView = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (debugLogging) {
            Logger2.verbose(logTag, "onStart(): " + this);
        }
        // Set before the registrations below, so any refresh they trigger passes the started
        // check.
        started = true;

        FragmentActivity activity = getActivity();
        // A missing activity is reported in debug builds through assertFail. The method then
        // returns before any listener is registered.
        if (activity == null) {
            BaseApplication.assertFail();
            return;
        }

        if (feedbackReceiver != null) {
            // Registers first and then replays the last message, so the panel shows feedback sent
            // while this fragment was stopped.
            feedbackReceiver.register(activity);
            feedbackReceiver.resendLast();
        }

        // Queue and renderer changes run refreshUi. onStop removes both listeners.
        PlayerController.getInstance().addListener(playbackListener);
        RendererManager.addListener(feedbackListener);

        // Cast connection and device events schedule a banner refresh. Discovery runs only while
        // the fragment is started.
        com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager.getInstance().addVideoCastConsumer(castCallback);
        com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager.getInstance().startCastDiscovery();
        // Connection-status broadcasts from RendererController also schedule a banner refresh.
        IntentFilter intentFilter = new IntentFilter(RendererController.CONN_STATUS_CHANGE_BROADCAST_ACTION);
        LocalBroadcastManager.getInstance(activity).registerReceiver(updateReceiver, intentFilter);

        // Watches routes in the live-audio control category, and every route change schedules a
        // refresh.
        MediaRouteSelector selector = new MediaRouteSelector.Builder()
                .addControlCategory("android.media.intent.category.LIVE_AUDIO")
                .build();
        MediaRouterHelper.getMediaRouter().addCallback(selector, mediaRouterCallback);

        // Created once and kept across stop and start. Later starts only reconnect it.
        if (mediaBrowser == null) {
            mediaBrowser = new MediaBrowserCompat(activity, new ComponentName(activity, MusicService.class), connectionCallback, null);
        }
                
        // Connection is asynchronous. connectionCallback.onConnected builds the controller and
        // then runs onBrowserConnected.
        mediaBrowser.connect();

        // Shows the next pending prompt from the shared queue on this activity.
        PromptQueue.getInstance().showNext(activity);
    }

    /**
     * Redraws at once. Before the browser connects, controllerReady is false, so refreshUi updates
     * only the full-screen state.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (debugLogging) {
            Logger2.verbose(logTag, "onResume(): " + this);
        }

        refreshUi();
        updatePlayingTo();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (debugLogging) {
            Logger2.verbose(logTag, "onStop(): " + this);
        }
        // Cleared first so callbacks still arriving during teardown skip controller reads.
        started = false;

        MediaRouterHelper.getMediaRouter().removeCallback(mediaRouterCallback);

        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
        }

        com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager.getInstance().removeVideoCastConsumer(castCallback);
        com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager.getInstance().stopCastDiscovery();

        RendererManager.removeListener(feedbackListener);
        PlayerController.getInstance().removeListener(playbackListener);

        if (feedbackReceiver != null) {
            feedbackReceiver.unregister(getActivity());
        }

        // The controller callback is removed before the browser disconnects. controllerReady is
        // then cleared so no refresh reads the controller until the next onConnected.
        unregisterControllerCallback();

        if (mediaBrowser != null) {
            mediaBrowser.disconnect();
        }
        controllerReady = false;
    }

    /**
     * Disconnects the browser again and drops the reference to the connection callback.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mediaBrowser != null) {
            mediaBrowser.disconnect();
        }
        connectionCallback = null;
    }

    /**
     * Inflates the subclass menu and tints the shuffle and repeat toggles to match the player's
     * current state.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        FragmentActivity t = getActivity();
        if (t == null) {
            return;
        }

        inflater.inflate(getMenuResId(), menu);

        final MenuItem randomTracksMenuSong = menu.findItem(R.id.playback_fragment_menu_shuffle);
        final MenuItem repeatMenuItem = menu.findItem(R.id.playback_fragment_menu_repeat);
        // Tinting happens only when both items exist. A menu with just one of them leaves it
        // untinted.
        if (randomTracksMenuSong != null && repeatMenuItem != null) {
            PlayerController pc = PlayerController.getInstance();

            setToggleIcon(randomTracksMenuSong, pc.isShuffle());

            setToggleIcon(repeatMenuItem, pc.isRepeat());
        }

        Resources r = t.getResources();
        boolean isSmall = r.getBoolean(R.bool.is_small_screen);
        // On screens that are not small, the playing-now item's icon is cleared.
        if (!isSmall) {
            MenuItem playingNowMenuItem = menu.findItem(R.id.playback_queue_fragment_menu_playing_now);
            if (playingNowMenuItem != null) {
                playingNowMenuItem.setIcon(null);
            }
        }
    }

    /**
     * Despite its name, this calls toggleShuffle, so each call flips shuffle and returns the value
     * toggleShuffle reports. The shuffle menu item relies on that to flip and show the new state.
     */
    protected boolean isShuffleOn() {
        return PlayerController.getInstance().toggleShuffle(BaseApplication.getAppContext(), getActiveController());
    }

    /**
     * Returns the controller attached to the host activity. It is null when detached or before
     * initMediaController2 has set one.
     */
    protected MediaControllerCompat getActiveController() {
        FragmentActivity t = getActivity();
        if (t == null) {
            return null;
        }

        return getMediaController(t);
    }

    /**
     * Shuffle and repeat both flip their state and then retint the item and show a toast with the
     * new state. Any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.playback_fragment_menu_shuffle) {
            updateToggleItem(item,
                    isShuffleOn(),
                    getString(R.string.zmp_shuffle_is_on),
                    getString(R.string.zmp_shuffle_is_off)
            );
            return true;
        }

        if (item.getItemId() == R.id.playback_fragment_menu_repeat) {
            updateToggleItem(item,
                    PlayerController.getInstance().toggleRepeat(),
                    getString(R.string.zmp_repeat_is_on),
                    getString(R.string.zmp_repeat_is_off)
            );
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Tints the icon for the new state, then shows the on message when selected and the off
     * message otherwise.
     */
    protected void updateToggleItem(MenuItem item, boolean selected, final String selectedMsg, final String deselectedMsg) {
        setToggleIcon(item, selected);

        final String msg;
        if (!selected) {
            msg = deselectedMsg;
        } else {
            msg = selectedMsg;
        }
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * When tintIcon returns null because the fragment is detached, the existing icon stays.
     */
    protected void setToggleIcon(MenuItem item, boolean selected) {
        Drawable newIcon = tintIcon(item.getIcon(), selected);
        if (newIcon != null) {
            item.setIcon(newIcon);
        }
    }

    /**
     * Both colour ids are theme attributes, which TintUtil resolves against the activity theme.
     * Selected items get the inverse accent colour and the others the inverse text colour.
     */
    protected Drawable tintIcon(Drawable icon, boolean selected) {
        FragmentActivity t = getActivity();
        if (t == null) {
            return null;
        }

        final int colorId;
        if (selected) {
            colorId = R.attr.colorZmpToolbarInverseAccent;
        } else {
            colorId = R.attr.colorZmpToolbarInverseText;
        }
        return TintUtil.tintDrawableCompat(t, icon, colorId);
    }

    /**
     * Runs after the controller is set up on connect. Subclasses that override it replace the
     * refresh unless they call super.
     */
    protected void onBrowserConnected() {
        refreshUi();
    }

    /* Initializes the MediaControllerCompat for the given session token and registers the callback. */
    private void initMediaController2(MediaSessionCompat.Token token) {
        if (debugLogging) {
            Logger2.info(logTag, "initMediaController(): token=" + token);
        }
        AppCompatActivity activity = getPlaybackActivity();
        if (activity == null) {
            if (debugLogging) {
                Logger2.warn(logTag, "  activity == null");
            }
            return;
        }

        // The controller already on the activity is reused when its session token matches.
        // Otherwise the callback is taken off the old controller and a new controller is created,
        // and one is also created when the activity has none.
        MediaControllerCompat mediaController = getMediaController(activity);
        if (mediaController != null) {
            if (!mediaController.getSessionToken().equals(token)) {
                // The callback is removed before the controller is replaced, so the old controller
                // stops calling into this fragment.
                if (controllerCallback != null) {
                    mediaController.unregisterCallback(controllerCallback);
                    controllerCallback = null;
                }

                if (debugLogging) {
                    Logger2.info(logTag, "    Creating new MediaControllerCompat - replace existing");
                }
                mediaController = createMediaController(activity, token);
            }
        } else {
            if (debugLogging) {
                Logger2.info(logTag, "    Creating new MediaControllerCompat - existing == null");
            }

            mediaController = createMediaController(activity, token);
        }

        // Registers a callback only if none exists, so repeated connects to the same session do
        // not register it twice. A failed creation returns null and nothing is registered.
        if (controllerCallback == null && mediaController != null) {
            if (debugLogging) {
                Logger2.verbose(logTag, "    registering new MyMediaControllerCompatCallback");
            }

            controllerCallback = new MediaControllerCallback();
            mediaController.registerCallback(controllerCallback);
        }

        // From here on, refreshUi may read the controller through refreshFromController.
        controllerReady = true;
    }

    /**
     * Builds a controller for the token and attaches it to the activity, so getMediaController
     * returns it later. On RemoteException it logs, shows a message with code 1002 and returns
     * null.
     */
    private MediaControllerCompat createMediaController(FragmentActivity activity, MediaSessionCompat.Token token) {
        try {
            MediaControllerCompat mediaController = new MediaControllerCompat(activity, token);
            setMediaController(activity, mediaController);
            return mediaController;
        } catch (RemoteException e) {
            Logger2.error(logTag, "Error creating MCC from token: " + e.toString());
            BaseApplication.showMessageWithCode("Unexpected error [PFB:776] - app may need to be restarted", 1002);
        }
        return null;
    }

    /**
     * Unregisters from whatever controller the activity holds now, if any. The field is always
     * nulled, so the next init registers a fresh callback.
     */
    private void unregisterControllerCallback() {
        FragmentActivity activity = getActivity();
        if (activity != null && controllerCallback != null) {
            MediaControllerCompat mediaController = getMediaController(activity);
            if (mediaController != null) {
                if (debugLogging) {
                    Logger2.verbose(logTag, "    unregistering MyMediaControllerCallback");
                }
                mediaController.unregisterCallback(controllerCallback);
            }
        }
        controllerCallback = null;
    }

    /**
     * Reads the controller that the support library stores on the activity.
     */
    private static MediaControllerCompat getMediaController(FragmentActivity activity) {
        return MediaControllerCompat.getMediaController(activity);
    }

    /**
     * Stores the controller on the activity, where getMediaController and getActiveController find
     * it.
     */
    private static void setMediaController(FragmentActivity activity, MediaControllerCompat mediaController) {
        MediaControllerCompat.setMediaController(activity, mediaController);
    }

    /*
        Called when the MediaControllerCompat's metadata changes.
     */
    protected void onMetadataChanged(MediaMetadataCompat metadata) {
    }

    /*
    Called when the MediaControllerCompat's PlaybackState changes.
    */
    protected void onPlaybackStateChanged(PlaybackStateCompat state) {
    }

    protected void onMediaDescriptionChanged(MediaDescriptionCompat mediaDescription, String errorText) {

    }

    /**
     * Casts the host, so the host must be an AppCompatActivity. Returns null when detached.
     */
    protected AppCompatActivity getPlaybackActivity() {
        return (AppCompatActivity) getActivity();
    }

    /**
     * Does nothing when detached or when the activity has no support action bar.
     */
    protected void setActionBarTitle(int id) {
        AppCompatActivity activity = getPlaybackActivity();
        if (activity == null) {
            return;
        }
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(id);
        }
    }

    /*
        Called when the songs of the queue change.
     */
    protected void onQueueChanged(List<BrowseNode> queue) {
    }

    /**
     * Hides the feedback panel through dismissFeedback. For the playback receiver, that also
     * clears the service's error state.
     */
    protected void resetFeedback() {
        if (feedbackReceiver != null) {
            feedbackReceiver.dismissFeedback();
        }
    }
    
    /**
     * Posts the message through FeedbackReceiver.progress under this class's own category. A
     * detached fragment posts nothing.
     */
    protected void setFeedbackMessage(final String message) {
        AppCompatActivity activity = getPlaybackActivity();
        if (activity == null) {
            return;
        }

        FeedbackReceiver.progress(activity, "PlaybackFragmentBase.setFeedbackMessage", message);
    }

    /**
     * A negative id sends no extras, while 0 or more is put in the bundle under queueItemIdExtra.
     * Example: id 12 goes out in the bundle, and onData later tags the help button with 12 when
     * the message id is 1500.
     */
    protected void showFeedbackForItem(final String message, final int code, final long queueItemId) {
        AppCompatActivity activity = getPlaybackActivity();
        if (activity == null) {
            return;
        }
        
        Bundle bundle = null;
        if (queueItemId >= 0) {
            bundle = new Bundle();
            bundle.putLong(queueItemIdExtra, queueItemId);
        }
        
        FeedbackReceiver.sendWithExtra(activity, PlaybackFragmentBase.feedbackErrorCategory, message, code, bundle);
    }

    /**
     * Forwards metadata and playback-state changes to the fragment's hooks and ignores queue,
     * audio-info, title and extras events. The fragment gets queue songs from playbackListener
     * instead.
     */
    public class MediaControllerCallback extends MediaControllerCompat.Callback {

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            if (debugLogging) {
                Logger2.verbose(logTag, "MyMediaControllerCompatCallback.onMetadataChanged()");
            }
            PlaybackFragmentBase.this.onMetadataChanged(metadata);
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            if (debugLogging) {
                Logger2.verbose(logTag, "MyMediaControllerCompatCallback.onPlaybackStateChanged(): state=" + PlaybackStates.stateName(state.getState()));
            }
            PlaybackFragmentBase.this.onPlaybackStateChanged(state);
        }

        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {}
        @Override
        public void onAudioInfoChanged(MediaControllerCompat.PlaybackInfo info) {}
        @Override
        public void onQueueTitleChanged(CharSequence queueTitle) {}
        @Override
        public void onExtrasChanged(Bundle extras) {}

    }

    /**
     * Renderer events may come from another thread. runOnUiThread makes sure refreshUi, which
     * changes views, runs on the main thread.
     */
    private void onServerChanged(BrowseSource newSource) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshUi();
            }
        });
    }

    /**
     * A size of zero or less counts as empty.
     */
    protected boolean isQueueEmpty() {
        return PlayerController.getInstance().getQueueSize() <= 0;
    }

    /**
     * Adds playback behaviour to the feedback panel: dismissing it clears the service's error
     * state, and button presses run an action chosen by category.
     */
    public class PlaybackFeedbackReceiver extends FeedbackViewReceiver {
        public PlaybackFeedbackReceiver() {
            super();
        }

        @Override
        public void reset() {
            super.reset();
            // reset playback state after an error from playback service
            FragmentActivity activity = PlaybackFragmentBase.this.getActivity();
            MediaControllerCompat mc;
            if (activity == null) {
                mc = null;
            } else {
                mc = getMediaController(activity);
            }

            // Only when the controller reports state code 7 does this send the custom action that
            // asks the service to clear it. A missing controller or missing state skips the
            // action.
            if (mc != null && mc.getPlaybackState() != null && mc.getPlaybackState().getState() == 7) {
                if (debugLogging) {
                    Logger2.debug(logTag, "   resetting playback state");
                }
                mc.getTransportControls().sendCustomAction("MS.CUSTOM_ACTION_CLEAR_ERROR_STATE", null);
            }

            // Refreshes even when no action was sent, because the panel has just been hidden.
            refreshUi();
        }

        /**
         * super.onValue ends in dismissFeedback, which calls reset as overridden above, so every
         * press also clears the error state and refreshes. The category then picks the action:
         * prepare-renderer or pending-action categories send a local broadcast, the top-up
         * category stops that task, and the error category opens the diagnose screen. Other
         * categories do nothing more.
         */
        @Override
        public void onValue(String category, int messageId, Object value) {
            super.onValue(category, messageId, value);

            BaseApplication.assertCondition(!TextUtils.isEmpty(category));

            if (TextUtils.equals(category, RendererBase.categoryPrepareRenderer) ||
                TextUtils.equals(category, "MS.FEEDBACK_RECEIVER_CATEGORY_PENDING_ACTION")) {
                Context context = BaseApplication.getAppContext();
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ConfigTokens.tertiaryToken));
            } else if (TextUtils.equals(category, TopUpQueueTask.TAG)) {
                TopUpQueueTask.requestStop();
            } else if (TextUtils.equals(category, feedbackErrorCategory)) {
                AppCompatActivity activity = getPlaybackActivity();
                if (activity == null) {
                    return;
                }
                DiagnosePlaybackActivity.start(activity, null);
            }
        }
    }

    /**
     * Holds the panel views and turns feedback events into visible state. onMessage shows progress
     * with a cancel button, onData shows a message with an optional help button, onProgress opens
     * a dialog, onResult shows a toast and reset hides the panel.
     */
    public class FeedbackViewReceiver extends FeedbackReceiver {
        private View feedbackWrapper;
        private TextView feedbackMessageView;

        private View progressView;
        private View dismissView;

        private Button feedbackButton;
    
        /* Bind the feedback views; without a wrapper id the views stay unbound */
        public void bindFeedbackViews(View rootView, int feedbackWrapperId,
                                      int messageViewId, int progressViewId, int dismissViewId, int buttonId) {
            // A wrapper id of 0 leaves every view null, so the callbacks below change nothing on
            // screen.
            if (feedbackWrapperId != 0) {
                feedbackWrapper = rootView.findViewById(feedbackWrapperId);
                feedbackMessageView = (TextView) rootView.findViewById(messageViewId);
                progressView = rootView.findViewById(progressViewId);
                dismissView = rootView.findViewById(dismissViewId);
                feedbackButton = (Button) rootView.findViewById(buttonId);
            }

            if (feedbackWrapper != null) {
                if (dismissView != null) {
                    dismissView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            reset();
                        }
                    });
                }

                if (feedbackButton != null) {
                    feedbackButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The press reads the tags set by onMessage or onData. A missing
                            // message id becomes 0, and the queue item id may be null. Both go to
                            // onValue.
                            String category = (String)view.getTag(R.id.tag_feedback_category);
                            Integer messageId = (Integer)view.getTag(R.id.tag_feedback_message_id);
                            if (messageId == null) messageId = 0;
                            Long queueItemId = (Long)view.getTag(R.id.tag_feedback_queueitem_id);

                            onValue(category, messageId, queueItemId);
                        }
                    });
                }
                // The panel stays hidden until the first message arrives.
                feedbackWrapper.setVisibility(View.GONE);
            }
        }

        /**
         * Shows the panel only while an operation is in progress, then lets the superclass replay
         * the last message.
         */
        @Override
        public void resendLast() {
            if (feedbackWrapper != null) {
                feedbackWrapper.setVisibility(isInProgress() ? View.VISIBLE : View.GONE);
            }
            super.resendLast();
        }

        /**
         * Called from onDestroyView so the receiver stops holding views of the destroyed layout.
         */
        public void clearViews() {
            feedbackWrapper = null;
            feedbackMessageView = null;
            progressView = null;
            dismissView = null;
        }

        /**
         * For progress messages, shows the panel, text and spinner. The button reads "cancel" and
         * appears only while isInProgress. Its tags hold the category and message id 0, so a press
         * on a top-up message makes onValue stop the top-up task.
         */
        @Override
        public void onMessage(String category, String message, boolean isInProgress) {
            if (debugLogging) {
                Logger2.verbose(logTag, "mFeedbackReceiver.onProgressStart=" + message);
            }
            if (feedbackWrapper != null) {
                feedbackWrapper.setVisibility(View.VISIBLE);
            }
            if (feedbackMessageView != null) {
                feedbackMessageView.setText(message);
            }
            if (progressView != null) {
                progressView.setVisibility(View.VISIBLE);
            }
            if (feedbackButton != null) {
                feedbackButton.setVisibility(isInProgress ? View.VISIBLE : View.GONE);
                feedbackButton.setText(feedbackButton.getContext().getString(R.string.zmp_cancel));
                feedbackButton.setTag(R.id.tag_feedback_category, category);
                feedbackButton.setTag(R.id.tag_feedback_message_id, 0);
            }
        }

        /**
         * Hides the panel when the operation ends, except when actionType equals 4, in which case
         * the panel stays visible.
         */
        @Override
        public void onComplete(String category) {
            if (debugLogging) {
                Logger2.verbose(logTag, "mFeedbackReceiver.onProgressEnd");
            }

            if (feedbackWrapper != null && actionType != 4) {
                feedbackWrapper.setVisibility(View.GONE);
            }
        }

        /**
         * For plain messages, shows the panel and text without the spinner. The help button
         * appears only for feedbackErrorCategory with message id 1500 while helpEnabled is true,
         * and is hidden in every other case.
         */
        @Override
        public void onData(String category, String message, int messageId, Bundle extras) {
            if (debugLogging) {
                Logger2.verbose(logTag, "mFeedbackReceiver.onMessage=" + message + " (FRAG=" + PlaybackFragmentBase.this + ")");
            }
            if (feedbackWrapper != null) {
                feedbackWrapper.setVisibility(View.VISIBLE);
            }
            if (feedbackMessageView != null) {
                feedbackMessageView.setText(message);
            }
            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            }
            if (feedbackButton != null) {
                if (feedbackErrorCategory.equals(category)) {
                    if (messageId == 1500 && helpEnabled) {
                        feedbackButton.setVisibility(View.VISIBLE);
                        feedbackButton.setText(feedbackButton.getContext().getString(R.string.zmp_help));
                        feedbackButton.setTag(R.id.tag_feedback_category, category);
                        feedbackButton.setTag(R.id.tag_feedback_message_id, messageId);
                        if (extras != null) {
                            // Bundle.getLong returns 0 for a missing key. A bundle without the key
                            // therefore tags 0, while an id of 12 tags 12.
                            long queueItemId = extras.getLong(queueItemIdExtra);
                            if (queueItemId > -1) {
                                feedbackButton.setTag(R.id.tag_feedback_queueitem_id, queueItemId);
                            }
                        }
                    } else {
                        feedbackButton.setVisibility(View.GONE);
                    }
                } else {
                    feedbackButton.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Shows a don't-show-again dialog keyed by the category and message id. A detached
         * fragment shows nothing.
         */
        @Override
        public void onProgress(String category, String message, int messageId, Bundle extras) {
            AppCompatActivity activity = getPlaybackActivity();
            if (activity == null) {
                return;
            }
            DontShowAgainDialog.show(activity, category, messageId);
        }

        /**
         * Shows the message as a long toast through ToastWrapper.
         */
        @Override
        public void onResult(String category, String message, int messageId, Bundle extras) {
            AppCompatActivity activity = getPlaybackActivity();
            if (activity == null) {
                return;
            }
            ToastWrapper.showText(activity, message, Toast.LENGTH_LONG);
        }

        /**
         * Lets the superclass reset its state, then hides the panel.
         */
        @Override
        public void reset() {
            super.reset();
            if (feedbackWrapper != null) {
                feedbackWrapper.setVisibility(View.GONE);
            }
        }

        /**
         * Goes through reset, so an override of reset, such as the playback receiver's, also runs
         * on dismiss.
         */
        public void dismissFeedback() {
            reset();
        }

        /**
         * Every value delivered, including a button press, also dismisses the panel.
         */
        @Override
        public void onValue(String category, int code, Object data) {
            super.onValue(category, code, data);
            dismissFeedback();
        }
    }

    /**
     * Returns true when the content may show, and also when the layout lacks the three views or
     * the fragment is detached. Returns false when a message or the busy view is shown instead. It
     * first assumes a message: content hidden, message and button shown, random button hidden and
     * button tag cleared. Checks run in order: no controller, then remote route without local
     * network, then empty queue.
     */
    @SuppressLint("SetTextI18n")
    protected boolean updateFullscreenState() {
        if (contentView == null || messageWrapper == null || busyWrapper == null) {
            // if the layout lacks these views, there is nothing to update
            return true;
        }
        AppCompatActivity activity = getPlaybackActivity();
        if (activity == null) {
            return true;
        }

        contentView.setVisibility(View.GONE);
        messageWrapper.setVisibility(View.VISIBLE);
        messageButton.setVisibility(View.VISIBLE);
        if (randomTracksButton != null) {
            randomTracksButton.setVisibility(View.GONE);
        }
        // A null tag makes the message button rerun refreshUi when pressed.
        messageButton.setTag(null);

        busyWrapper.setVisibility(View.GONE);

        final String errorMessage;
        // Without a controller, an internal error is shown with no button, since a retry would not
        // help.
        final MediaControllerCompat mc = getActiveController();
        if (mc == null) {
            errorMessage = "Internal error: PFB[1265]: Close this screen and try again";
            messageText.setText(errorMessage);
            messageButton.setVisibility(View.GONE);
            return false;
        }

        boolean hasLocalNetwork = BaseApplication.isUpnpEnabled(activity);

        // Here the button stays visible with a null tag, so a press retries after the network
        // returns.
        if (RouteUtil.isRemoteSelected(activity) && !hasLocalNetwork) {
            messageText.setText(R.string.zmp_no_local_network_connection);
            return false;

        } else if (isQueueEmpty()) {
            // A QueueFragment whose player has a previous item shows the busy indicator instead of
            // the empty-queue message.
            if (this instanceof QueueFragment && PlayerController.getInstance().hasPrevious()) {
                busyWrapper.setVisibility(View.VISIBLE);
                messageWrapper.setVisibility(View.GONE);
                return false;
            }
            messageText.setText(R.string.zmp_playback_queue_is_empty);
            messageButton.setVisibility(View.GONE);

            // An empty queue shows the random-tracks button, and updateRandomButtonState may hide
            // it again or set its text and enabled state.
            if (randomTracksButton != null) {
                randomTracksButton.setVisibility(View.VISIBLE);
                updateRandomButtonState();
            }
            return false;
        }

        messageWrapper.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * True when the current renderer is active and has a key or a path, the same two cases
     * playRandomSongs can handle. Example: an active source with no key but a path returns true,
     * and one with neither returns false.
     */
    protected boolean hasMediaServer() {
        BrowseSource source = RendererManager.getCurrentRenderer();
        if (!source.isActive()) {
            return false;
        }

        if (source.getKey() != null) {
            return true;
        }

        return source.getPath() != null;
    }

    /**
     * The label matches the branch playRandomSongs will take: "shuffle all" when the source has a
     * key, otherwise "play random songs". A view that is not a TextView hits assertFail.
     */
    protected void updateRandomButtonText() {
        if (randomTracksButton == null) {
            return;
        }

        AppCompatActivity activity = getPlaybackActivity();
        if (activity == null) {
            return;
        }

        BrowseSource source = RendererManager.getCurrentRenderer();
        int id;
        if (source.getKey() != null) {
            id = R.string.media_library_shuffle_all;
        } else {
            id = R.string.media_library_play_random_songs;
        }

        final String msg = getString(id);

        if (randomTracksButton instanceof TextView) {
            ((TextView) randomTracksButton).setText(msg);

        } else if (randomTracksButton instanceof Button) {
            ((Button) randomTracksButton).setText(msg);

        } else {
            BaseApplication.assertFail();
        }
    }

    /**
     * Hides the button when there is no media server or the player has a previous item. Otherwise
     * it sets the label and enables the button only when no containers are queued and the queue is
     * empty. It never sets the button visible, so callers do that.
     */
    protected void updateRandomButtonState() {
        if (randomTracksButton == null) {
            return;
        }

        if (!hasMediaServer()) {
            randomTracksButton.setVisibility(View.GONE);
            return;

        } else if (PlayerController.getInstance().hasPrevious()) {
            randomTracksButton.setVisibility(View.GONE);
            return;
        }

        updateRandomButtonText();
        PlayerController pc = PlayerController.getInstance();
        if (pc.hasQueuedContainers() || pc.getQueueSize() > 0) {
            setRandomButtonEnabled(false);
        } else {
            setRandomButtonEnabled(true);
        }
    }

    /**
     * Registered in onStart and removed in onStop. A queue change runs refreshUi, and a change of
     * songs goes to the onQueueChanged hook.
     */
    protected final PlayerController.QueueListener playbackListener = new PlayerController.QueueListener() {
        @Override
        public void onQueueChanged(PlayQueue queue, PlayerController.PlayAction playAction) {
            refreshUi();
        }

        @Override
        public void onSongsChanged(List<BrowseNode> items) {
            PlaybackFragmentBase.this.onQueueChanged(items);
        }
    };

    /**
     * Selecting, updating or changing the renderer all lead to onServerChanged, which refreshes on
     * the main thread.
     */
    private RendererManager.RendererListener feedbackListener = new RendererManager.RendererListener() {
        @Override
        public void onRendererSelected(BrowseSource newSource) {
            onServerChanged(newSource);
        }
        @Override
        public void onRendererUpdated(BrowseSource updatedSource) {
            onServerChanged(updatedSource);
        }
        @Override
        public void onRendererChanged(BrowseSource source) {
            onServerChanged(source);
        }
    };

    /**
     * Fills the banner with the selected route's name and an icon and colour for its state. The
     * colour is a theme attribute that is resolved at the end and applied to the icon tint, the
     * label and the device name alike.
     */
    private void updatePlayingTo() {
        AppCompatActivity activity = getPlaybackActivity();
        if (activity == null) {
            return;
        }
        if (deviceNameView == null || deviceIconView == null || playingToLabel == null) {
            return;
        }

        String displayName = RouteUtil.getSelectedDisplayName(activity);
        deviceNameView.setText(displayName);

        // Defaults: accent colour and the plain cast icon. The branches below change only what
        // differs.
        int bannerColor = R.attr.colorAccent;
        int bannerIcon = R.drawable.ic_cast_black_vd_18dp;

        com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager castManager = com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager.getInstance();
        RouteRecord checkSelected = RouteUtil.getSelectedRoute(activity);

        // Cast route: the connected icon when it plays the current content, accent colour when the
        // route is available, and the secondary text colour otherwise.
        if (checkSelected != null && RouteUtil.isCastRoute(checkSelected.getRouteId())) {
            if (CastStatusLogger.isCurrentContent(castManager, checkSelected.getRouteId())) {
                bannerIcon = R.drawable.ic_cast_connected_black_vd_18dp;

            } else if (CastStatusLogger.isRouteAvailable(checkSelected.getRouteId())) {
                bannerColor = R.attr.colorAccent;

            } else {
                bannerColor = android.R.attr.textColorSecondary;
            }
            deviceIconView.setVisibility(View.VISIBLE);

        } else if (checkSelected != null && RouteUtil.isUpnpRoute(checkSelected.getRouteId())) {
            // For a route that isUpnpRoute accepts, instanceState 3 gives the connected icon, 2
            // the plain icon, and any other value the secondary text colour.
            if (RendererController.instanceState == 3) {
                bannerIcon = R.drawable.ic_cast_connected_black_vd_18dp;

            } else if (RendererController.instanceState == 2) {
                bannerIcon = R.drawable.ic_cast_black_vd_18dp;

            } else {
                bannerColor = android.R.attr.textColorSecondary;
            }
            deviceIconView.setVisibility(View.VISIBLE);

        } else {
            // For other routes, a Bluetooth route on API 21 or later shows its own name with the
            // Bluetooth colour and icon. Otherwise the icon shows only while Cast reports muted.
            MediaRouter.RouteInfo selected = MediaRouterHelper.getMediaRouter().getSelectedRoute();
            if (selected.isBluetooth() && Build.VERSION.SDK_INT >= 21) {
                deviceNameView.setText(selected.getName());
                bannerColor = R.attr.colorZmpBluetooth;
                bannerIcon = R.drawable.ic_bluetooth_black_vd_18dp;
                deviceIconView.setVisibility(View.VISIBLE);
            } else {
                int vis;
                if (CastStatusLogger.isMuted(castManager)) {
                    vis = View.VISIBLE;
                } else {
                    vis = View.GONE;
                }
                deviceIconView.setVisibility(vis);
            }
        }
        deviceIconView.setImageResource(bannerIcon);
        // Falls back to a default when the theme lacks the attribute. The same value then colours
        // the icon, the label and the name.
        int bannerColorValue = AndroidUtils.getThemeColorWithDefault(activity, bannerColor);
        DrawableCompat.setTint(deviceIconView.getDrawable(), bannerColorValue);
        playingToLabel.setTextColor(bannerColorValue);
        playingToLabel.setText(R.string.zmp_playing_to);
        deviceNameView.setTextColor(bannerColorValue);
    }

    /**
     * Pushes the controller's current metadata and state to the hooks, so subclasses show present
     * values without waiting for callbacks. Calling it before the controller is ready or while
     * stopped throws in debug builds and returns quietly otherwise.
     */
    protected void refreshFromController() {
        if (!controllerReady || !started || getActivity() == null) {
            if (BaseApplication.isDebugBuild()) {
                throw new IllegalStateException();
            }
            return;
        }

        MediaControllerCompat mc = getActiveController();
        if (mc == null) {
            return;
        }

        if (debugLogging) {
            Logger2.verbose(logTag, "Refreshing UI from mediaController");
        }
        if (debugLogging) {
            Logger2.verbose(logTag, "  mc.metadata=" + mc.getMetadata());
        }
        onMetadataChanged(mc.getMetadata());
        // The state passed on may be null if the session has not published one yet.
        onPlaybackStateChanged(mc.getPlaybackState());
    }

    /**
     * Redraws in two stages: the full-screen state first, then controller data only when content
     * is shown, a controller is ready and the fragment is started. These checks keep
     * refreshFromController from throwing in debug builds.
     */
    protected void refreshUi() {
        if (!updateFullscreenState()) {
            return;
        }
        if (!controllerReady || !started) {
            return;
        }
        refreshFromController();
    }

    /**
     * Registered with the local broadcast manager only between onStart and onStop.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            scheduleRefresh();
        }
    };

    /**
     * Set while a delayed banner update is posted, so scheduleRefresh posts at most one at a time.
     */
    private boolean updatePending = false;
    private final static String logTag = "c";
    /**
     * Read once when the class loads, so verbose logging depends on the build type alone.
     */
    private static final boolean debugLogging = BaseApplication.isDebugBuild();

    /**
     * Added in onStart with the live-audio selector and removed in onStop.
     */
    private MediaRouter.Callback mediaRouterCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteChanged(router, route);
            scheduleRefresh();
        }
    };

    /**
     * Passed to the browser when it is created. A suspension or failure clears controllerReady and
     * unregisters the controller callback, so refreshUi stops reading the controller.
     */
    private MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {

        @Override
        public void onConnected() {
            if (debugLogging) {
                Logger2.verbose(logTag, "onConnected [MusicService]: " + this);
            }
            // The session token is available here because the browser has just connected.
            // Controller setup runs before onBrowserConnected so the refresh there can read it.
            initMediaController2(mediaBrowser.getSessionToken());

            onBrowserConnected();
        }

        @Override
        public void onConnectionSuspended() {
            Log.e(logTag, "onConnectionSuspended [MusicService]: " + this);
            connectionCallback = null;
            controllerReady = false;
            unregisterControllerCallback();
        }

        @Override
        public void onConnectionFailed() {
            Log.e(logTag, "onConnectionFailed [MusicService]: " + this);
            connectionCallback = null;
            controllerReady = false;
            unregisterControllerCallback();
        }
    };

    /**
     * Cast connection, disconnection, device detection and route removal all schedule a banner
     * refresh. Changes in availability are ignored.
     */
    private com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl castCallback = new com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl() {
        @Override
        public void onApplicationConnected(ApplicationMetadata applicationMetadata, String sessionId, boolean wasLaunched) {
            super.onApplicationConnected(applicationMetadata, sessionId, wasLaunched);
            scheduleRefresh();
        }

        @Override
        public void onApplicationDisconnected(int reason) {
            super.onApplicationDisconnected(reason);
            scheduleRefresh();
        }

        @Override
        public void onDisconnected() {
            super.onDisconnected();
            scheduleRefresh();
        }

        @Override
        public void onCastAvailabilityChanged(boolean isAppVisible) {
        }

        @Override
        public void onCastDeviceDetected(MediaRouter.RouteInfo routeInfo) {
            super.onCastDeviceDetected(routeInfo);
            scheduleRefresh();
        }

        @Override
        public void onRouteRemoved(MediaRouter.RouteInfo routeInfo) {
            super.onRouteRemoved(routeInfo);
            scheduleRefresh();
        }

        // The Cast Companion Library has no third route callback: this one is never called
        public void c(MediaRouter.RouteInfo routeInfo) {
            scheduleRefresh();
        }
    };

}
