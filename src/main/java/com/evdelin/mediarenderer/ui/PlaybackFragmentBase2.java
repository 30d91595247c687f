/*
 * Drives a playback screen's controls from a media session. It binds optional views and routes
 * button clicks to the active MediaControllerCompat's transport controls or to PlayerController.
 * When the base class delivers metadata and playback-state changes, it redraws the title, artwork,
 * play/pause icon and seek bar. refreshFromController replays the controller's current metadata
 * and state through those same handlers. Seek position is extrapolated from the last stored
 * PlaybackStateCompat by a once-per-second tick that only runs between onResume and onPause.
 * Favorite state is a local flag kept in step with ZooterRadioProvider through a listener
 * registered with the view and removed in onDestroyView.
 */
package com.evdelin.mediarenderer.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.evdelin.app.BaseApplication;
import com.evdelin.image.BlurTransformation;
import com.evdelin.image.ImageLoader;
import com.evdelin.genre.FavoritesDialogs;
import com.evdelin.genre.ZooterRadioProvider;
import com.evdelin.media.model.AudioEntry;
import com.evdelin.mediarenderer.R;
import com.evdelin.mediarenderer.playback3.PlayingNowPrefs;
import com.evdelin.queue.PlayerController;
import com.evdelin.util2.AndroidUtils;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.ThreadUtils;
import com.evdelin.util2.TintUtil;
import com.google.android.libraries.cast.companionlibrary.utils.Utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses pick layout variants by overriding supportsSmallScreen and hidesShuffleRepeat, and
 * each concrete subclass must supply getFeedbackWrapperId.
 */
@SuppressWarnings("WeakerAccess")
public abstract class PlaybackFragmentBase2 extends PlaybackFragmentBase {
    private static final String LOG_TAG = "e";
    /**
     * Read once when the class loads, so the verbose and debug logging below is fixed for the
     * process lifetime.
     */
    private static final boolean DEBUG = BaseApplication.isDebugBuild();

    protected TextView titleText;
    protected TextView subtitleText;
    protected ImageView albumArtIcon;
    protected ImageView albumArtLarge;
    protected ImageView itemBackground;

    ImageView skipPreviousButton;
    ImageView skipNextButton;
    protected SeekBar seekBar;

    private View busyIndicator;
    private ImageButton playPauseButton;
    private Button debugToggleButton;

    private View debugContainer;
    private TextView debugInfoText;

    private Drawable pauseDrawable;
    private Drawable playDrawable;

    private TextView durationElapsedText;
    private TextView durationRemainingText;

    private ImageButton shuffleButton;
    private ImageButton repeatButton;
    private ImageButton shareButton;
    private ImageButton favButton;
    /**
     * Local copy of whether the current collection is a favorite. The fav button flips it at once
     * on click, and updateFavoriteButton(true) re-reads it from the provider cache.
     */
    private boolean isFavorite;

    /**
     * Last non-null state passed to onPlaybackStateChanged. updateProgress extrapolates the seek
     * position from it on every timer tick without needing a new callback.
     */
    private PlaybackStateCompat lastPlaybackState;

    /**
     * Handle to the currently scheduled tick. startProgressTimer cancels it before scheduling a
     * new one, so at most one schedule is active at a time.
     */
    private ScheduledFuture<?> positionUpdateTask;
    /**
     * One background thread per fragment instance. onDestroy shuts it down for good, after which
     * startProgressTimer schedules nothing.
     */
    private final ScheduledExecutorService progressExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Runs updateProgress on the Handler's thread, because the scheduler thread must not touch the
     * seek bar or text views.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };
    /**
     * Created with the fragment, so it posts to the looper of the thread that constructed the
     * fragment.
     */
    private final Handler progressHandler = new Handler();
    /**
     * True only between onResume and onPause. startProgressTimer refuses to schedule while it is
     * false, so no ticks run while the fragment is not resumed.
     */
    private boolean isStarted = false;

    /**
     * Binds every control by id and tolerates any of them being absent, because each listener is
     * attached only after a null check. It returns before registering the favorites listener or
     * binding anything when the fragment has no activity.
     */
    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        if (DEBUG) Logger2.verbose(LOG_TAG, "onViewCreated");
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Paired with removeListener in onDestroyView. The listener refreshes the fav button when
        // the provider reports a change.
        ZooterRadioProvider.getInstance().addListener(favoritesListener);

        titleText = (TextView) rootView.findViewById(R.id.playback_fragment_title);
        subtitleText = (TextView) rootView.findViewById(R.id.playback_fragment_subtitle);
        albumArtIcon = (ImageView) rootView.findViewById(R.id.playback_fragment_album_art_icon);
        albumArtLarge = (ImageView) rootView.findViewById(R.id.playback_fragment_album_art_large);
        itemBackground = (ImageView) rootView.findViewById(R.id.playback_fragment_item_background_imageview);

        busyIndicator = rootView.findViewById(R.id.include_playback_controls_busy_indicator);
        playPauseButton = (ImageButton) rootView.findViewById(R.id.include_playback_controls_skip_playpause);
        skipNextButton = (ImageView) rootView.findViewById(R.id.include_playback_controls_skip_next);
        skipPreviousButton = (ImageView) rootView.findViewById(R.id.include_playback_controls_skip_previous);
        shuffleButton = (ImageButton) rootView.findViewById(R.id.include_playback_controls_shuffle_button);
        repeatButton = (ImageButton) rootView.findViewById(R.id.include_playback_controls_repeat_button);
        shareButton = (ImageButton) rootView.findViewById(R.id.include_playback_controls_share_button);
        favButton = (ImageButton) rootView.findViewById(R.id.include_playback_controls_fav_button);

        // Compact mode needs both the resource flag and the subclass opting in. It hides the skip
        // buttons together with their parent containers, uses the 24dp outline play and pause
        // icons, and hides the small art icon in portrait. Otherwise the 48dp white icons are
        // used.
        boolean isSmallScreen = getResources().getBoolean(R.bool.is_small_screen);
        if (isSmallScreen && supportsSmallScreen()) {
            if (skipNextButton != null) {
                skipNextButton.setVisibility(View.GONE);
                ((View) skipNextButton.getParent()).setVisibility(View.GONE);
            }
            if (skipPreviousButton != null) {
                skipPreviousButton.setVisibility(View.GONE);
                ((View) skipPreviousButton.getParent()).setVisibility(View.GONE);
            }

            pauseDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_pause_circle_outline_black_24dp);
            playDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_play_circle_outline_black_24dp);
            if (albumArtIcon != null && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Setting the icon to GONE here keeps it hidden for good, because loadArt and
                // onMediaDescriptionChanged leave GONE views alone.
                albumArtIcon.setVisibility(View.GONE);
            }
        } else {
            pauseDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.uamp_ic_pause_white_48dp);
            playDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.uamp_ic_play_arrow_white_48dp);
        }

        // Hides the parent containers rather than the buttons themselves. updateButtonVisibility
        // later only toggles the buttons, so these containers stay hidden.
        if (hidesShuffleRepeat()) {
            if (shuffleButton != null){
                ((View)shuffleButton.getParent()).setVisibility(View.GONE);
            }
            if (repeatButton != null) {
                ((View)repeatButton.getParent()).setVisibility(View.GONE);
            }
        }

        final ImageView stopView = (ImageView) rootView.findViewById(R.id.include_playback_controls_stop);
        final ImageView playView = (ImageView) rootView.findViewById(R.id.include_playback_controls_play);
        final ImageView pauseView = (ImageView) rootView.findViewById(R.id.include_playback_controls_pause);

        // A tap toggles between play and pause according to the controller's current state. A long
        // press stops playback outright through updatePlayingTo.
        if (playPauseButton != null) {
            playPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPlayPauseClicked();
                }
            });

            playPauseButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    updatePlayingTo();
                    return true;
                }
            });
        }

        // The busy indicator replaces the play/pause button while a state change is pending, so it
        // gets the same tap and long-press handlers and the user can still act during that time.
        if (busyIndicator != null) {
            busyIndicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPlayPauseClicked();
                }
            });

            busyIndicator.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    updatePlayingTo();
                    return true;
                }
            });
        }

        // Each transport button follows the same sequence: clear any shown feedback, then give up
        // silently if the fragment is detached or no controller is active, else issue the single
        // transport command.
        if (skipNextButton != null) {
            skipNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetFeedback();
                    if (getActivity() == null) {
                        return;
                    }
                    MediaControllerCompat mediaController = getActiveController();
                    if (mediaController == null) {
                        return;
                    }
                    mediaController.getTransportControls().skipToNext();
                }
            });
        }

        if (skipPreviousButton != null) {
            skipPreviousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetFeedback();
                    if (getActivity() == null) {
                        return;
                    }
                    MediaControllerCompat mediaController = getActiveController();
                    if (mediaController == null) {
                        return;
                    }
                    mediaController.getTransportControls().skipToPrevious();
                }
            });
        }

        if (stopView != null) {
            stopView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetFeedback();
                    if (getActivity() == null) {
                        return;
                    }
                    MediaControllerCompat mediaController = getActiveController();
                    if (mediaController == null) {
                        return;
                    }
                    mediaController.getTransportControls().stop();
                }
            });
        }

        if (playView != null) {
            playView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetFeedback();
                    if (getActivity() == null) {
                        return;
                    }
                    MediaControllerCompat mediaController = getActiveController();
                    if (mediaController == null) {
                        return;
                    }
                    mediaController.getTransportControls().play();
                }
            });
        }

        if (pauseView != null) {
            pauseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetFeedback();
                    if (getActivity() == null) {
                        return;
                    }
                    MediaControllerCompat mediaController = getActiveController();
                    if (mediaController == null) {
                        return;
                    }
                    mediaController.getTransportControls().pause();
                }
            });
        }

        // Hands the pressed button itself to the handler, so the tint is applied to the view that
        // was clicked.
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentActivity activity = getActivity();
                    if ((activity == null) || !(view instanceof ImageButton)) {
                        return;
                    }
                    onShuffleClick((ImageButton) view);
                }
            });
        }

        if (repeatButton != null) {
            repeatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentActivity activity = getActivity();
                    if ((activity == null) || !(view instanceof ImageButton)) {
                        return;
                    }
                    onRepeatClick((ImageButton) view);
                }
            });
        }

        // Builds a "listening to station via service" text only when a current collection exists
        // and its device id reports isSystem. In every other case it falls back to the generic
        // share intent with no text.
        if (shareButton != null) {
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String text = null;
                    PlayerController player = PlayerController.getInstance();
                    AudioEntry entry = player.getCurrentCollection();
                    if (entry != null) {
                        Context context = view.getContext();
                        String via = null;
                        String station = null;
                        // via is set only for system entries, and the station title and the share
                        // text below both depend on it. A non-system entry therefore always shares
                        // without text.
                        if (entry.getDeviceId().isSystem()) {
                            via = context.getString(R.string.zmp_shoutcast_radio);
                        }
                        if (via != null) {
                            station = entry.getTitle();
                        }
                        if (via != null) {
                            text = view.getContext().getString(R.string.zmp_listening_to_x_via_x_with_hificast_app,
                                    station, via);
                        }
                    }
                    FragmentActivity activity = getActivity();
                    Intent intent = (text != null) ? AndroidUtils.createShareTextIntent(text)
                            : AndroidUtils.createShareIntent();
                    activity.startActivity(intent);
                }
            });
        }

        // Removing a favorite happens directly, with a toast. Adding one goes through a dialog.
        // The local flag flips right away in both cases, and the button is re-tinted from that
        // flag (force=false). The provider listener re-reads the real value with force=true when
        // the provider reports a change.
        if (favButton != null) {
            favButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PlayerController player = PlayerController.getInstance();
                    AudioEntry entry = player.getCurrentCollection();
                    FragmentActivity activity = getActivity();
                    if ((entry != null) && (activity != null)) {
                        if (isFavorite) {
                            ZooterRadioProvider.removeFromFavourites(entry);
                            Toast.makeText(activity, activity.getString(R.string.zmp_removed_from_favs), Toast.LENGTH_SHORT).show();
                        }
                        else {
                            FavoritesDialogs.addToFavorites(activity, entry);
                        }
                        isFavorite = !isFavorite;
                        updateFavoriteButton(false);
                    }
                }
            });
        }

        seekBar = (SeekBar) rootView.findViewById(R.id.playback_seekbar);
        durationElapsedText = (TextView) rootView.findViewById(R.id.playback_duration_gone);
        durationRemainingText = (TextView) rootView.findViewById(R.id.playback_duration_remaining);

        // onProgressChanged fires for user drags and for programmatic setProgress alike, so the
        // time labels follow both. Ticks are paused while the thumb is held so they do not pull it
        // back to the playing position.
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    updateDurationText(seekBar.getMax(), progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    stopProgressTimer();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // With no controller the drag is dropped, and the timer is not restarted on
                    // this path.
                    if (getActiveController() == null || getActiveController().getTransportControls() == null) {
                        BaseApplication.assertFail();
                        return;
                    }
                    // The seek bar's max is 0 whenever updateProgress found no positive duration,
                    // so a drag on an unknown-length item sends no seek.
                    if (seekBar.getMax() > 1 && (seekBar.getMax() != 0)) {
                        getActiveController().getTransportControls().seekTo(seekBar.getProgress());
                    }
                    // Restarts ticking whatever the playback state is. While not playing, each
                    // tick just redraws the stored position, because updateProgress only
                    // extrapolates in STATE_PLAYING.
                    startProgressTimer();

                }
            });
        }
    }

    /**
     * Clears the title, subtitle and icon references. It also unregisters the favorites listener
     * so the provider stops calling back into a fragment whose view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (DEBUG) Logger2.verbose(LOG_TAG, "onDestroyView");
        titleText = null;
        subtitleText = null;
        albumArtIcon = null;

        ZooterRadioProvider.getInstance().removeListener(favoritesListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow is final for this fragment instance. Any later startProgressTimer call sees
        // isShutdown and schedules nothing.
        progressExecutor.shutdownNow();
    }

    @Override
    public void onResume() {
        super.onResume();
        isStarted = true;
        // isStarted must be set before this call, since startProgressTimer returns early while it
        // is false. Only PLAYING or BUFFERING states start the timer.
        syncProgressTimer(); // Resume polling

        // Shuffle and repeat tints are re-read from PlayerController on every resume instead of
        // being kept from before the pause.
        updateShuffleRepeatButtons();
        if (BaseApplication.isDebugBuild()) {
            updateDebugInfo();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isStarted = false;
        // Cancelling does not remove a tick already posted to the Handler, so one more
        // updateProgress can still run after this.
        stopProgressTimer(); // Stop polling
    }

    /**
     * An empty queue always ends in stop(). The "queue is empty" toast appears only when the state
     * was ERROR, STOPPED or PAUSED, that is, when the tap would have started playback.
     */
    @SuppressLint("SwitchIntDef") // Only supported state types handled
    private void onPlayPauseClicked() {
        resetFeedback();

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        MediaControllerCompat mediaController = getActiveController();
        if (mediaController == null) {
            return;
        }

        PlaybackStateCompat state = mediaController.getPlaybackState();

        PlayerController playerService = PlayerController.getInstance();
        if (playerService.getQueueSize() <= 0) {
            mediaController.getTransportControls().stop();
            if (state != null) {
                boolean startPlaying = false;
                switch (state.getState()) {
                    case PlaybackStateCompat.STATE_ERROR:
                    case PlaybackStateCompat.STATE_STOPPED:
                    case PlaybackStateCompat.STATE_PAUSED:
                        startPlaying = true;
                        break;
                }
                if (startPlaying) {
                    Toast.makeText(activity.getApplicationContext(), getString(R.string.zmp_playback_queue_is_empty), Toast.LENGTH_SHORT).show();
                }
            }
            return;
        }

        // With a queue present, ERROR, STOPPED and PAUSED all lead to play(), while PLAYING and
        // BUFFERING lead to pause(). Any other state does nothing and leaves the button visible. A
        // null state does nothing at all.
        if (state != null) {
            MediaControllerCompat.TransportControls controls = mediaController.getTransportControls();
            boolean showBusy = true;

            switch (state.getState()) {
                case PlaybackStateCompat.STATE_STOPPED:
                case PlaybackStateCompat.STATE_PAUSED:
                case PlaybackStateCompat.STATE_ERROR:
                    controls.play();
                    startProgressTimer();
                    break;
                case PlaybackStateCompat.STATE_PLAYING:
                case PlaybackStateCompat.STATE_BUFFERING:
                    controls.pause();
                    stopProgressTimer();
                    break;
                default:
                    if (DEBUG) Logger2.debug(LOG_TAG, "onClick with state ", state.getState());
                    showBusy = false;
                    break;
            }

            // Swaps the button for the busy indicator until the next playback-state callback.
            // onPlaybackStateChanged brings the button back for every state except BUFFERING.
            if (showBusy) {
                playPauseButton.setVisibility(View.GONE);
                busyIndicator.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Long-press action: stops through the transport controls, then confirms with a toast unless
     * the activity is already finishing or destroyed.
     */
    private void updatePlayingTo() {
        resetFeedback();

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        MediaControllerCompat mediaController = getActiveController();
        if (mediaController == null) {
            return;
        }

        MediaControllerCompat.TransportControls controls = mediaController.getTransportControls();
        if (controls == null) {
            return;
        }

        controls.stop();

        if (!activity.isFinishing() && !activity.isDestroyed()) {
            Toast.makeText(activity, R.string.zmp_stop, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Debug builds throw when the fragment is detached or has no controller; release builds return
     * silently. It then pushes the controller's current metadata and state through the same
     * handlers the live callbacks use.
     */
    @Override
    protected void refreshFromController() {
        MediaControllerCompat mediaController = getActiveController();
        if (getActivity() == null || mediaController == null) {
            if (BaseApplication.isDebugBuild()) {
                throw new IllegalStateException();
            }
            return;
        }

        if (DEBUG) Logger2.verbose(LOG_TAG, "Refreshing UI from mediaController");
        if (DEBUG) Logger2.verbose(LOG_TAG, "  mc.metadata=" + mediaController.getMetadata());

        onMetadataChanged(mediaController.getMetadata());
        onPlaybackStateChanged(mediaController.getPlaybackState());
    }

    @Override
    protected void onMetadataChanged(final MediaMetadataCompat metadata) {
        MediaDescriptionCompat mediaDescription = (metadata == null) ? null : metadata.getDescription();
        // The large-art URI comes from a custom metadata key. When it is missing,
        // onMediaDescriptionChanged falls back to the description's icon URI.
        String artUrl = (metadata == null) ? null : metadata.getString("_CUSTOM_METADATA_LARGE_ALBUM_ART_URI_");
        onMediaDescriptionChanged(mediaDescription, artUrl);

        final ImageView imageView = albumArtLarge;
        PlayerController pc = PlayerController.getInstance();
        // The random button is disabled whenever anything is queued, whether containers or items,
        // and enabled only when the queue is completely empty.
        if (pc.hasQueuedContainers() || (pc.getQueueSize() > 0)) {
            setRandomButtonEnabled(false);
        }
        else {
            setRandomButtonEnabled(true);
        }

        updateButtonVisibility(metadata);

        if (BaseApplication.isDebugBuild()) {
            updateDebugInfo();
        }
    }

    /**
     * Radio items are flagged by a custom long key greater than 0. For radio, shuffle, repeat and
     * skip are hidden while share and fav are shown; non-radio items get the reverse.
     */
    protected void updateButtonVisibility(MediaMetadataCompat metadata) {
        int v = View.VISIBLE;
        boolean isRadio = (metadata != null) && (metadata.getLong("_CUSTOM_METADATA_IS_RADIO_STATION_") > 0);
        if (isRadio) {
            v = View.GONE;
        }

        if (shuffleButton != null) {
            shuffleButton.setVisibility(v);
        }
        if (repeatButton != null) {
            repeatButton.setVisibility(v);
        }
        if (skipPreviousButton != null) {
            skipPreviousButton.setVisibility(v);
        }
        if (skipNextButton != null) {
            skipNextButton.setVisibility(v);
        }

        if (shareButton != null) {
            shareButton.setVisibility((isRadio) ? View.VISIBLE : View.GONE);
        }

        if (favButton != null) {
            favButton.setVisibility((isRadio) ? View.VISIBLE : View.GONE);
        }

        // This must run after the fav button is made visible, because updateFavoriteButton does
        // nothing unless the button is VISIBLE. force=true re-reads the favorite state from the
        // provider cache.
        if (isRadio) {
            updateFavoriteButton(true);
        }
    }

    @Override
    protected void onMediaDescriptionChanged(MediaDescriptionCompat description, String artUrl) {
        final android.support.v7.app.AppCompatActivity activity = getPlaybackActivity();
        if ((activity == null) || activity.isDestroyed()) {
            return;
        }

        // With no description the title is cleared and the art views are made INVISIBLE. A view
        // that is already GONE stays GONE, so a layout decision made in onViewCreated is not
        // undone.
        if (description == null) {
            titleText.setText("");
            if ((albumArtIcon != null) && (albumArtIcon.getVisibility() != View.GONE)) {
                albumArtIcon.setVisibility(View.INVISIBLE);
            }
            if ((albumArtLarge != null) && (albumArtLarge.getVisibility() != View.GONE)) {
                albumArtLarge.setVisibility(View.INVISIBLE);
            }
            return;
        }

        if (titleText != null) {
            titleText.setText(description.getTitle());
        }
        // The subtitle is left untouched in the PlaybackFragmentSmallItem subclass.
        if ((subtitleText != null) && !(this instanceof PlaybackFragmentSmallItem)) {
            subtitleText.setText(description.getSubtitle());
        }

        // The large view prefers artUrl and the icon view prefers the description icon, each
        // falling back to the other. Example: artUrl "a" with icon "b" loads b into the icon and a
        // into the large view. artUrl null with icon "b" loads b into both. artUrl "a" with no
        // icon loads a into both.
        if ((albumArtIcon != null) || (albumArtLarge != null)) {
            Uri albumArtUri;
            if (artUrl == null) {
                //Fetch the album art icon
                albumArtUri = description.getIconUri();
            } else {
                albumArtUri = Uri.parse(artUrl);
            }

            Uri pictureUri2 = description.getIconUri();
            Uri pictureUri = (pictureUri2 != null) ? pictureUri2 : albumArtUri;

            loadArt(albumArtIcon, pictureUri);
            loadArt(albumArtLarge, albumArtUri);

            // The background is only refreshed when at least one art view exists, because this
            // block sits inside that check.
            if (itemBackground != null) {
                Context context = activity;


                int mode = PlayingNowPrefs.getBackgroundMode(activity);
                // Background mode 3 and low-RAM devices hide the background entirely. Mode 2 adds
                // a blur of radius 15, and any other mode loads it unblurred.
                if ((mode == 3) || AndroidUtils.isLowRamDevice(activity)) {
                    itemBackground.setVisibility(View.GONE);
                }
                else {
                    BlurTransformation blurTransform = null;
                    if (mode == 2) {
                        // If the blur cannot be created, the error and its cause are logged and
                        // blurTransform stays null, so the background still loads, just without
                        // blur.
                        try {
                            blurTransform = BlurTransformation.create(context, 15.0f);
                        }
                        catch (Exception e) {
                            Logger2.error(LOG_TAG, "Error PFIB (634): " + e.toString());
                            Throwable t = e.getCause();
                            if (t != null) {
                                Logger2.error(LOG_TAG, "   cause: " + t.toString());
                            }
                        }
                    }

                    // A missing art URI shows the radio placeholder resource instead, through the
                    // same optional blur.
                    if (albumArtUri != null) {
                        ImageLoader.loadImageWithTransform(context, albumArtUri, itemBackground, DiskCacheStrategy.ALL, blurTransform);
                    }
                    else {
                        ImageLoader.loadResourceImageWithTransform(context, R.drawable.ic_radio_black_radio_24dp, itemBackground, blurTransform);
                    }
                    itemBackground.setVisibility(View.VISIBLE);
                }

            }
        }
    }

    /**
     * Views that are null or GONE are skipped, so layouts that hide a view keep it hidden. Any
     * other view is made VISIBLE first, which undoes the INVISIBLE set for a null description.
     */
    private void loadArt(final ImageView imageView, Uri uri) {
        if (imageView == null) {
            return;
        }
        if (imageView.getVisibility() == View.GONE) {
            return;
        }

        FragmentActivity activity =  getActivity();
        if (activity == null) {
            return;
        }

        imageView.setVisibility(View.VISIBLE);

        // With no URI the tinted radio placeholder is shown. The subclass hook is still called, so
        // it runs whether or not a real image was requested.
        if (uri == null) {
            imageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_radio_black_radio_24dp));
            TintUtil.tintViewCompat(imageView, R.attr.colorZmpBackgroundListItemInverse);
            unregisterControllerCallback();
            return;
        }

        // The hook runs on both success and failure, once per view loaded, so up to twice per
        // description change. Returning false lets Glide carry on with its default handling of the
        // result.
        Glide.with(activity)
            .load(uri)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .listener(new RequestListener<Uri, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, Uri model, Target<GlideDrawable> target, boolean isFirstResource) {
                    unregisterControllerCallback();
                    return false;
                }
                @Override
                public boolean onResourceReady(GlideDrawable resource, Uri model, Target<GlideDrawable> target,
                                               boolean isFromMemoryCache, boolean isFirstResource) {
                    unregisterControllerCallback();
                    return false;
                }
            })
            .into(imageView);
    }

    /**
     * Called when album art loading has finished; subclasses may override.
     */
    protected void unregisterControllerCallback() {
    }


    /**
     * Debug info is refreshed even for a null state, but a null state changes nothing else and
     * leaves lastPlaybackState as it was.
     */
    @Override
    protected void onPlaybackStateChanged(final PlaybackStateCompat state) {
        if (BaseApplication.isDebugBuild()) {
            updateDebugInfo();
        }

        if (state == null) {
            return;
        }

        // Stored before updateProgress so the seek bar reflects this state rather than the
        // previous one.
        lastPlaybackState = state;

        boolean showProgressedBusy = true;
        Drawable drawable = null;

        if (seekBar != null) {
            updateProgress();
        }

        // NONE, STOPPED and PAUSED show the play icon and stop ticking. PLAYING shows the pause
        // icon and starts ticking. BUFFERING keeps the busy indicator up with ticking stopped.
        // ERROR shows feedback plus the play icon. Transitional and unknown states just bring the
        // button back with its icon unchanged.
        switch (state.getState()) {
            case PlaybackStateCompat.STATE_NONE:
            case PlaybackStateCompat.STATE_STOPPED:
                drawable = playDrawable;

                // Stop scheduled progress update
                stopProgressTimer();
                showProgressedBusy = false;
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                drawable = playDrawable;

                // Stop scheduled progress update
                stopProgressTimer();
                showProgressedBusy = false;
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                drawable = pauseDrawable;

                // Start scheduled progress update
                startProgressTimer();
                showProgressedBusy = false;
                break;
            case PlaybackStateCompat.STATE_FAST_FORWARDING:
            case PlaybackStateCompat.STATE_REWINDING:
            case PlaybackStateCompat.STATE_CONNECTING:
            case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
            case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
            case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
                if (DEBUG) Logger2.debug(LOG_TAG, "Unhandled state ", state.getState());
                showProgressedBusy = false;
                break;
            case PlaybackStateCompat.STATE_BUFFERING:
                drawable = pauseDrawable;

                // Stop scheduled progress update
                stopProgressTimer();
                break;
            // The failing queue item id is read from the state extras. It stays -1 when there are
            // no extras or the key is missing, and it is always -1 when there is no error message.
            case PlaybackStateCompat.STATE_ERROR: {
                if (state.getErrorMessage() != null) {
                    Bundle extras = state.getExtras();

                    long queueItemId = -1;
                    if (extras != null) {
                        queueItemId = extras.getLong("MS.PLAYBACK_STATE_EXTRAS_QUEUEAUDIOTRACKID", -1);
                    }

                    showFeedbackForItem(state.getErrorMessage().toString(), state.getErrorCode(), queueItemId);
                } else {
                    showFeedbackForItem("Playback error", state.getErrorCode(), -1);
                }
                drawable = playDrawable;
                showProgressedBusy = false;
                break;
            }
            default:
                if (DEBUG) Logger2.debug(LOG_TAG, "Unhandled state ", state.getState());
                showProgressedBusy = false;
        }

        // BUFFERING is the only state that leaves showProgressedBusy true, so it is the only one
        // that keeps the busy indicator showing.
        if (showProgressedBusy) {
            if (playPauseButton != null) {
                playPauseButton.setVisibility(View.GONE);
                busyIndicator.setVisibility(View.VISIBLE);
            }
        } else {
            if (playPauseButton != null) {
                if (drawable != null) {
                    playPauseButton.setImageDrawable(drawable);
                }
                playPauseButton.setVisibility(View.VISIBLE);
                busyIndicator.setVisibility(View.GONE);
            }
        }

    }

    @SuppressLint("SetTextI18n")
    private void updateDebugInfo() {
        if ((debugInfoText == null) || (debugContainer == null) || (debugToggleButton == null)) {
            return;
        }
        debugToggleButton.setVisibility(View.GONE);

        if (DEBUG) Logger2.verbose(LOG_TAG, "Updating debug info: (FRAG=" + this + ")");

        debugInfoText.setVisibility(View.VISIBLE);
        debugContainer.setVisibility(View.VISIBLE);
    }

    /**
     * A non-positive duration leaves both labels as they were. The remaining time is clamped at 0.
     * Example: duration 240000 and position 60000 show 60000 elapsed and 180000 remaining, while
     * position 250000 shows 0 remaining.
     */
    private void updateDurationText(int duration, int position) {
        if ((durationElapsedText == null) || (durationRemainingText == null)) {
            return;
        }
        if (duration <= 0) {
            return;
        }
        int remaining = duration - position;
        if (remaining < 0) {
            remaining = 0;
        }
        durationElapsedText.setText(Utils.formatMillis(position));
        durationRemainingText.setText(Utils.formatMillis(remaining));
    }

    /**
     * While PLAYING, the position is the stored position plus the time since its last update,
     * scaled by speed. Example: position 30000, updated 2500 ms ago, speed 1.0 gives 32500; at
     * speed 2.0 it gives 35000. In other states the stored position is used as it is.
     */
    protected void updateProgress() {
        if (seekBar == null) {
            return;
        }

        long currentPosition = -1;
        long duration = -1;
        if (lastPlaybackState != null) {
            currentPosition = lastPlaybackState.getPosition();
            if (lastPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                // The cast applies to the elapsed difference only. The product with the float
                // speed is then narrowed back to long by the compound assignment.
                currentPosition += (int) (SystemClock.elapsedRealtime() -
                        lastPlaybackState.getLastPositionUpdateTime()) * lastPlaybackState.getPlaybackSpeed();
            } else {
                if (DEBUG) Logger2.verbose(LOG_TAG, "  state != PLAYING");
            }

            Bundle extras = lastPlaybackState.getExtras();
            if (extras != null) {
                duration = extras.getLong("MS.PLAYBACK_STATE_EXTRAS_DURATION", -1);
            }
        } else {
            if (DEBUG) Logger2.verbose(LOG_TAG, "  mLastPlaybackState == null");
        }

        // A missing or negative duration becomes 0, which makes the seek bar's max 0 and disables
        // seeking in onStopTrackingTouch.
        if (duration <= 0) {
            duration = 0;
        }
        seekBar.setMax((int) duration);

        // When position has not yet been received duration will have been received and this
        // will break the seek bar.
        if (duration > 0) {
            seekBar.setProgress((int) currentPosition);
        }

        // Called directly because SeekBar only reports progress that actually changed. A paused
        // position would otherwise leave the labels stale.
        updateDurationText((int)duration, (int)currentPosition);
    }

    /**
     * Starts ticking only when the controller is PLAYING or BUFFERING. In every other case,
     * including no controller, it leaves the timer as it is.
     */
    protected void syncProgressTimer() {
        MediaControllerCompat mediaController = getActiveController();
        PlaybackStateCompat state = (mediaController == null) ? null : mediaController.getPlaybackState();
        if (state != null && ((state.getState() == PlaybackStateCompat.STATE_PLAYING)
                || (state.getState() == PlaybackStateCompat.STATE_BUFFERING))) {
            startProgressTimer();
        }
    }

    protected void startProgressTimer() {
        if (seekBar == null) {
            return;
        }

        if (!isStarted) {
            return;
        }

        // Cancelling first means repeated calls replace the schedule instead of stacking several
        // tick streams.
        stopProgressTimer();

        if (!progressExecutor.isShutdown()) {
            // The first tick comes after 100 ms and then one every 1000 ms. The scheduler thread
            // only posts progressUpdater, so all view work happens on the Handler's thread.
            positionUpdateTask = progressExecutor.scheduleAtFixedRate(
                new Runnable() {
                    @Override
                    public void run() {
                        progressHandler.post(progressUpdater);
                    }
                },
                100,
                1000,
            TimeUnit.MILLISECONDS);
        }
    }

    /**
     * cancel(false) does not interrupt a tick in progress. The field keeps the old future, so
     * cancelling again is harmless.
     */
    protected void stopProgressTimer() {
        if (positionUpdateTask != null) {
            positionUpdateTask.cancel(false);
        }
    }


    //------------------------------------------
    //region
    //------------------------------------------

    public void onShuffleClick(ImageButton imageButton) {
        // Tints and announces whatever isShuffleOn() returns. Unlike onRepeatClick, no toggle call
        // is made here.
        boolean isOn = isShuffleOn();
        setToggleButton(imageButton, isOn, getString(R.string.zmp_shuffle_is_on),
                getString(R.string.zmp_shuffle_is_off));
    }
    /**
     * toggleRepeat returns the new repeat setting, and that result drives both the tint and the
     * toast.
     */
    public void onRepeatClick(ImageButton imageButton) {
        PlayerController controller = PlayerController.getInstance();
        boolean isOn = controller.toggleRepeat();
        setToggleButton(imageButton, isOn, getString(R.string.zmp_repeat_is_on),
                getString(R.string.zmp_repeat_is_off));
    }

    /**
     * On uses the accent colour and off uses the normal icon tint; the matching text is shown as a
     * short toast.
     */
    protected void setToggleButton(ImageButton imageButton,
                                   boolean isPrimaryColor, String enabledText, String disabledText) {
        tintButton(imageButton, isPrimaryColor, 0);
        String announceText = (isPrimaryColor) ? enabledText : disabledText;
        Toast.makeText(getActivity(), announceText, Toast.LENGTH_SHORT).show();
    }

    /**
     * defaultImageRes goes to TintUtil unchanged. Shuffle and repeat pass 0, and the fav button
     * passes its outline heart drawable.
     */
    protected void tintButton(ImageButton button, boolean isPrimaryColor, int defaultImageRes) {
        TintUtil.tintViewFromResource(button,
                (isPrimaryColor) ? R.attr.colorAccent
                                : R.attr.colorZmpIconTint,
                defaultImageRes);
    }

    private void updateShuffleRepeatButtons() {
        PlayerController player = PlayerController.getInstance();
        if (shuffleButton != null) {
            tintButton(shuffleButton, player.isShuffle(), 0);
        }
        if (repeatButton != null) {
            tintButton(repeatButton, player.isRepeat(), 0);
        }
    }

    /**
     * Returns early without a current collection, without a fav button, or when the button is not
     * VISIBLE. force=true reloads the flag from the provider cache; force=false keeps the local
     * flag set by the click handler.
     */
    private void updateFavoriteButton(boolean force) {
        PlayerController player = PlayerController.getInstance();
        AudioEntry entry = player.getCurrentCollection();
        if (entry == null) {
            return;
        }
        if (favButton == null) {
            return;
        }
        if (favButton.getVisibility() != View.VISIBLE) {
            return;
        }

        if (force) {
            isFavorite = ZooterRadioProvider.isCached(entry);
        }
        tintButton(favButton, isFavorite, R.drawable.ic_favorite_border_black_vd_24dp);
    }

    /**
     * Posts to the main thread before touching the button, since views may only be updated there,
     * then re-reads the cached favorite state.
     */
    private ZooterRadioProvider.StationListener favoritesListener = new ZooterRadioProvider.StationListener() {
        @Override
        public void onChanged() {
            ThreadUtils.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    updateFavoriteButton(true);
                }
            });
        }
    };

    //endregion
    //------------------------------------------

    protected int getSeekProgress() {
        // Returns 0 when the layout has no seek bar.
        return (seekBar == null) ? 0 : seekBar.getProgress();
    }

    /**
     * Subclasses return true to get the compact control layout in onViewCreated when the
     * small-screen resource flag is also set.
     */
    public boolean supportsSmallScreen() {
        return false;
    }

    /**
     * Subclasses return true to hide the shuffle and repeat containers in onViewCreated.
     */
    public boolean hidesShuffleRepeat() {
        return false;
    }

    /**
     * Re-declared abstract, so every concrete subclass must provide this id.
     */
    @Override
    protected abstract int getFeedbackWrapperId();

}
