// Stand-in for mediarouter-v7's MediaControlIntent (the library is not served): the control
// categories and actions that this app's routes publish and its callers match.
package android.support.v7.media;

public final class MediaControlIntent {
    public static final String CATEGORY_LIVE_AUDIO = "android.media.intent.category.LIVE_AUDIO";
    public static final String CATEGORY_REMOTE_PLAYBACK = "android.media.intent.category.REMOTE_PLAYBACK";
    public static final String ACTION_PLAY = "android.media.intent.action.PLAY";
    public static final String ACTION_SEEK = "android.media.intent.action.SEEK";
    public static final String ACTION_ENQUEUE = "android.media.intent.action.ENQUEUE";
    public static final String ACTION_REMOVE = "android.media.intent.action.REMOVE";

    private MediaControlIntent() {
    }
}
