/*
 * Defines a play-queue entry carrying its track, a playback token and the chosen StreamSource,
 * plus the StreamSource value type itself. A StreamSource is fixed at construction and bundles a
 * URI entry with mime type, qualifier and size. loadInto hands the URI entry to a browse source
 * for resolution, and describe formats the fields as text.
 */
package com.evdelin.queue2;

import android.net.Uri;

import com.evdelin.http.UriEntry;
import com.evdelin.browse.BrowseSource;
import com.evdelin.media.model.AudioEntry;
import com.evdelin.util2.Holders;

public interface QueueItem extends Entry {

    String getUrl();

    AudioEntry getTrack();

    boolean isPlaceholder();

    String getPlaybackToken();

    void setPlaybackToken(String mNextPlaybackToken);

    void refreshMetadata();

    StreamSource getSource();

    String getSourceUri();

    void setSource(StreamSource streamSource);

    class StreamSource {

        private final UriEntry uriSource;
        /**
         * Boxed, so a source may carry no size; describe prints whatever it holds.
         */
        private final Long size;
        private final String qualifier;
        private final String mimeType;

        public StreamSource(UriEntry uri, String mimeType, String qualifier, Long size) {
            this.uriSource = uri;
            this.mimeType = mimeType;
            this.qualifier = qualifier;
            this.size = size;
        }

        public synchronized Uri getUri() {
            return uriSource.getUri();
        }

        public String getMimeType() {
            return mimeType;
        }

        public String getQualifier() {
            return qualifier;
        }

        public Long getSize() {
            return size;
        }

        /**
         * A fresh holder is passed for resolveUri to fill; this method reads nothing back from it
         * and returns nothing.
         */
        public void loadInto(BrowseSource browseSource) {
            Holders.ObjectHolder bitrateHolder = new Holders.ObjectHolder();
            browseSource.resolveUri(uriSource, bitrateHolder);
        }

        public String describe() {
            // Two lines: the URL, then mime type, qualifier and size as comma-separated key=value
            // pairs.
            String description = "URL: " + getUri().toString() + "\nMT=" + getMimeType() + ",4THFIELD=" + getQualifier() + ",SIZE=" + size;
            return description;
        }
    }

}
