/*
 * Renders a single track row. `create` inflates the layout, wires the drag handle and finds the
 * views; the track number view is only found in debug builds. `bindTrack` fills in the title, a
 * label-and-album description, a play or equaliser icon depending on whether the row matches the
 * player's next song, and a coloured status dot. The dot's colour comes from the track's resolve
 * status and its playback token, and tapping it shows a dialog of track details. The three status
 * drawables are static: they are built on the first bind and shared by every row.
 */
package com.evdelin.mediarenderer.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdelin.app.BaseApplication;
import com.evdelin.dialog.DialogHelper;
import com.evdelin.media.model.AudioEntry;
import com.evdelin.media.model.Track;
import com.evdelin.accounts.MediaIcons;
import com.evdelin.mediarenderer.R;
import com.evdelin.queue.PlayerController;
import com.evdelin.queue2.Entry;
import com.evdelin.queue2.QueueItem;
import com.evdelin.util2.Logger2;

public class TrackViewHolder extends QueueViewHolder {

    private static final String TAG = Logger2.tagFor(TrackViewHolder.class);

    TextView trackNumberView;
    ImageView handleView;
    ImageView playEqView;
    TextView titleView;
    TextView descriptionView;
    ImageView statusView;

    public TrackViewHolder(View itemView) {
        super(itemView);
    }

    public static TrackViewHolder create(ViewGroup parent, final OnStartDragListener dragListener) {
        View view;
        LayoutInflater inflater;
        final Context context = parent.getContext();
        inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.playback_queueitem_track, parent, false);

        final TrackViewHolder holder = new TrackViewHolder(view);
        // Outside debug builds `trackNumberView` stays null, and `bindTrack` checks for that to
        // skip the number.
        if (BaseApplication.isDebugBuild()) {
            holder.trackNumberView = (TextView) view.findViewById(R.id.playback_media_list_item_track_number);
        }
        holder.handleView = (ImageView) view.findViewById(R.id.playback_media_list_item_handle);
        // Same handle behaviour as container rows: `ACTION_DOWN` starts a drag, and returning
        // false leaves the touch unconsumed.
        holder.handleView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (android.support.v4.view.MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    dragListener.onStartDrag(holder);
                }
                return false;
            }
        });
        holder.playEqView = (ImageView) view.findViewById(R.id.playback_media_list_item_play_eq);
        holder.titleView = (TextView) view.findViewById(R.id.playback_media_list_item_title);
        holder.descriptionView = (TextView) view.findViewById(R.id.playback_media_list_item_description);
        holder.statusView = (ImageView) view.findViewById(R.id.playback_media_list_item_playback_status);

        return holder;
    }


    @Override
    public void bind(android.support.v7.app.AppCompatActivity activity, Entry entry, View.OnClickListener clickListener) {
        // Only `QueueItem` entries are valid here. Any other entry is logged and reported through
        // `assertFail`, and the row is not rebound.
        if (entry instanceof QueueItem) {
            bindTrack(activity, (QueueItem) entry, clickListener);
        } else {
            Logger2.error(TAG, "oops");
            BaseApplication.assertFail();
        }
    }

    public void bindTrack(android.support.v7.app.AppCompatActivity activity, QueueItem entity, View.OnClickListener clickListener) {
        String title;
        String description;

        // The icons load lazily with the first activity bound. Only `okIcon` is checked, so if
        // that drawable could not be loaded, `loadIcons` runs again on each bind.
        if (okIcon == null) {
            loadIcons(activity);
        }

        AudioEntry mediaItem = entity.getTrack();
        if (trackNumberView != null) {
            long modifiedTime = mediaItem.getModifiedTime();
            // A modified time of zero or below shows "?". Any other value is shown as its plain
            // number.
            trackNumberView.setText(modifiedTime <= 0L ? "?" : modifiedTime +"");
        }

        title = mediaItem.getTitle();
        titleView.setText(title);

        description = mediaItem.getLabel();
        // A null label leaves the whole description null, and the album is appended only when a
        // label exists. Label "X" and album "Y" give "X - Y".
        if (description != null) {
            StringBuilder sb = new StringBuilder(description);
            if (!TextUtils.isEmpty(mediaItem.getAlbum())) {
                sb.append(" - ").append(mediaItem.getAlbum());
            }
            description = sb.toString();
        }
        descriptionView.setText(description);

        // Debug builds allow up to ten lines and append the queue item id, the selected playable
        // resource and the stream source, or a null marker for either.
        if (BaseApplication.isDebugBuild()) {
            descriptionView.setMaxLines(10);
            descriptionView.append(" (qItemId=" + entity.getId() + ")");
            final Track bestMatch = entity.getTrack().getSelectedResource();
            if (bestMatch != null) {
                descriptionView.append("\nPlayable Resource: " + bestMatch.getDescription() + " : " + bestMatch.getUriEntry().getUri().toString());
            }
            else {
                descriptionView.append("\nPlayable Resource: " + " null");
            }

            QueueItem.StreamSource params;
            if ((params = entity.getSource()) != null) {
                descriptionView.append("\nRendererParams: uri=" + params.getUri().toString()
                        + ", mimeType=" + params.getMimeType()
                        + ", protocolInfo=" + params.getQualifier()
                        + ", size=" + params.getSize());
            }
            else {
                descriptionView.append("\nRendererParams=null");
            }
        }

        Entry next = PlayerController.getInstance().getNextSong();
        // The row counts as current when its id equals that of the player's next song. With no
        // next song, no row is current.
        boolean isCurrentTrack = (next != null && next.getId() == entity.getId());

        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);

        MediaIcons.updateIconWithState(activity, playEqView, controller, isCurrentTrack, entity.getName());

        // A keyed tag stores the track for the click listener and leaves the view's plain tag
        // unused.
        playEqView.setTag(R.id.tag_mediaitem_track, mediaItem);
        playEqView.setOnClickListener(clickListener);

        Drawable bitmap = null;
        boolean isVisible = false;

        // Any resolve status not listed here leaves the dot hidden with no drawable. An
        // unresolvable track shows orange, and a selection error shows red.
        switch (mediaItem.getResolveStatus()) {
            case NO_PLAYABLE_FORMAT_FOUND:
                isVisible = true;
                bitmap = warningIcon;
                break;
            case RESOURCE_SELECTION_ERROR:
                isVisible = true;
                bitmap = errorIcon;
                break;
            case OK:
                // A successful resolve shows the green dot only in debug builds.
                isVisible = BaseApplication.isDebugBuild();
                bitmap = okIcon;
                break;

        }

        String playbackToken = entity.getPlaybackToken();
        // A non-null playback token overrides the resolve status and forces the red dot to show.
        if (playbackToken != null) {
            isVisible = true;
            bitmap = errorIcon;
        }

        // `INVISIBLE` rather than `GONE` keeps the dot's space, so text alignment stays the same
        // across rows.
        statusView.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        statusView.setImageDrawable(bitmap);
        // The listener reads the item back from this tag at click time, and returns early if the
        // tag is missing.
        statusView.setTag(entity);
        statusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QueueItem queueItem = (QueueItem) v.getTag();
                if (queueItem == null) {
                    return;
                }

                AudioEntry mediaItem = queueItem.getTrack();
                final CharSequence playbackToken = queueItem.getPlaybackToken();
                // Each missing piece adds nothing to the message. A token "T", no release date and
                // album "A" give "T\nA". The artist line is added only in debug builds.
                String message = (playbackToken != null) ? playbackToken.toString()+"\n" : "";

                final CharSequence releaseDate = mediaItem.getReleaseDate();
                message += (releaseDate != null) ? releaseDate.toString()+"\n" : "";

                final CharSequence albumName = mediaItem.getAlbumName();
                message += (!TextUtils.isEmpty(albumName)) ? albumName.toString() : "";

                if (BaseApplication.isDebugBuild() && mediaItem.getArtistName() != null) {
                    message += "\n"+mediaItem.getArtistName();
                }

                DialogHelper.showMessage(v.getContext(), message);
            }
        });
    }

    /**
     * Shared by all track rows and set by `loadIcons`. Each stays null if its drawable could not
     * be loaded.
     */
    private static Drawable errorIcon;
    private static Drawable okIcon;
    private static Drawable warningIcon;

    // Builds red, green and orange tinted copies of the presence icon for the status indicator.
    public static void loadIcons(Context context) {
        Drawable drawable;

        // Each icon gets its own drawable, wrapped and mutated before tinting. `mutate` gives it
        // separate state, so the red, green and orange tints do not leak into each other or into
        // other uses of the system drawable.
        drawable = android.support.v4.content.ContextCompat.getDrawable(context, android.R.drawable.presence_online);
        if (drawable != null) {
            errorIcon = android.support.v4.graphics.drawable.DrawableCompat.wrap(drawable);
            android.support.v4.graphics.drawable.DrawableCompat.setTint(errorIcon.mutate(), android.support.v4.content.ContextCompat.getColor(context, android.R.color.holo_red_light));
        }

        drawable = android.support.v4.content.ContextCompat.getDrawable(context, android.R.drawable.presence_online);
        if (drawable != null) {
            okIcon = android.support.v4.graphics.drawable.DrawableCompat.wrap(drawable);
            android.support.v4.graphics.drawable.DrawableCompat.setTint(okIcon.mutate(), android.support.v4.content.ContextCompat.getColor(context, android.R.color.holo_green_light));
        }

        drawable = android.support.v4.content.ContextCompat.getDrawable(context, android.R.drawable.presence_online);
        if (drawable != null) {
            warningIcon = android.support.v4.graphics.drawable.DrawableCompat.wrap(drawable);
            android.support.v4.graphics.drawable.DrawableCompat.setTint(warningIcon.mutate(), android.support.v4.content.ContextCompat.getColor(context, android.R.color.holo_orange_light));
        }
    }

}
