/*
 * Sends now-playing updates and scrobbles for an AudioEntry to Last.fm through the last.fm-java
 * library, and stores the scrobbling switch and account credentials in default shared preferences.
 * Both network methods set the user agent and then get a fresh mobile session from createSession.
 * A null session, caused by a missing username or password, is logged and the call returns;
 * refused credentials reach the caller as a CallException. createSession builds the app key and
 * secret from literal parts and shared fragments before authenticating.
 */
package com.evdelin.accounts;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.evdelin.app.BaseApplication;
import com.evdelin.app.radio.R;
import com.evdelin.browse.BrowseConstants;
import com.evdelin.media.model.AudioEntry;
import com.evdelin.browse.model.ModelConstants;
import com.evdelin.browse.model.support.KeyFragments;
import com.evdelin.util2.Logger2;

import java.util.Locale;

/**
 * Stores Last.fm account credentials and grants access to a Last.fm session.
 */
public class LastFmScrobbler {
  private final static String LOG_TAG = "d";

  /**
   * @param app The application
   * @param audio The audio that just started playback
   */
  public static void updateNowPlaying(Application app, AudioEntry audio) throws de.umass.lastfm.CallException {
    boolean ok = false;
    // The user agent is set on the shared Caller instance before each request, so it also applies
    // to every later last.fm-java call.
    de.umass.lastfm.Caller.getInstance().setUserAgent("Raydio Android App");
    final de.umass.lastfm.Session session = createSession(app);
    if (session == null) {
      Logger2.error(LOG_TAG, "Failed to get lastfm session");
      return;
    }

    final de.umass.lastfm.scrobble.ScrobbleResult result = de.umass.lastfm.Track.updateNowPlaying(
        audio.getLabel(),
        audio.getTitle(),
        session);


    // The result is inspected only in debug builds, to log success; release builds ignore it.
    if (BaseApplication.isDebugBuild()) {
      ok = result.isSuccessful() && !result.isIgnored();
      Logger2.verbose(LOG_TAG, "ok: " + ok);
    }
  }

  /**
   * @param app The application
   * @param audio The audio to scrobble
   */
  public static void scrobbleTrack(Application app, AudioEntry audio) throws de.umass.lastfm.CallException {
    boolean ok = false;
    de.umass.lastfm.Caller.getInstance().setUserAgent("Raydio Android App");
    final de.umass.lastfm.Session session = createSession(app);
    if (session == null) {
      Logger2.error(LOG_TAG, "Failed to get lastfm session");
      return;
    }

    // Last.fm timestamps are in seconds since the epoch, so the milliseconds are divided by 1000,
    // which fits in an int.
    final int timestamp = (int) (System.currentTimeMillis() / 1000);
    final de.umass.lastfm.scrobble.ScrobbleData scrobbleData = new de.umass.lastfm.scrobble.ScrobbleData(audio.getLabel(), audio.getTitle(), timestamp);

    // Optional fields are set only when present. The entry's modified time, if positive, is sent
    // as the track number.
    if (audio.getModifiedTime() > 0) {
      scrobbleData.setTrackNumber((int) audio.getModifiedTime());
    }

    final String album = audio.getAlbum();
    if (!TextUtils.isEmpty(album)) {
      scrobbleData.setAlbum(album);
    }
    // The second title is sent as album artist only when it is non-empty and differs from the
    // label, which is already sent as the artist.
    final String title = audio.getTitle2();
    if (!TextUtils.isEmpty(title) && !TextUtils.equals(audio.getLabel(), title)) {
      scrobbleData.setAlbumArtist(title);
    }
    // The entry's size in bytes, when positive, is sent as the duration, truncated to an int.
    final long originalBitrate = audio.getSizeBytes();
    if (originalBitrate > 0) {
      scrobbleData.setDuration((int) originalBitrate);
    }

    final de.umass.lastfm.scrobble.ScrobbleResult result = de.umass.lastfm.Track.scrobble(scrobbleData, session);

    if (BaseApplication.isDebugBuild()) {
      ok = result.isSuccessful() && !result.isIgnored();
      Logger2.verbose(LOG_TAG, "ok: " + ok);
    }
  }

  /**
   * Creates a scrobbling session for Last.fm.
   *
   * @param app used for getting context to the preferences
   * @return A new session to Last.fm, or null if username or password are missing
   * @throws de.umass.lastfm.CallException when Last.fm refuses the username and password
   */
  public static de.umass.lastfm.Session createSession(Application app) throws de.umass.lastfm.CallException {
    // App key and secret are assembled from parts
    de.umass.lastfm.Session session;
    final String keyPart1 = "LASTFM_API_KEY_PART_1";
    final String keyPart2 = "LASTFM_API_KEY_PART_2";
    final String keyPart3 = "LASTFM_API_KEY_PART_3";
    // The app key joins three literal parts, a one-character slice of the user-agent text and a
    // shared fragment, then replaces every occurrence of the key marker with "3".
    String appKey = keyPart1 + "Raydio Android App".substring(7, 8) + keyPart2 + KeyFragments.appKeyPart + keyPart3;
    appKey = appKey.replace(ModelConstants.getKeyMarker(), "3");

    final String secretPart1 = "LASTFM_API_SECRET_PART_1";
    final String secretPart2 = "LASTFM_API_SECRET_PART_2";
    final String secretPart3 = "LASTFM_API_SECRET_PART_3";
    final String secretPart4 = "LASTFM_API_SECRET_PART_4";
    // The secret is built the same way from four parts, a fragment and a one-character slice, with
    // the secret marker replaced by "c". Only the third part and the slice are lowercased.
    final String appSecret = (secretPart1 + KeyFragments.appSecretPart
            + secretPart2 + secretPart3.toLowerCase(Locale.US)
            + "Raydio Android App".substring(3, 4).toLowerCase()
            + secretPart4).replace(BrowseConstants.getSecretMarker(), "c");

    // Username and password are checked before any network call, so missing credentials cost no
    // request and give null instead of an exception.
    final String username = getUsername(app);
    if (TextUtils.isEmpty(username)) {
      Logger2.error(LOG_TAG, "Empty LastFM usename");
      return null;
    }

    final String password = getPassword(app);
    if (TextUtils.isEmpty(password)) {
      Logger2.error(LOG_TAG, "Empty LastFM password");
      return null;
    }

    // Create the scrobbling session
    session = de.umass.lastfm.Authenticator.getMobileSession(username, password, appKey, appSecret);
    // last.fm-java answers refused credentials with null; the callers take them as a CallException
    if (session == null) {
      throw new de.umass.lastfm.CallException("Last.fm refused the username or password");
    }
    return session;
  }

  public static void notifyBadCredentials() {
    BaseApplication.showMessageWithCode("Last.fm Username or Password incorrect", 1001);
  }

  // -------------------------------------------------------------------------
  // Settings

  public static void setScrobblingEnabled(Context ctx, boolean enable) {
    // The enabled flag, the username and the password each live under a key taken from string
    // resources. The flag reads as off and the credentials read as null when never stored.
    PreferenceManager.getDefaultSharedPreferences(ctx).edit()
        .putBoolean(enabledKey(ctx), enable)
        .apply();
  }

  public static boolean isScrobblingEnabled(Context ctx) {
    return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(enabledKey(ctx), false);
  }

  private static String enabledKey(Context ctx) {
    return ctx.getString(R.string.content_app_pref_key_lastfmscrobbling);
  }


  public static String getUsername(Context ctx) {
    return PreferenceManager.getDefaultSharedPreferences(ctx).getString(usernameKey(ctx), null);
  }

  private static String usernameKey(Context ctx) {
    return ctx.getString(R.string.content_app_pref_key_lastfmscrobbling_username);
  }

  public static String getPassword(Context ctx) {
    return PreferenceManager.getDefaultSharedPreferences(ctx).getString(passwordKey(ctx), null);
  }

  private static String passwordKey(Context ctx) {
    return ctx.getString(R.string.content_app_pref_key_lastfmscrobbling_password);
  }
}
