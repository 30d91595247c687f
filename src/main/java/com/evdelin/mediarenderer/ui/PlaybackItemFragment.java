/*
 * Drives the now-playing screen: track details, volume controls, bookmarks and gestures on the
 * large album art. onMetadataChanged reads the queue item from PlayerController.getNextSong and
 * fills the composer, linked-resource, album/year, format and bookmark views. A background
 * NextTrackCacheTask can fetch fuller format details and then refresh the format line. Volume
 * buttons and the seek bar send requests to the selected MediaRouter route and show the expected
 * level at once; a main-thread handler re-reads the real level two seconds later. Receivers are
 * registered in onStart and removed in onStop, and layout preferences are re-read only when their
 * version number has changed.
 */
package com.evdelin.mediarenderer.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evdelin.app.BaseApplication;
import com.evdelin.dialog.DialogHelper;
import com.evdelin.browse.BaseMusicApplication;
import com.evdelin.accounts.AdManager;
import com.evdelin.media.accounts.BluetoothHelper;
import com.evdelin.accounts.BookmarkManager;
import com.evdelin.accounts.GenreHelper;
import com.evdelin.media.model.AudioEntry;
import com.evdelin.media.model.MediaResource;
import com.evdelin.media.model.Track;
import com.evdelin.mediarenderer.R;
import com.evdelin.mediarenderer.playback.NextTrackCacheTask;
import com.evdelin.mediarenderer.playback2.MediaRouterHelper;
import com.evdelin.mediarenderer.playback3.PlayingNowPrefs;
import com.evdelin.queue.PlayerController;
import com.evdelin.queue2.QueueItem;
import com.evdelin.util.ToastWrapper;
import com.evdelin.util.VolumeBroadcaster;
import com.evdelin.util2.AndroidUtils;
import com.evdelin.util2.Callbacks;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.TimeUtil;
import com.evdelin.util2.TintUtil;
import com.evdelin.util2.Strings;

/**
 * Uses views inherited from PlaybackFragmentBase2 (titleText, subtitleText, albumArtLarge) and
 * helpers such as tintButton, getPlaybackActivity and getActiveController; the layout ids come
 * from the two abstract getters below.
 */
public class PlaybackItemFragment extends PlaybackFragmentBase2 {
    private static final String logTag3 = Logger2.tagFor(PlaybackItemFragment.class);
    private static final boolean debugEnabled = BaseApplication.isDebugBuild();

    private TextView moreText;
    private TextView composerText;
    private TextView albumYearText;
    private ImageButton volumeDownButton;
    private ImageButton volumeUpButton;
    private SeekBar volumeSeekBar;
    private TextView volumePopupText;
    private View volumePopupFrame;
    private TextView audioFormatSummary;
    private ImageView bookmarkIcon;

    /**
     * Preference version seen at the last onStart. It starts at -1, so the first onStart reloads
     * the layout preferences whenever getVersion returns zero or more.
     */
    private int lastRevision = -1;
    /**
     * Recomputed on every onMetadataChanged from the composer preference and the track, so no
     * value carries over from the previous track.
     */
    boolean composerVisible = false;

    /**
     * Handler on the main looper. Message 1 re-reads the real volume and message 2 hides the
     * volume popup; it is nulled in onDestroy, and scheduleVolumeUpdate checks for that.
     */
    private Handler volumeHideHandler;
    /**
     * -1 means the level is not known yet. In that state adjustVolume and setVolumeLevel send
     * requestSetVolume(0) and schedule a re-read instead of moving relative to it.
     */
    private int currentVolume = -1;
    /**
     * Set together with currentVolume by updateDurationText; adjustVolume uses it as the upper
     * bound when it predicts the new level.
     */
    private int maxVolume = -1;

    private boolean isLandscape;
    private boolean isSmallScreen;
    /**
     * Set by refreshPreferences: the full format details are fetched only while the format line
     * shows.
     */
    private boolean fullMetadataEnabled;

    @Override
    protected int getMenuResId() {
        return R.menu.playback_item_fragment_menu;
    }

    /**
     * Registered in onStart with the system, for the power connected and disconnected actions and
     * the system volume action. Any action other than the volume one rechecks whether the screen
     * should stay on, because charging state is part of that rule.
     */
    public BroadcastReceiver systemEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (VolumeBroadcaster.systemVolumeAction.equals(intent.getAction())) {
                if (debugEnabled) Logger2.verbose(logTag3, "Received global volume change broadcast");
                refreshVolume();
            } else {
                updateKeepScreenOn();
            }
        }
    };

    /**
     * Registered with LocalBroadcastManager in onStart. It refreshes the UI on the queue-track
     * change action, and on a local volume change it passes the level and maximum straight to
     * updateDurationText.
     */
    private BroadcastReceiver queueVolumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("mediaqueue.model.QueueAudioTrack.CHANGED".equals(intent.getAction())) {
                refreshUi();
            } else if (VolumeBroadcaster.volumeChangeAction.equals(intent.getAction())) {
                // Both extras default to -1. If either is missing, updateDurationText treats the
                // values as unknown and reads them from the route instead.
                int vol = intent.getIntExtra(VolumeBroadcaster.extraVolumeLevel, -1);
                int volMax = intent.getIntExtra(VolumeBroadcaster.extraVolumeMax, -1);
                if (debugEnabled) {
                    Logger2.verbose(logTag3, "Received local volume change broadcast: " +
                            "vol=" + vol + ", volMax=" + volMax);
                }
                // Despite its name, this call updates the volume state, the seek bar and the
                // popup; it touches no duration text.
                updateDurationText(vol, volMax);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resource flags read once per fragment instance; updateAlbumArtWeight uses them to choose
        // the image weight on small portrait screens and to split landscape weight between the
        // image and its spacers.
        isLandscape = getResources().getBoolean(R.bool.is_landscape);
        isSmallScreen = getResources().getBoolean(R.bool.is_small_screen);

        setHasOptionsMenu(true);

        // Bound to the main looper so that handleMessage can touch views. Messages are posted with
        // delays by scheduleVolumeUpdate and showVolumePopup.
        volumeHideHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    refreshVolume();
                } else if (msg.what == 2) {
                    hideVolumePopup();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.playback_fragment_item, container, false);

        audioFormatSummary = (TextView) rootView.findViewById(R.id.playback_include_audo_format_summary_line1);
        composerText = (TextView) rootView.findViewById(R.id.playback_fragment_composer);
        albumYearText = (TextView) rootView.findViewById(R.id.playback_fragment_album_year);
        moreText = (TextView) rootView.findViewById(R.id.playback_fragment_item_more);

        // Some layouts have no "more" text view, so every use of moreText here and in
        // onMetadataChanged is guarded by a null check.
        if (moreText != null) {
            moreText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openNonAudioResource(v);
                }
            });
        }

        Configuration config = getResources().getConfiguration();
        if (debugEnabled) Logger2.verbose(logTag3, "config.screenHeightDp=" + config.screenHeightDp);

        volumeDownButton = (ImageButton) rootView.findViewById(R.id.include_playback_item_vol_down_button);
        // Both volume buttons step by one unit through adjustVolume, which asks the route to move
        // relative to its current level.
        tintButton(volumeDownButton, false, R.drawable.ic_volume_down_black_vd_36dp);
        volumeDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adjustVolume(getActivity(), -1);
            }
        });
        volumeUpButton = (ImageButton) rootView.findViewById(R.id.include_playback_item_vol_up_button);
        tintButton(volumeUpButton, false, R.drawable.ic_volume_up_black_vd_36dp);
        volumeUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adjustVolume(getActivity(), 1);
            }
        });

        volumeSeekBar = (SeekBar) rootView.findViewById(R.id.playback_volume_seekbar);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress called from code also fires this callback with fromUser false. The
                // check stops updateDurationText and adjustVolume from feeding their own progress
                // changes back into a volume request.
                if (fromUser) setVolumeLevel(getActivity(), progress);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        volumePopupText = (TextView) rootView.findViewById(R.id.playback_fragment_item_volume_popup_text);
        volumePopupFrame = rootView.findViewById(R.id.playback_fragment_item_volume_popup_frame);
        // Starts hidden; showVolumePopup shows it and queues message 2, which hides it again.
        volumePopupFrame.setVisibility(View.GONE);

        bookmarkIcon = (ImageView) rootView.findViewById(R.id.playback_fragment_item_bookmark);
        TintUtil.tintViewFromResource(bookmarkIcon, R.attr.colorAccent, R.drawable.ic_bookmark_border_black_vd_48dp);
        bookmarkIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the bookmark icon only reports the saved position; setting and clearing
                // the bookmark happen through the options menu.
                FragmentActivity activity = getPlaybackActivity();
                if (activity == null) return;
                AudioEntry audioEntry = PlayerController.getInstance().getCurrentCollection();
                if (audioEntry == null) return;

                // The stored bookmark position is divided by 1000 before TimeUtil formats it.
                // Nothing is shown when there is no activity or no current collection.
                Toast.makeText(activity, getString(R.string.zmp_bookmark) + ": " +
                        TimeUtil.formatDuration(BookmarkManager.getBookmarkPosition(activity.getApplicationContext(), audioEntry) / 1000L), Toast.LENGTH_LONG).show();
            }
        });

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // createBanner may return null, in which case no ad is requested and adBanner stays
            // null for onDestroyView.
            final com.google.android.gms.ads.AdView banner = AdManager.createBanner(activity);
            adBanner = banner;
            if (banner != null) {
                final LinearLayout adContainer = (LinearLayout)
                        rootView.findViewById(R.id.playback_fragment_ad_wrapper_linearlayout);
                if (adContainer != null) {
                    banner.setAdListener(new com.google.android.gms.ads.AdListener() {
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            LinearLayout.LayoutParams params
                                    = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT);
                            // The banner is added at index 0 only on its first successful load,
                            // and only if it has no parent yet, so a repeated callback cannot add
                            // it twice.
                            if (banner.getParent() == null) {
                                adContainer.addView(banner, 0, params);
                            }
                            // Clearing the listener after the first load keeps later loads from
                            // re-running this layout code.
                            banner.setAdListener(null);
                        }
                    });
                    banner.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
                }
            }
        }

        return rootView;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        // Tapping the title or subtitle opens the same details screen as the song-details menu
        // item.
        setDetailsClickListener(titleText);
        setDetailsClickListener(subtitleText);

        if (albumArtLarge != null && getActivity() != null) {
            // The detector is created only when the inherited album art view exists and an
            // activity is attached. Taps and flings on the image are routed to
            // FlingGestureListener.
            gestureDetector = new android.support.v4.view.GestureDetectorCompat(getActivity(), new FlingGestureListener());
            albumArtLarge.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // The detector's result is returned to the view. FlingGestureListener.onDown
                    // returns true, so the image keeps receiving the rest of the gesture.
                    return gestureDetector.onTouchEvent(motionEvent);
                }
            });
        }
    }

    private void setDetailsClickListener(View textView) {
        if (textView != null) {
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateShuffleRepeatButtons();
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // When there is no current collection or context, both bookmark items keep the visibility
        // they were inflated with.
        AudioEntry audioEntry = PlayerController.getInstance().getCurrentCollection();
        if (audioEntry != null && getContext() != null) {
            boolean enabled = BookmarkManager.isEnabled(getContext());
            boolean hasTimestamp = false;
            if (enabled) {
                hasTimestamp = BookmarkManager.hasSavedBookmark(getContext(), audioEntry);
            }

            MenuItem setItem = menu.findItem(R.id.playback_fragment_menu_set_bookmarkable);
            // The "set" item shows only if bookmarks are enabled, this collection has no saved
            // bookmark yet, and BookmarkManager says it supports one; "clear" shows only when a
            // bookmark exists. They are never visible together.
            if (setItem != null) setItem.setVisible(enabled && !hasTimestamp && BookmarkManager.supportsBookmark(audioEntry));

            MenuItem clearItem = menu.findItem(R.id.playback_fragment_menu_clear_bookmarkable);
            if (clearItem != null) clearItem.setVisible(enabled && hasTimestamp);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each branch returns true even when it bails out early for a missing activity or
        // collection, so the menu event is always consumed here.
        if (item.getItemId() == R.id.playback_fragment_menu_song_details) {
            updateShuffleRepeatButtons();
            return true;
        } else if (item.getItemId() == R.id.playback_fragment_menu_set_bookmarkable) {
            FragmentActivity activity = getActivity();
            if (activity == null) return true;

            AudioEntry audioEntry = PlayerController.getInstance().getCurrentCollection();
            if (audioEntry == null) return true;

            // Saves the current seek position as the bookmark, then updates the icon. The menu
            // items themselves are recomputed in the next onPrepareOptionsMenu.
            BookmarkManager.markBookmarked(activity.getApplicationContext(), audioEntry, getSeekProgress());
            updateBookmarkIcon(audioEntry);
            return true;
        } else if (item.getItemId() == R.id.playback_fragment_menu_clear_bookmarkable) {
            FragmentActivity activity = getActivity();
            if (activity == null) return true;

            AudioEntry audioEntry = PlayerController.getInstance().getCurrentCollection();
            if (audioEntry == null) return true;

            BookmarkManager.clearBookmark(activity.getApplicationContext(), audioEntry);
            updateBookmarkIcon(audioEntry);
            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setActionBarTitle(R.string.now_playing_tc);

        IntentFilter filter = new IntentFilter();
        filter.addAction("mediaqueue.model.QueueAudioTrack.CHANGED");
        filter.addAction(VolumeBroadcaster.volumeChangeAction);
        // Paired with the unregister call in onStop, so the receiver is active only between
        // onStart and onStop.
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(queueVolumeReceiver, filter);

        IntentFilter filter2 = new IntentFilter();
        filter2.addAction(Intent.ACTION_POWER_CONNECTED);
        filter2.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter2.addAction(VolumeBroadcaster.systemVolumeAction);
        // The system receiver is also removed in onStop. The keep-screen-on check runs right away
        // so that the current charging state applies without waiting for a power broadcast.
        getActivity().registerReceiver(systemEventReceiver, new IntentFilter(filter2));
        updateKeepScreenOn();

        // Update if Settings have changed
        if (PlayingNowPrefs.getVersion() > lastRevision) {
            // refreshPreferences sets fullMetadataEnabled, which decides whether
            // fetchFullResourceMetadata does any work.
            refreshPreferences();
            updateControlVisibility();
            updateAlbumArtWeight();
        }
        // Recorded after the check, so later onStart calls skip the reload until the preference
        // version rises.
        lastRevision = PlayingNowPrefs.getVersion();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (debugEnabled) Logger2.verbose(logTag3, "onResume()");
        // Reads the volume from the route each time the fragment resumes, because it can change
        // while the screen is not visible.
        refreshVolume();
    }

    @Override
    public void onStop() {
        super.onStop();
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(queueVolumeReceiver);
        getActivity().unregisterReceiver(systemEventReceiver);
        // Always releases keep-screen-on here; updateKeepScreenOn turns it back on in the next
        // onStart if the preference and charging allow.
        AndroidUtils.setKeepScreenOn(getActivity(), false);
        // This call detaches the listener from any running metadata task and cancels it, so no
        // callback reaches a stopped fragment.
        updateDebugInfo();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adBanner != null) {
            // The banner is destroyed together with the view that holds it; a new one is created
            // in the next onCreateView.
            adBanner.destroy();
            adBanner = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropped here so that scheduleVolumeUpdate, which checks for null, posts no more messages
        // after destruction.
        volumeHideHandler = null;
    }

    @Override
    protected int getFeedbackWrapperId() {
        return R.id.playback_fragment_item_feedback_wrapper;
    }

    @Override
    protected int getContentViewId() {
        return R.id.playback_fragment_item_details_wrapper;
    }

    @Override
    protected void onMetadataChanged(MediaMetadataCompat meta) {
        super.onMetadataChanged(meta);
        // Every view below is filled from the item that getNextSong returns; when it is null, the
        // composer, link, album/year and format views are hidden and the bookmark icon is left
        // unchanged.
        QueueItem item = PlayerController.getInstance().getNextSong();
        AudioEntry audioEntry = null;
        if (item != null) {
            audioEntry = item.getTrack();
            fetchFullResourceMetadata(audioEntry);
        }

        // Mode 2 always shows the composer, mode 3 never does, and mode 1 shows it only for genres
        // that GenreHelper.isClassical accepts. Any other mode, a missing entry or a special
        // device id leaves it hidden.
        composerVisible = false;
        int composerMode = PlayingNowPrefs.getComposerMode(getContext());
        if (audioEntry != null && !audioEntry.getDeviceId().isSpecial()) {
            if (composerMode == 2) {
                composerVisible = true;
            } else if (composerMode == 3) {
                composerVisible = false;
            } else if (composerMode == 1) {
                composerVisible = GenreHelper.isClassical(audioEntry.getGenreName());
            }
        }
        int vis;
        String composer;
        // Besides the mode check, the composer must be non-empty and must differ from the subtitle
        // text, so a composer already shown as the subtitle is not repeated.
        if (composerVisible && audioEntry != null
                && !TextUtils.isEmpty((composer = audioEntry.getComposer()))
                && !TextUtils.equals(
                        (subtitleText != null) ? subtitleText.getText() : "",
                        composer)) {
            composerText.setText(composer);
            vis = View.VISIBLE;
        } else {
            vis = View.GONE;
        }
        composerText.setVisibility(vis);

        if (moreText != null) {
            // Only the first media resource is linked. It is stored as a view tag, which
            // openNonAudioResource reads back on click.
            if (audioEntry != null
                    && audioEntry.getMediaResources() != null
                    && audioEntry.getMediaResources().size() > 0) {
                MediaResource resource = (MediaResource) audioEntry.getMediaResources().get(0);
                moreText.setTag(R.id.tag_media_library_non_audio_resource, resource);
                moreText.setText(resource.getPath());
                moreText.setVisibility(View.VISIBLE);
            } else {
                moreText.setVisibility(View.GONE);
            }
        }

        // Both flags are false without an entry, which is what keeps the getters below from being
        // called on null.
        boolean showAlbum = (audioEntry != null) && PlayingNowPrefs.isShowAlbum(BaseApplication.getAppContext());
        boolean showYear = (audioEntry != null) && PlayingNowPrefs.isShowYear(BaseApplication.getAppContext());
        StringBuilder albumYear = null;
        if (showAlbum || showYear) {
            String album = showAlbum ? audioEntry.getAlbum() : "";
            String year = showYear ? audioEntry.getReleaseDate() : "";
            // With an album "A" and a year "Y" this builds "A - Y"; with only one of them there is
            // no separator; with neither the builder stays empty and the view is hidden.
            albumYear = new StringBuilder(album != null ? album : "");
            if (!Strings.isNullOrEmpty(year)) {
                if (albumYear.length() > 0) albumYear.append(" - ");
                albumYear.append(year);
            }
            if (albumYear.length() > 0) albumYearText.setText(albumYear.toString());
        }
        albumYearText.setVisibility((albumYear != null && albumYear.length() > 0)
                ? View.VISIBLE : View.GONE);

        // The bookmark icon is refreshed only when there is an item; otherwise it keeps its
        // previous visibility.
        updateFormatSummary(item);
        if (item != null) updateBookmarkIcon(item.getTrack());
    }

    /**
     * Format-line rules: on a special device, modes 2 and 3 show the composer. Otherwise mode 1
     * shows nothing, mode 2 shows the track's short description and any other mode shows the full
     * description. An empty result hides the line.
     */
    private void updateFormatSummary(QueueItem queueItem) {
        if (queueItem == null) return;
        android.support.v7.app.AppCompatActivity activity = getPlaybackActivity();
        if (activity == null) return;
        AudioEntry audioEntry = queueItem.getTrack();
        // The selected resource supplies the descriptions; without one the method returns and the
        // line keeps its previous state.
        Track track = audioEntry.getSelectedResource();
        if (track == null) return;

        StringBuffer displayFormatBuffer = null;
        int formatMode = PlayingNowPrefs.getFormatInfoMode(activity);
        if (audioEntry.getDeviceId().isSpecial()) {
            if (formatMode == 2 || formatMode == 3) {
                String text = audioEntry.getComposer();
                if (text != null) displayFormatBuffer = new StringBuffer(text);
            }
        } else {
            if (formatMode != 1) {
                if (formatMode == 2) {
                    displayFormatBuffer = new StringBuffer(track.getShortDescription());
                } else {
                    displayFormatBuffer = new StringBuffer(track.getDescription());
                }
            }
        }

        if (displayFormatBuffer == null || displayFormatBuffer.length() == 0) {
            audioFormatSummary.setVisibility(View.GONE);
        } else {
            audioFormatSummary.setText(displayFormatBuffer.toString());
            audioFormatSummary.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs only when refreshPreferences has enabled full metadata, which happens whenever the
     * format mode is not 1.
     */
    private void fetchFullResourceMetadata(final AudioEntry audioEntry) {
        if (!fullMetadataEnabled) return;
        if (audioEntry == null) return;
        // At most one task runs at a time. A call made while one is still running starts nothing,
        // and the metadata of that newer track is not requested.
        if (metadataTask == null) {
            metadataTask = new NextTrackCacheTask(true);
            metadataTask.setListener(new Callbacks.ErrorCallback() {
                @Override
                public void onFailure(int errorCode, String errorString) {
                    metadataTask.setListener(null);
                    // The callback is the completion path of the task. Only error code 6, with an
                    // activity still attached, refreshes the format line, and it re-reads the
                    // current item instead of using the entry that was requested.
                    if (errorCode == 6
                            && getPlaybackActivity() != null) {
                        QueueItem queueItem  = PlayerController.getInstance().getNextSong();
                        if (queueItem != null) {
                            if (debugEnabled) {
                                Track track = queueItem.getTrack().getSelectedResource();
                                if (track != null) {
                                    Logger2.verbose(logTag3,
                                            "Finished getting complete resource metadata for: "  +
                                                    audioEntry.getUniqueId() +
                                                    ", result=" + errorCode +
                                                    ", status=" + track.getMetadataStatus().name());
                                }
                            }
                            updateFormatSummary(queueItem);
                        }
                    }
                    // Cleared on every outcome, so the next metadata change can start a new task.
                    metadataTask = null;
                }
            });
            if (debugEnabled) {
                Logger2.verbose(logTag3, "Firing task to get complete resource metadata for: " +
                        audioEntry.getUniqueId());
            }
            // Runs on the thread-pool executor so it does not queue behind other AsyncTasks on the
            // default serial executor.
            metadataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new AudioEntry[]{audioEntry});
        }
    }

    /**
     * Called from onStop. The listener is cleared before cancel(false), so a task that still
     * finishes triggers no UI update; the field is nulled to allow a fresh task later.
     */
    private void updateDebugInfo() {
        if (metadataTask != null) {
            metadataTask.setListener(null);
            metadataTask.cancel(false);
            metadataTask = null;
        }
    }

    public void openNonAudioResource(final View v) {
        Object obj = v.getTag(R.id.tag_media_library_non_audio_resource);
        // The tag is set only by onMetadataChanged; any other value trips assertFail and nothing
        // is opened.
        if (!(obj instanceof MediaResource)) {
            BaseApplication.assertFail();
            return;
        }

        MediaResource resource = (MediaResource) obj;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(resource.getUriEntry().getUri());
        // resolveActivity is checked first because startActivity throws when no app handles the
        // intent; in that case a dialog shows the resource instead.
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            startActivity(intent);
        } else {
            DialogHelper.showDialog(getContext(), "Sorry Dude", "Could not find an app on your device to view the resource.\n"
                    + "URL =  " + resource.getUriEntry());
        }
    }

    /**
     * Opens MleDetailsActivity for the item from getNextSong, or shows a short toast when the
     * queue has no such item.
     */
    private void updateShuffleRepeatButtons() {
        android.support.v7.app.AppCompatActivity activity = getPlaybackActivity();
        if (activity == null) return;

        QueueItem queueItem = PlayerController.getInstance().getNextSong();
        if (queueItem != null) {
            MleDetailsActivity.start(activity, queueItem);
        } else {
            Toast.makeText(activity, "Playback queue empty", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reports the fragment to PlaybackActivity through onFragmentLoaded; it does nothing when
     * hosted by any other activity.
     */
    @Override
    protected void unregisterControllerCallback() {
        if (!(getActivity() instanceof PlaybackActivity)) return;
        ((PlaybackActivity) getActivity()).onFragmentLoaded(this);
    }

    private void refreshPreferences() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        // Format mode 1 turns the format line off, so full format details are fetched only for the
        // other modes.
        fullMetadataEnabled = PlayingNowPrefs.getFormatInfoMode(activity) != 1;
    }

    private void updateKeepScreenOn() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        // The screen stays on only while both the preference is set and the device is charging;
        // the power broadcasts re-run this check.
        boolean keepScreenOn = PlayingNowPrefs.isKeepScreenOn(activity) && AndroidUtils.isCharging(activity);
        if (debugEnabled) Logger2.verbose(logTag3, "keepScreenOn=" + keepScreenOn);
        AndroidUtils.setKeepScreenOn(activity, keepScreenOn);
    }

    private NextTrackCacheTask metadataTask;

    private com.google.android.gms.ads.AdView adBanner;

    private android.support.v4.view.GestureDetectorCompat gestureDetector;

    /**
     * Static, so the alternation of bounce styles carries across fragment instances.
     */
    private static int bounceCount = 0;
    private void onSwipeLeft() {
        if (debugEnabled) Logger2.verbose("Gestures", "onSwipeImageLeft");
        if (getActivity() == null) return;
        // A left swipe runs animateSwipeLeft, which skips to the next track when the slide-out
        // ends.
        if (albumArtLarge != null) animateSwipeLeft(albumArtLarge);
    }

    private void onSwipeRight() {
        if (debugEnabled) Logger2.verbose("Gestures", "onSwipeRight");
        if (getActivity() == null) return;
        if (albumArtLarge != null) animateSwipeRight(albumArtLarge);
    }

    private void onSwipeUp() {
        if (debugEnabled) Logger2.verbose("Gestures", "onSwipeUp");
        if (getActivity() == null) return;
        if (albumArtLarge != null) animateBounceUp(albumArtLarge);
    }

    private void onSwipeDown() {
        if (debugEnabled) Logger2.verbose("Gestures", "onSwipeDown");
        android.support.v7.app.AppCompatActivity activity = getPlaybackActivity();
        // A downward swipe closes the activity with its shared-element return transition.
        if (activity != null) android.support.v4.app.ActivityCompat.finishAfterTransition(activity);
    }

    private void onTap() {
        if (debugEnabled) Logger2.verbose("Gestures", "onTap");
        startAlbumArtTransition();
    }

    private void animateSwipeRight(final View target) {
        // The image slides right by its own width while fading out over 300 ms.
        final float width = albumArtLarge.getWidth();
        final ObjectAnimator translateOutAnim = ObjectAnimator.ofFloat(target, "translationX", width);
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(target, "alpha", 1f, 0f);
        AnimatorSet goAway = new AnimatorSet();
        goAway.play(translateOutAnim).with(fadeOut);
        goAway.setDuration(300);
        goAway.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The skip happens only after the slide-out has finished, then the image is placed
                // one width to the left, fully transparent, and slides back to the middle while
                // fading in.
                MediaControllerCompat controller = getActiveController();
                if (controller != null) {
                    MediaControllerCompat.TransportControls transportControls = controller.getTransportControls();
                    if (transportControls != null) {
                        transportControls.skipToPrevious();
                    }
                }

                target.setX(0 - width);
                target.setAlpha(0f);
                ObjectAnimator comeBackAnim = ObjectAnimator.ofFloat(target, "translationX", 0f);
                ObjectAnimator fadeIn = ObjectAnimator.ofFloat(target, "alpha", 0f, 1f);
                AnimatorSet comeBack = new AnimatorSet();
                comeBack.setDuration(300);
                comeBack.play(comeBackAnim).with(fadeIn);
                comeBack.start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        goAway.start();
    }

    private void animateSwipeLeft(final View target) {
        final float width = albumArtLarge.getWidth();
        final ObjectAnimator translateOutAnim = ObjectAnimator.ofFloat(target, "translationX", -width);
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(target, "alpha", 1f, 0f);
        AnimatorSet goAway = new AnimatorSet();
        goAway.play(translateOutAnim).with(fadeOut);
        goAway.setDuration(300);
        goAway.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                MediaControllerCompat controller = getActiveController();
                if (controller != null) {
                    MediaControllerCompat.TransportControls transportControls = controller.getTransportControls();
                    if (transportControls != null) {
                        transportControls.skipToNext();
                    }
                }

                // Mirror image of animateSwipeRight: after the skip to the next track, the image
                // comes back in from the right side.
                target.setX(0 + width);
                target.setAlpha(0f);
                ObjectAnimator comeBackAnim = ObjectAnimator.ofFloat(target, "translationX", 0f);
                ObjectAnimator fadeIn = ObjectAnimator.ofFloat(target, "alpha", 0f, 1f);
                AnimatorSet comeBack = new AnimatorSet();
                comeBack.setDuration(300);
                comeBack.play(comeBackAnim).with(fadeIn);
                comeBack.start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        goAway.start();
    }

    private void animateBounceUp(final View differentTarget) {
        // Lifts the view by 1.1 times the album art width, which is enough to move it fully off
        // its resting place.
        final ObjectAnimator up = ObjectAnimator.ofFloat(differentTarget, "translationY", -1.1f * albumArtLarge.getWidth());
        up.setInterpolator(new DecelerateInterpolator(1.0f));
        up.setDuration(300);

        final ObjectAnimator comeBack = ObjectAnimator.ofFloat(differentTarget, "translationY", 0f);
        // bounceCount is read before incrementing: 0 gives BounceInterpolator, 1 gives
        // OvershootInterpolator, 2 bounce again, and so on.
        final TimeInterpolator interpolator = (bounceCount++ % 2 == 1) ?
                new OvershootInterpolator(2.0f) : new BounceInterpolator();
        comeBack.setInterpolator(interpolator);
        comeBack.setStartDelay(900);
        comeBack.setDuration(600);

        final AnimatorSet goAway = new AnimatorSet();
        // before() starts comeBack when up ends; with its 900 ms delay, the view stays raised for
        // almost a second before it drops back over 600 ms.
        goAway.play(up).before(comeBack);
        goAway.start();
    }

    private void startAlbumArtTransition() {
        android.support.v7.app.AppCompatActivity activity = getPlaybackActivity();
        if (activity == null) return;
        if (albumArtLarge == null) return;

        MediaControllerCompat controller = getActiveController();
        if (controller == null) return;

        MediaMetadataCompat meta = controller.getMetadata();
        if (meta == null) return;

        // The custom large-art key is preferred; the description icon URI is only a fallback, and
        // url can still be null when passed on.
        String url = meta.getString("_CUSTOM_METADATA_LARGE_ALBUM_ART_URI_");
        if (url == null) {
            MediaDescriptionCompat description = meta.getDescription();
            if (description != null) {
                Uri uri = description.getIconUri();
                if (uri != null) url = uri.toString();
            }
        }

        // The shared name given with albumArtLarge is the transition name for the full-screen
        // image view.
        BaseMusicApplication.getInstance2().showFullScreenImage(activity, url, albumArtLarge, "playback_transition_image");
    }

    /**
     *
     * @param delta Delta: -1,0, +1
     */
    private void adjustVolume(FragmentActivity activity, int delta) {
        if (debugEnabled) Logger2.verbose(logTag3, "setVolumeFromSeekBar: delta=" + delta);
        if (activity == null) return;

        // If the level or maximum is unknown, no relative step is taken; the route is set to 0 and
        // a re-read is scheduled so the real values arrive.
        if (currentVolume < 0) {
            MediaRouterHelper.getMediaRouter().getSelectedRoute().requestSetVolume(0);
            scheduleVolumeUpdate();
            return;
        }

        if (maxVolume < 0) {
            MediaRouterHelper.getMediaRouter().getSelectedRoute().requestSetVolume(0);
            scheduleVolumeUpdate();
            return;
        }

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (audio == null) return;

        android.support.v7.media.MediaRouter router = MediaRouterHelper.getMediaRouter();
        if (router == null) return;

        android.support.v7.media.MediaRouter.RouteInfo route = router.getSelectedRoute();
        // The relative request is sent even when the predicted level is out of range; the route
        // decides what actually happens at its limits.
        route.requestUpdateVolume(delta);

        final int newVol = currentVolume + delta;
        // Example: at 15 of 15, +1 gives 16, so the popup repeats 15 and the stored level stays.
        // At 5 of 15, +1 gives 6, which is shown, stored and set on the seek bar before the
        // scheduled re-read.
        if ((newVol < 0) || (newVol > maxVolume)) {
            showVolumePopup(activity, currentVolume, currentVolume);

        } else {
            showVolumePopup(activity, newVol, currentVolume);
            currentVolume = newVol;
            if (volumeSeekBar != null) {
                if (debugEnabled)
                    Logger2.verbose(logTag3, "  changing seekbar.progress: from " + volumeSeekBar.getProgress() + " to " + newVol);
                volumeSeekBar.setProgress(newVol);
            }
            scheduleVolumeUpdate();
        }
    }

    /**
     * Called for user seek-bar drags. It sets an absolute level on the selected route, after the
     * upward jump limit below.
     */
    private void setVolumeLevel(FragmentActivity activity, int newLevel) {
        if (debugEnabled) Logger2.verbose(logTag3, "setVolumeFromSeekBar: level=" + newLevel);
        if (activity == null) return;
        if (volumeSeekBar == null) return;

        if (currentVolume < 0) {
            MediaRouterHelper.getMediaRouter().getSelectedRoute().requestSetVolume(0);
            scheduleVolumeUpdate();
            return;
        }

        final AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (audio == null) return;
        final android.support.v7.media.MediaRouter router = MediaRouterHelper.getMediaRouter();
        if (router == null) return;

        android.support.v7.media.MediaRouter.RouteInfo route = router.getSelectedRoute();
        // The seek bar range must match the route's maximum, since progress is sent as a route
        // level; on a mismatch the request is dropped with a toast.
        if (route.getVolumeMax() != volumeSeekBar.getMax()) {
            ToastWrapper.showText(activity, "Internal error: max mismatch", Toast.LENGTH_LONG);
            return;
        }

        // Prevent volume jumping too much
        final int delta = newLevel - currentVolume;
        final int cap = PlayingNowPrefs.getVolumeIncrement(activity);
        // Only increases are capped. Example: level 4, cap 2, dragged to 10 gives delta 6, so 6 is
        // requested; dragging down to 0 passes unchanged.
        if (delta > cap) newLevel = currentVolume + cap;

        route.requestSetVolume(newLevel);

        showVolumePopup(activity, newLevel, currentVolume);

        currentVolume = newLevel;
        // The level is stored before the route confirms it; the re-read two seconds later replaces
        // it with the real value.
        scheduleVolumeUpdate();
    }

    /**
     * Debounced: any pending message 1 is removed before a new one is posted, so a burst of
     * changes gives one re-read two seconds after the last.
     */
    private void scheduleVolumeUpdate() {
        if (volumeHideHandler == null) return;

        final int what = 1;
        final int delay = 2000;
        volumeHideHandler.removeMessages(what);
        volumeHideHandler.sendEmptyMessageDelayed(1, delay);
    }

    private void showVolumePopup(FragmentActivity activity, int newVolume, int oldVolume) {
        // The popup needs the preference and two known levels; an unknown old level, as on the
        // first read, shows nothing.
        if (!PlayingNowPrefs.isShowVolumePopup(activity)) return;
        if (oldVolume < 0) return;
        if (newVolume < 0) return;

        volumePopupFrame.setVisibility(View.VISIBLE);
        volumePopupText.setText(activity.getString(R.string.zmp_volume) + ": " + newVolume);
        // Pending hide messages are removed before new ones at 1 and 2 seconds, so the popup hides
        // at least a second after the latest change.
        volumeHideHandler.removeMessages(2);
        volumeHideHandler.sendEmptyMessageDelayed(2, 1000);
        volumeHideHandler.sendEmptyMessageDelayed(2, 2000);
    }

    private void hideVolumePopup() {
        volumePopupFrame.setVisibility(View.GONE);
    }

    /**
     * Passing -1 for both values makes updateDurationText read the level and maximum from the
     * route.
     */
    private void refreshVolume() {
        updateDurationText(-1, -1);
    }

    private void updateDurationText(int vol, int volMax) {
        if (debugEnabled) Logger2.verbose(logTag3, "upateVolumeInfo: vol=" + vol + ", max=" + volMax);

        FragmentActivity activity = getActivity();
        if (activity == null) return;

        // A level below 0 or a maximum below 1 counts as unknown. The route then supplies both,
        // and if there is no router they stay as passed.
        if ((vol < 0) || (volMax < 1)) {
            if (debugEnabled) Logger2.verbose(logTag3, "  getting vol info from route");

            android.support.v7.media.MediaRouter router = MediaRouterHelper.getMediaRouter();
            if (router != null) {
                android.support.v7.media.MediaRouter.RouteInfo route = router.getSelectedRoute();
                // The default and Bluetooth routes play through the device, so the music stream
                // level from AudioManager is used there instead of the route's own value.
                if (route.isDefault() || route.isBluetooth()) {
                    AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                    if (audio != null) {
                        vol = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                        volMax = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    }
                } else {
                    int connectionState = route.getConnectionState();
                    // 2 means the route is connected
                    if (connectionState == 2) {
                        vol = route.getVolume();
                        if (debugEnabled) Logger2.verbose(logTag3, "    connected=true");
                    } else {
                        vol = -1;
                        if (debugEnabled) Logger2.verbose(logTag3, "    connected=false");
                    }
                    // The maximum is taken from the route even when it is not connected; only the
                    // level is set to -1 then.
                    volMax = route.getVolumeMax();
                }
            }
            if (debugEnabled) Logger2.verbose(logTag3, "    vol=" + vol + ", max=" + volMax);
        }

        // Only an actual change shows the popup; showVolumePopup also skips it when either level
        // is negative.
        if (currentVolume != vol) {
            showVolumePopup(activity, vol, currentVolume);
        }
        currentVolume = vol;
        maxVolume = volMax;

        if (volumeSeekBar != null) {
            // A negative maximum at this point trips assertFail and falls back to 100, so the seek
            // bar never gets a negative range.
            if (volumeSeekBar.getMax() != volMax) {
                if (volMax < 0) {
                    BaseApplication.assertFail();
                    volMax = 100;
                }
                if (debugEnabled)
                    Logger2.verbose(logTag3, "  changing seekbar.max from " + volumeSeekBar.getMax() + " to " + volMax);
                volumeSeekBar.setMax(volMax);
            }
            // An unknown level shows as 0 on the seek bar, while currentVolume keeps -1 so the
            // volume methods still treat it as unknown.
            final int newProgress = (vol >= 0) ? vol : 0;
            if (volumeSeekBar.getProgress() != newProgress) {
                if (debugEnabled)
                    Logger2.verbose(logTag3, "  changing seekbar.progress from " + volumeSeekBar.getProgress() + " to " + newProgress);
                volumeSeekBar.setProgress((vol < 0) ? 0 : newProgress);
            }
        }
    }

    /**
     * Mode 1 hides the whole lower button group. Otherwise both buttons show, and the seek bar
     * shows only in mode 3; it is INVISIBLE, not GONE, so it still takes its space.
     */
    private void updateControlVisibility() {
        View topView = getView();
        if (topView == null) return;
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        int volumeControls = PlayingNowPrefs.getVolumeControls(activity);
        boolean visible = volumeControls != 1;
        ViewGroup buttonGroup = ((ViewGroup) topView.findViewById(
                R.id.include_playback_item_lower_buttons_group));

        if (visible) {
            volumeDownButton.setVisibility(View.VISIBLE);
            volumeUpButton.setVisibility(View.VISIBLE);
            volumeSeekBar.setVisibility((volumeControls == 3) ? View.VISIBLE : View.INVISIBLE);
        }
        buttonGroup.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void updateAlbumArtWeight() {
        View topView = getView();
        if (topView == null) return;

        FragmentActivity activity = getActivity();
        if (activity == null) return;

        ImageView image = (ImageView) getView()
                .findViewById(R.id.playback_fragment_album_art_large);
        // Sizes 2 to 5 map to weights 0, 30, 60 and 90. Size 1 picks one automatically, and any
        // other value leaves the layout untouched.
        int imageSize = PlayingNowPrefs.getForegroundImageSize(activity);
        if (imageSize == 1) {
            imageSize = 5;
            // On small portrait screens, shrink the image when extra rows take up space
            if (isSmallScreen && !isLandscape) {
                int increment = 0;
                if (PlayingNowPrefs.isShowAlbum(activity)
                        || PlayingNowPrefs.isShowYear(activity)) {
                    increment += 2;
                }
                if (PlayingNowPrefs.getVolumeControls(activity) == 3) {
                    increment += 3;
                }
                if (PlayingNowPrefs.getVolumeControls(activity) == 2) {
                    increment += 2;
                }
                if (PlayingNowPrefs.getFormatInfoMode(activity) != 1) {
                    increment += 1;
                }
                if (BluetoothHelper.isAudioConnected()) {
                    increment += 3;
                }
                // Example: album shown (2) plus volume seek bar (3) gives 5, so size 3 is used;
                // format line alone (1) stays below 3, so size 4 is used.
                imageSize = (increment < 3) ? 4 : 3;
            }
        }

        // -1 marks an unmapped size; the check below skips the layout change in that case.
        float weight = -1.0f;
        switch (imageSize) {
            case 2:
                weight = 0f;
                break;
            case 3:
                weight = 30f;
                break;
            case 4:
                weight = 60f;
                break;
            case 5:
                weight = 90f;
                break;
            default:
                break;
        }

        if (weight > -0.5f) {
            LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) image.getLayoutParams();
            if (isLandscape) {
                float largestWeight = activity.getResources().getInteger(R.integer.playback_largeimage_landscape_largest_weight);
                // In landscape the weight is scaled against the resource maximum, so size 5 gets
                // the full largest weight. Only size 2 gives the side spacers weight 10 each,
                // centring a hidden image.
                layout.weight = largestWeight * weight / 90.0f;
                FrameLayout leftSpacer = (FrameLayout) topView.findViewById(R.id.playback_fragment_lhs_spacer);
                FrameLayout rightSpacer = (FrameLayout) topView.findViewById(R.id.playback_fragment_rhs_spacer);
                if (leftSpacer != null && rightSpacer != null) {
                    float spacerWeight = (imageSize == 2)
                            ? 10 : 0;
                    LinearLayout.LayoutParams lhsLayout = (LinearLayout.LayoutParams) leftSpacer.getLayoutParams();
                    lhsLayout.weight = spacerWeight;
                    LinearLayout.LayoutParams rhsLayout = (LinearLayout.LayoutParams) rightSpacer.getLayoutParams();
                    rhsLayout.weight = spacerWeight;
                }
            } else {
                // In portrait the scale tops out at 30. Example: size 3 gives weight 30 * 30 / 90
                // = 10.
                layout.weight = 30 * weight / 90.0f;
            }
        }
    }

    /**
     * Shows the icon only while a bookmark is saved for the entry; the icon itself only reports
     * the position when clicked.
     */
    private void updateBookmarkIcon(AudioEntry audioEntry) {
        boolean hasMark = BookmarkManager.hasSavedBookmark(BaseApplication.getAppContext(), audioEntry);
        bookmarkIcon.setVisibility(hasMark ? View.VISIBLE : View.GONE);
    }

    /**
     * Turns gestures on the large album art into actions: a confirmed single tap opens the
     * full-screen image and a fling is classified by its dominant direction.
     */
    class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent hitEvent) {
            // Returning true from onDown is what lets the detector go on to report flings and
            // confirmed taps.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent hitEvent) {
            onTap();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent hitEvent, MotionEvent touchEvent, float Vx, float Vy) {
            if (debugEnabled) Logger2.verbose("Gestures", "--------------------------------------------------------------");
            if (debugEnabled) Logger2.verbose("Gestures", "onFling: " + hitEvent.toString() + touchEvent.toString());
            if (debugEnabled) Logger2.verbose("Gestures", "onFling: Vx=" + Vx + ", Vy=" + Vy);

            // Distances come from the start and end points of the fling, not from its velocities,
            // which are only logged.
            final float distanceX = touchEvent.getX() - hitEvent.getX();
            final float distanceY = touchEvent.getY() - hitEvent.getY();
            final float absDistanceX = Math.abs(distanceX);
            final float absDistanceY = Math.abs(distanceY);
            if (absDistanceX > absDistanceY) {
                // A horizontal swipe needs over 100 pixels and more than twice the vertical
                // distance. Example: dx 150, dy 50 gives ratio 3, so a right swipe; dx 150, dy 90
                // is ignored. A zero cross distance yields an infinite ratio, which passes.
                if ((absDistanceX > 100) && (absDistanceX / absDistanceY > 2)) {
                    if (distanceX > 0) onSwipeRight(); else onSwipeLeft();
                } else {
                    Logger2.verbose("Gestures",
                            "Ignoring: absDistanceX=" + absDistanceX + ", ratio=" +
                                    (absDistanceX / absDistanceY));
                }
            } else {
                if ((absDistanceY > 100) &&  (absDistanceY / absDistanceX > 2)) {
                    // Downward closes the activity and upward plays the bounce animation, under
                    // the same 100-pixel and ratio-of-2 test as the horizontal case.
                    if (distanceY > 0) onSwipeDown(); else onSwipeUp();
                } else {
                    Logger2.verbose("Gestures",
                            "Ignoring: absDistanceY=" + absDistanceY + ", ratio=" +
                                    (absDistanceY / absDistanceX));
                }
            }
            // The fling is always reported as consumed, including the ignored ones.
            return true;
        }
    }
}
