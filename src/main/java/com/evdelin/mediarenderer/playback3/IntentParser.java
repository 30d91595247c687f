/*
 * Turns an incoming view or share intent into an intent for MusicService, and on the service side
 * turns that intent back into a one-track browse node. createServiceIntent gathers URIs from the
 * intent data or from the extras, through extractFromBundle, the extractFrom* helpers and toUri.
 * It takes persistable read permission when the sender offers it, then repackages the URIs as an
 * ACTION_SEND_MULTIPLE intent under EXTRA_STREAM. getSharedTrack reads that EXTRA_STREAM list
 * back, so both methods depend on that key and on every element being a Uri.
 */
package com.evdelin.mediarenderer.playback3;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.evdelin.app.BaseApplication;
import com.evdelin.browse.EmptyMediaLibrary;
import com.evdelin.http.UriEntry;
import com.evdelin.http.UriUtils;
import com.evdelin.media.FormatDetector;
import com.evdelin.media.model.Track;
import com.evdelin.media.model2.AudioEntryImpl;
import com.evdelin.media.model2.AudioTrack;
import com.evdelin.queue.PlaybackQueueManager;
import com.evdelin.queue2.BrowseNode;
import com.evdelin.mediarenderer.service.MusicService;
import com.evdelin.util2.Logger2;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class IntentParser {

    /**
     * Returns null when the action is not VIEW, SEND or SEND_MULTIPLE, or when no URI could be
     * found; callers must handle null.
     */
    public static Intent createServiceIntent(Context context, Intent senderIntent) {
        ArrayList<Parcelable> relevantUris = new ArrayList<>();

        String action = senderIntent.getAction();

        // VIEW carries its target in getData(); a VIEW intent with no data leaves the list empty
        // and so yields null.
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri data = senderIntent.getData();
            if (data != null) {
                relevantUris.add(data);
            }
        } else if (Intent.ACTION_SEND.equals(action)) {
            // SEND and SEND_MULTIPLE share one path because each bundle key accepts either a
            // single value or a list.
            relevantUris = extractFromBundle(senderIntent.getExtras());
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            relevantUris = extractFromBundle(senderIntent.getExtras());
        }

        // extractFromBundle signals "nothing found" with null rather than an empty list, hence
        // both checks.
        if (relevantUris == null || relevantUris.size() < 1) {
            return null;
        }

        // It's a relevant intent type.
        boolean requestingPersistableAccess;

        // The flag test reads the sender's flags, so it gives the same answer for every URI; a
        // failed grant is logged and reported, but the loop goes on and the URI stays in the
        // result.
        for (Parcelable uriObject : relevantUris) {
            if (uriObject instanceof Uri) {
                Uri uri = (Uri) uriObject;
                requestingPersistableAccess =
                        (senderIntent.getFlags() & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) > 0;
                if (requestingPersistableAccess) {
                    try {
                        int rights = Intent.FLAG_GRANT_READ_URI_PERMISSION;

                        BaseApplication.getAppContext().getContentResolver()
                                .takePersistableUriPermission(uri, rights);
                    } catch (Exception e) {
                        Logger2.error("RIU", "RIU[83]: " + e.toString());
                        BaseApplication.assertFailWith(e);
                    }
                }
            }
        }

        // The action is always ACTION_SEND_MULTIPLE, even for a single VIEW URI, so getSharedTrack
        // can read EXTRA_STREAM whatever the incoming action was; the sender's MIME type is copied
        // and may be null.
        Intent intent = new Intent(context, MusicService.class);
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, relevantUris);
        intent.setType(senderIntent.getType());

        return intent;
    }

    /**
     * A Uri is returned as is and a String is parsed with UriUtils.parseUri; any other type,
     * including null, gives null, which every caller treats as "skip this entry".
     */
    private static Uri toUri(Object source) {
        if (source instanceof Uri) {
            return (Uri)source;
        } else if (source instanceof String) {
            return UriUtils.parseUri((String)source);
        }
        return null;
    }

    /**
     * Takes a raw list because bundle values are untyped; elements that toUri turns into null are
     * left out, so the output can be shorter than the input.
     */
    private static ArrayList<Parcelable> extractFromList(ArrayList list) {
        ArrayList<Parcelable> output = new ArrayList<>();
        for (Object source : list) {
            Uri uri = toUri(source);
            if (uri != null) {
                output.add(uri);
            }
        }
        return output;
    }

    /**
     * Same filtering for a Parcelable array: only Uri instances survive.
     */
    private static ArrayList<Parcelable> extractFromParcelables(Parcelable[] array) {
        ArrayList<Parcelable> output = new ArrayList<>();
        for (Parcelable source : array) {
            Uri uri = toUri(source);
            if (uri != null) {
                output.add(uri);
            }
        }
        return output;
    }

    private static ArrayList<Parcelable> extractFromStrings(String[] array) {
        ArrayList<Parcelable> output = new ArrayList<>();
        for (String source : array) {
            Uri uri = toUri(source);
            if (uri != null) {
                output.add(uri);
            }
        }
        return output;
    }

    /**
     * Tries EXTRA_STREAM, then EXTRA_TITLE, then EXTRA_SUBJECT, and returns the first key that
     * yields at least one URI, so a stream extra wins over text in the title or subject; an empty
     * result falls through to the next key.
     */
    private static ArrayList<Parcelable> extractFromBundle(Bundle bundle) {
        ArrayList<Parcelable> output;

        output = extractFromBundleKey(bundle, Intent.EXTRA_STREAM);
        if (output != null && output.size() > 0) {
            return output;
        }

        output = extractFromBundleKey(bundle, Intent.EXTRA_TITLE);
        if (output != null && output.size() > 0) {
            return output;
        }

        output = extractFromBundleKey(bundle, Intent.EXTRA_SUBJECT);
        if (output != null && output.size() > 0) {
            return output;
        }

        return null;
    }

    /**
     * A null bundle or a missing key gives null. Lists and arrays are unpacked element by element;
     * any other value counts as a single item, so a lone Uri or String becomes a one-element list.
     */
    private static ArrayList<Parcelable> extractFromBundleKey(Bundle bundle, String key) {
        if (bundle == null) {
            return null;
        }

        Object object = bundle.get(key);

        if (object instanceof ArrayList) {
            return extractFromList((ArrayList)object);
        } else if (object instanceof Parcelable[]) {
            return extractFromParcelables((Parcelable[])object);
        } else if (object instanceof String[]) {
            return extractFromStrings((String[])object);
        }

        Uri uri = toUri(object);
        if (uri != null) {
            ArrayList<Parcelable> result = new ArrayList<>(1);
            result.add(uri);
            return result;
        }

        return null;
    }

    public static BrowseNode getSharedTrack(Intent intent) {
        // Reads the list that createServiceIntent stores; an intent without it gives null.
        ArrayList<Parcelable> relevantUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (relevantUris == null || relevantUris.size() < 1) {
            return null;
        }

        // The first URI becomes a one-track container titled by the URI, with the sender's type.
        // Its format is unknown, so the resolver reads the stream's content type (and follows a
        // playlist) before it plays.
        Uri uri = (Uri) relevantUris.get(0);
        // A service intent with no MIME type falls back to "audio/unknown".
        AudioTrack track = new AudioTrack(new UriEntry(uri, true), intent.getType() == null ? "audio/unknown" : intent.getType());
        track.setDecodeStatus(FormatDetector.FileFormat.UNKNOWN);
        AudioEntryImpl audioEntry = new AudioEntryImpl(EmptyMediaLibrary.EMPTY_DESCRIPTOR, uri.toString(), uri.toString());
        audioEntry.setChildren(new CopyOnWriteArrayList<Track>(new Track[]{track}));
        // Not the container's current item: an appended URL must not be selected in the queue.
        BrowseNode node = PlaybackQueueManager.createBrowseNode(audioEntry);
        node.setCurrentItem(null);
        return node;
    }
}
