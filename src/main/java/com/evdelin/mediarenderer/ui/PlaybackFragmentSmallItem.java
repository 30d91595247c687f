/*
 * Shows a compact playback bar that switches between a track row with controls and a message area,
 * depending on whether the shared queue has tracks. Tapping the bar opens the now playing screen,
 * using the album art as a shared element when possible. Tapping the message area either starts
 * random songs or opens now playing. After the first visible layout the seek bar is moved up by
 * half its height. A static flag shared by all instances makes test builds start random playback
 * once per process.
 */
package com.evdelin.mediarenderer.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evdelin.app.BaseApplication;
import com.evdelin.browse.BaseMusicApplication;
import com.evdelin.mediarenderer.R;
import com.evdelin.queue.PlayerController;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.Strings;

public class PlaybackFragmentSmallItem extends PlaybackFragmentBase2
{
    public static final String TAG = PlaybackFragmentSmallItem.class.getSimpleName();
    /**
     * Evaluated once when the class loads; it only gates verbose logging of the seek bar layout
     * params.
     */
    private static final boolean DEBUG3 = BaseApplication.isDebugBuild();

    private View mainView;
    View trackWrapper;
    View messageWrapper2;
    View playbackControlsWrapper;
    private View separatorView;
    View expandArrow;

    private boolean isLandscape;

    /**
     * Static, so it survives fragment recreation: test builds trigger random playback only for the
     * first view created in the process.
     */
    private static boolean autoExpanded;

    @Override
    protected int getContentViewId()
    {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.playback_fragment_smallitem, container, false);

        v.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clicks that arrive after the fragment has detached are ignored.
                if (getActivity() == null)
                {
                    return;
                }
                AppCompatActivity pa = getPlaybackActivity();
                if (pa == null)
                {
                    return;
                }
                onServerChanged(pa);
            }
        });

        mainView = v.findViewById(R.id.playback_fragment_smallitem_main);
        trackWrapper = v.findViewById(R.id.playback_fragment_track_wrapper);
        playbackControlsWrapper = v.findViewById(R.id.playback_fragment_playback_controls_wrapper);
        expandArrow = v.findViewById(R.id.playback_fragment_expand_arrow);
        separatorView = v.findViewById(R.id.playback_fragment_smallitem_seperator);

        // Read on each view creation; togglePlayPause uses it to show the separator only in
        // landscape.
        isLandscape = getResources().getBoolean(R.bool.is_landscape);

        messageWrapper2 = v.findViewById(R.id.playback_fragment_smallitem_message_wrapper);
        messageWrapper2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppCompatActivity pa = getPlaybackActivity();
                if (pa == null) { return; }
                // The random-tracks button is visible only in the empty-queue state with a media
                // server present, so the message tap starts random playback; otherwise it opens
                // now playing.
                if (randomTracksButton != null && randomTracksButton.getVisibility() == View.VISIBLE)
                {
                    playRandomSongs((FragmentActivity) pa);
                }
                else
                {
                    onServerChanged(pa);
                }
            }
        });

        return v;
    }

    private void onServerChanged(AppCompatActivity pa)
    {
        ImageView transitionView = null;
        String transitionName = null;
        // A shared-element transition is used only when transitions are enabled globally and both
        // the track row and the album art are visible; otherwise null view and name are passed and
        // now playing opens without one.
        if (PlaybackActivity.sharedElementTransitionsEnabled
                && trackWrapper != null
                && trackWrapper.getVisibility() == View.VISIBLE
                && albumArtIcon != null && albumArtIcon.getVisibility() == View.VISIBLE)
        {
            transitionView = albumArtIcon;
            transitionName = "playback_transition_image";
        }

        BaseMusicApplication.openNowPlaying(pa, transitionView, transitionName, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if (subtitleText != null)
        {
            subtitleText.setSelected(true);
        }

        // Sets the main view and seek bar visibility from the queue size before the first layout.
        togglePlayPause();
        seekBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // While the main view is hidden, the listener stays registered and waits for a
                // layout in which the bar is shown, so the seek bar has a real height.
                if (mainView == null || mainView.getVisibility() != View.VISIBLE)
                {
                    return;
                }
                // Removed before measuring, so the margin is applied at most once per view.
                seekBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int h = seekBar.getHeight();
                // Heights of 10 or less are left alone. For example, h = 30 becomes 28 and gives a
                // top margin of -14.
                if (h > 10)
                {
                    // Shift the seek bar up by half its height so it sits across the top edge
                    RelativeLayout.LayoutParams lp =
                            (RelativeLayout.LayoutParams) seekBar.getLayoutParams();
                    if (DEBUG3)
                    {
                        Logger2.verbose(TAG, "lp=" + lp);
                    }
                    h = h - 2;
                    int topMargin = (-1) * (h / 2);
                    lp.setMargins(lp.leftMargin, topMargin, lp.rightMargin, lp.bottomMargin);
                    seekBar.setLayoutParams(lp);
                }
            }
        });

        // Only test builds reach this, and only while the static flag is still unset.
        if (BaseApplication.isTestBuild() && !autoExpanded)
        {
            autoExpanded = true;
            AppCompatActivity pa = getPlaybackActivity();
            if (pa != null)
            {
                playRandomSongs((FragmentActivity) pa);
            }
        }
    }

    @Override
    protected void onMetadataChanged(MediaMetadataCompat metadata)
    {
        super.onMetadataChanged(metadata);
        // Radio track info in the custom metadata key takes precedence over the description
        // subtitle. With no description, the subtitle keeps its old text; with a description whose
        // subtitle is null, the text is set to null.
        if (subtitleText != null && metadata != null)
        {
            String radioTrackInfo = metadata.getString(
                    "_CUSTOM_METADATA_CURRENT_RADIO_TRACK_INFO_");
            if (!Strings.isNullOrEmpty(radioTrackInfo))
            {
                subtitleText.setText(radioTrackInfo);
            }
            else
            {
                MediaDescriptionCompat desc = metadata.getDescription();
                CharSequence subtitle = desc == null ? null : desc.getSubtitle();
                if (desc != null)
                {
                    subtitleText.setText(subtitle);
                }
            }
        }
    }

    @Override
    protected void onMediaDescriptionChanged(
            MediaDescriptionCompat description, String musicId)
    {
        super.onMediaDescriptionChanged(description, musicId);
        if (trackWrapper != null && messageWrapper2 != null)
        {
            int queueSize = PlayerController.getInstance().getQueueSize();
            // A non-empty queue shows the track row, arrow and controls and hides the message
            // area; an empty queue does the reverse.
            if (queueSize > 0)
            {
                expandArrow.setVisibility(View.VISIBLE);
                trackWrapper.setVisibility(View.VISIBLE);
                messageWrapper2.setVisibility(View.GONE);
                playbackControlsWrapper.setVisibility(View.VISIBLE);
            }
            else
            {
                // In the empty-queue branch, the expand arrow and controls are hidden.
                expandArrow.setVisibility(View.GONE);
                playbackControlsWrapper.setVisibility(View.GONE);
                trackWrapper.setVisibility(View.GONE);
                messageWrapper2.setVisibility(View.VISIBLE);
                if (randomTracksButton != null)
                {
                    // The random-tracks button is offered only when a media server exists, and its
                    // label is refreshed each time it is shown.
                    boolean hasServer = hasMediaServer();
                    randomTracksButton.setVisibility(hasServer ? View.VISIBLE : View.GONE);
                    if (hasServer)
                    {
                        updateRandomButtonText();
                    }
                }
            }
            // This can reveal the main view once the queue gains tracks, but it does nothing once
            // the main view is already visible.
            togglePlayPause();
        }
        else
        {
            // Reached only when the wrapper views are missing, that is before onCreateView has
            // run.
            BaseApplication.assertFail();
        }
    }

    @Override
    protected int getFeedbackWrapperId()
    {
        return R.id.playback_fragment_smallitem_feedback_wrapper;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The label is refreshed on resume only while the button is visible.
        if (randomTracksButton != null && randomTracksButton.getVisibility() == View.VISIBLE)
        {
            updateRandomButtonText();
        }
    }

    private void togglePlayPause()
    {
        if (mainView == null || seekBar == null)
        {
            return;
        }
        // Once the bar is visible this method changes nothing, so repeated calls never hide it.
        if (mainView.getVisibility() == View.VISIBLE)
        {
            return;
        }

        int queueSize = PlayerController.getInstance().getQueueSize();
        boolean haveTracks = queueSize > 0;

        mainView.setVisibility(haveTracks ? View.VISIBLE : View.GONE);
        seekBar.setVisibility(haveTracks ? View.VISIBLE : View.GONE);

        // The separator appears only when there are no tracks and the layout is landscape; in
        // every other case it is gone.
        boolean showSeparator = !haveTracks && isLandscape;
        separatorView.setVisibility(showSeparator ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean supportsSmallScreen()
    {
        // Always reports support for small screens and hides shuffle and repeat, for every
        // instance.
        return true;
    }

    @Override
    public boolean hidesShuffleRepeat()
    {
        return true;
    }
}
