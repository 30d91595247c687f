package com.evdelin.app.zooter.dialog;

import com.evdelin.app.zooter.settings.LastFmSettingsFragment;

/**
 * The Last.fm login dialog that the settings screen opens: the credentials dialog of
 * settings.LastFmSettingsFragment under the name its caller uses.
 */
public class LastFmLoginDialog extends LastFmSettingsFragment {
}
