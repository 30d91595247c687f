package com.evdelin.mediarenderer.playback2;

import android.net.Uri;

/**
 * What a control point writes into the stream URI it hands a renderer: its name ("cp"), the
 * source it plays for ("src") and the queue item ("qid"). Each is null when the URI has none.
 */
public class RendererUri {

    private final Uri uri;

    public RendererUri(Uri uri) {
        this.uri = uri;
    }

    public String getControlPointName() {
        return query("cp");
    }

    public String getSourceId() {
        return query("src");
    }

    public String getQueueId() {
        return query("qid");
    }

    private String query(String key) {
        return uri.isOpaque() ? null : uri.getQueryParameter(key);
    }
}
