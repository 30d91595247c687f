/*
 * Forwards a timed renderer event to a RendererBase.Listener with its name, argument, sequence
 * number and timestamp unchanged.
 */
package com.evdelin.mediarenderer.playback3;

import com.evdelin.app.BaseApplication;
import com.evdelin.mediarenderer.playback2.RendererBase;

public class ListenerDispatcher {

    private static final boolean DEBUG = BaseApplication.isDebugBuild();

    public static void dispatchUpdate(RendererBase.Listener listener,
            String eventName, String eventArgument, int seqNum, long timestamp

    ) {
        // A null listener means the event is silently dropped.
        if (listener == null) {
            return;
        }

        listener.onEventTimed(eventName, eventArgument, seqNum, timestamp);
    }

}
