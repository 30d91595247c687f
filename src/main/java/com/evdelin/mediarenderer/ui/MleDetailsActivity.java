package com.evdelin.mediarenderer.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.TextView;

import com.evdelin.activity.ThemedActivity;
import com.evdelin.media.model.AudioEntry;
import com.evdelin.media.model.MediaNode;
import com.evdelin.media.model.Track;
import com.evdelin.mediarenderer.R;
import com.evdelin.queue2.QueueItem;
import com.evdelin.util2.TimeUtil;

/**
 * Details of one library item or queued song: its title, artist, album, format and location.
 */
public class MleDetailsActivity extends ThemedActivity {
    /**
     * The item the next screen shows: library items are not parcelable, so start() leaves it here.
     */
    private static MediaNode shownNode;

    public static void start(AppCompatActivity activity, QueueItem queueItem) {
        start(activity, queueItem.getTrack());
    }

    public static void start(AppCompatActivity activity, MediaNode node) {
        shownNode = node;
        activity.startActivity(new Intent(activity, MleDetailsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setUpLayout(savedInstanceState, R.layout.activity_mle_details, R.id.toolbar, R.string.screens_song_details, false);
        MediaNode node = shownNode;
        if (node == null) {
            finish();
            return;
        }
        StringBuilder text = new StringBuilder();
        // MediaNode.getLabel() is the subtitle (the artist of a song).
        appendLine(text, "Title", node.getTitle());
        appendLine(text, "Artist", node.getLabel());
        if (node instanceof AudioEntry) {
            AudioEntry entry = (AudioEntry) node;
            appendLine(text, "Album", entry.getAlbum());
            appendLine(text, "Composer", entry.getComposer());
            // As the rest of the app reads them: the genre is the media class, the year the creator,
            // the length getSizeBytes() in seconds, the format the description of the selected or
            // else the first resource (getAlbumName())
            appendLine(text, "Genre", entry.getMediaClass());
            appendLine(text, "Year", entry.getCreator());
            if (entry.getSizeBytes() > 0) {
                appendLine(text, "Duration", TimeUtil.formatDuration(entry.getSizeBytes()));
            }
            appendLine(text, "Format", entry.getAlbumName());
            Track track = entry.getSelectedResource();
            if (track != null) {
                appendLine(text, "Type", track.getMimeType());
                appendLine(text, "Location", track.getUriEntry() == null ? null : String.valueOf(track.getUriEntry().getUri()));
            }
        }
        appendLine(text, "Source", String.valueOf(node.getDeviceId()));
        ((TextView) findViewById(R.id.activity_mle_details_text)).setText(text.toString());
    }

    private static void appendLine(StringBuilder text, String label, String value) {
        if (!TextUtils.isEmpty(value)) {
            text.append(label).append(": ").append(value).append('\n');
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
