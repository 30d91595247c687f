/*
 * Stand-in for the Last.fm client library that app.zooter.settings.LastFmSettingsFragment was
 * written against, which no registry serves under this name. The app talks to Last.fm through
 * last.fm-java (de.umass.lastfm), whose calls fail with its unchecked CallException; this is the
 * failure type that the settings screen catches.
 */
package lastfm.api.core;

public class LastfmException extends RuntimeException {
}
