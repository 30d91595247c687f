/*
 * Picks and sets the play-state icon for a row's ImageView. updateIcon decides whether the row's
 * item is the controller's current media by comparing ids. resolveStateIcon maps the controller's
 * playback state to one of five state codes, and applyIcon draws the drawable for that code.
 * applyIcon also stores the code as a view tag, so redrawing a row whose state has not changed
 * does nothing. Because it touches the ImageView, these methods belong on the UI thread.
 */
package com.evdelin.accounts;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.ImageView;

import com.evdelin.app.radio.R;
import com.evdelin.media.model.AudioEntry;

public class MediaIcons {

    /**
     * These codes are stored as view tags and compared for equality, so each must stay distinct.
     */
    private static final int STATE_ICON_NOT_CURRENT = 1;
    private static final int STATE_ICON_CURRENT_IDLE = 2;
    private static final int STATE_ICON_PLAYING = 3;
    private static final int STATE_ICON_BUFFERING = 4;
    private static final int STATE_ICON_ERROR = 5;

    public static void updateIcon(final android.support.v7.app.AppCompatActivity activity, final ImageView imageView, MediaControllerCompat controller, final AudioEntry item) {
        final boolean isCurrentItem = isCurrentItem(controller, item);
        updateIconWithState(activity, imageView, controller, isCurrentItem, item.getTitle());
    }

    public static void updateIconWithState(final android.support.v7.app.AppCompatActivity activity, final ImageView imageView, MediaControllerCompat controller, boolean isCurrentItem, String channelUriForDebug) {
        int stateTag = resolveStateIcon(controller, isCurrentItem);
        applyIcon(activity, imageView, stateTag, channelUriForDebug);
    }

    private static void applyIcon(final android.support.v7.app.AppCompatActivity activity, final ImageView imageView, int stateTag, String channelUriForDebug) {
        // the last applied state is cached on the view to avoid restarting animations
        Integer old = (Integer) imageView.getTag(R.id.tag_mediaitem_state_cache);
        // The Integer is unboxed for the comparison. A row already showing PLAYING therefore keeps
        // its running animation instead of restarting it on every rebind. Any code that sets this
        // view's drawable elsewhere must also reset the tag, or the next call may skip the update.
        if (old != null && old == stateTag)
            return;

        switch (stateTag) {
            case STATE_ICON_NOT_CURRENT: {
                imageView.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(imageView.getContext(), R.drawable.ic_play_arrow_black_36dp));
                break;
            }
            case STATE_ICON_CURRENT_IDLE: {
                imageView.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(imageView.getContext(), R.drawable.ic_equalizer1_white_36dp));
                break;
            }
            case STATE_ICON_ERROR: {
                // Drawables loaded from one resource share state, so the icon is wrapped and
                // mutated before tinting. Without this, the red tint would also colour the idle
                // icon on other rows.
                Drawable d = android.support.v4.graphics.drawable.DrawableCompat.wrap(android.support.v4.content.ContextCompat.getDrawable(imageView.getContext(), R.drawable.ic_equalizer1_white_36dp));
                android.support.v4.graphics.drawable.DrawableCompat.setTint(d.mutate(), android.support.v4.content.ContextCompat.getColor(imageView.getContext(), android.R.color.holo_red_dark));
                imageView.setImageDrawable(d);
                break;
            }
            case STATE_ICON_BUFFERING: {

                // This cast requires the resource to be an animation-list, otherwise a
                // ClassCastException is thrown. It loads with the activity context, unlike the
                // other branches.
                AnimationDrawable d = (AnimationDrawable) android.support.v4.content.ContextCompat.getDrawable(activity, R.drawable.buffering_animation);
                imageView.setImageDrawable(d);
                // Passing restart=true resets the animation to its first frame, so start() plays
                // it from the beginning.
                d.setVisible(false, true);
                d.start();
                break;
            }
            case STATE_ICON_PLAYING: {
                Drawable d = android.support.v4.content.ContextCompat.getDrawable(imageView.getContext(), R.drawable.ic_equalizer_white_36dp);
                imageView.setImageDrawable(d);
                d.setVisible(false, true);
                // The equalizer drawable animates only if it is Animatable; a static drawable is
                // simply shown.
                if (d instanceof Animatable)
                    ((Animatable) d).start();
                break;
            }
            // Any code not listed above falls back to the play arrow.
            default: {
                imageView.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(imageView.getContext(), R.drawable.ic_play_arrow_black_36dp));
                break;
            }

        }

        // The tag is written only after the drawable is set, so the cache always reflects what the
        // view shows.
        imageView.setTag(R.id.tag_mediaitem_state_cache, stateTag);
    }

    /**
     * Returns true only when the controller, its metadata, the description and the media id are
     * all non-null and the media id equals the item's unique id. If any link is missing, the item
     * counts as not current.
     */
    private static boolean isCurrentItem(MediaControllerCompat controller, AudioEntry item) {
        if (controller != null) {
            MediaMetadataCompat currentMetadata = controller.getMetadata();
            if (currentMetadata != null) {
                MediaDescriptionCompat currentDescription = currentMetadata.getDescription();
                if (currentDescription != null) {
                    String curId = currentDescription.getMediaId();
                    String itemId = item.getUniqueId();
                    if (curId != null && curId.equals(itemId)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Examples: a non-current item is NOT_CURRENT whatever the state. For the current item, a null
     * state gives ERROR, PLAYING gives PLAYING, BUFFERING gives BUFFERING, and PAUSED or STOPPED
     * gives CURRENT_IDLE.
     */
    private static int resolveStateIcon(MediaControllerCompat controller, boolean isCurrentItem) {
        int stateTag = STATE_ICON_NOT_CURRENT;
        if (isCurrentItem && controller != null) {
            PlaybackStateCompat state = controller.getPlaybackState();

            // A missing playback state is shown the same way as an error.
            if (state == null || state.getState() == PlaybackStateCompat.STATE_ERROR) {
                stateTag = STATE_ICON_ERROR;
            } else if (state.getState() == PlaybackStateCompat.STATE_PLAYING) {
                stateTag = STATE_ICON_PLAYING;
            } else if (state.getState() == PlaybackStateCompat.STATE_BUFFERING) {
                stateTag = STATE_ICON_BUFFERING;
            } else {
                stateTag = STATE_ICON_CURRENT_IDLE;
            }
        }
        return stateTag;
    }
}
