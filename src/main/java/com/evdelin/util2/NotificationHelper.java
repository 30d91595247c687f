/*
 * Provides one lazily created helper that registers the app's notification channels on API 26+ and
 * posts or cancels notifications. getInstance sets up the channels until that succeeds once.
 * showNotification looks up each notification id's channel through channelIdFor, so every id must
 * map to one of the registered channel ids. Setup is marked done on older releases too, where
 * nothing needs registering.
 */
package com.evdelin.util2;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.evdelin.app.BaseApplication;
import com.evdelin.app.radio.R;

public class NotificationHelper {

  private static NotificationHelper instance;
  /**
   * Static so it is shared across the process. It stays false after a failed setup, so the next
   * getInstance call retries.
   */
  private static boolean channelsCreated;

  public static synchronized NotificationHelper getInstance(Context context) {
    if (instance == null) {
      instance = new NotificationHelper();
    }
    if (!channelsCreated) {
      // Runs inside the synchronized getInstance, so two threads can't register the channels at
      // the same time.
      instance.createChannels(context);
    }
    return instance;
  }


  private NotificationHelper() {
  }

  private void createChannels(Context context) {
    // NotificationChannels exist only on API 26+.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm == null) {
        // Returning here leaves channelsCreated false, so setup is attempted again on the next
        // getInstance call.
        Toast.makeText(context, "Internal error: NU[63]", Toast.LENGTH_LONG).show();
        return;
      }

      // The last argument sets whether the channel may show a launcher badge; playback controls is
      // the only channel without one.
      createChannel(context, nm, "playback_controls",
          R.string.ntfctn_ch_name_playback, R.string.ntfctn_ch_desc_playback, false);

      createChannel(context, nm, "audioformat_warning",
          R.string.ntfctn_ch_name_formatwarn, R.string.ntfctn_ch_desc_formatwarn, true);

      createChannel(context, nm, "errors",
          R.string.ntfctn_ch_name_errors, R.string.ntfctn_ch_desc_errors, true);

      createChannel(context, nm, "lastfm",
          R.string.ntfctn_ch_name_lastfm, R.string.ntfctn_ch_desc_lastfm, true);

      createChannel(context, nm, "other",
          R.string.ntfctn_ch_name_other, R.string.ntfctn_ch_desc_other, true);

    }
    channelsCreated = true;
  }

  /**
   * Posts a notification with the app name as title and the given message as text.
   */
  public void showNotification(BaseApplication baseApplication, String message, int notifId) {

    Context ctx = baseApplication.getApplicationContext();
    // Goes through getInstance so the channels exist before posting; on API 26+ a notification on
    // an unregistered channel is not shown.
    String cid = NotificationHelper.getInstance(ctx).channelIdFor(notifId);

    NotificationCompat.Builder builder =
        new NotificationCompat.Builder(ctx, cid)
            .setSmallIcon(baseApplication.getNotificationIcon())
            .setContentTitle((CharSequence) BaseApplication.getAppName())
            .setContentText(message);

    NotificationManager nm = (NotificationManager) baseApplication.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) {
      BaseApplication.assertFail();
      return;
    }

    // Reusing a notifId replaces the earlier notification with that id, and the same id is what
    // cancelNotification removes.
    nm.notify(notifId, builder.build());
  }

  public void cancelNotification(Context ctx, int notifId) {
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) {
      BaseApplication.assertFail();
      return;
    }
    nm.cancel(notifId);
  }

  public void onAction(Context context, String action) {
  }

  public String channelIdFor(int notifId) {
    // Unlisted ids assert and fall back to "other", e.g. 1010 maps to "other".
    switch(notifId) {
      case 9999:
        return "other";
      case 1001:
        return "lastfm";
      case 1002:
        return "playback_controls";
      case 1003:
        return "audioformat_warning";
      case 1004:
      case 1005:
      case 1006:
      case 1007:
      case 1009:
        return "errors";
      case 1008:
        return "other";
    }

    BaseApplication.assertFail();
    return "other";
  }

  @TargetApi(26)
  private void createChannel(Context ctx, NotificationManager nm,
                             String id,
                             int nameId, int descId,
                             boolean showBadge) {

    String name = ctx.getString(nameId);
    String desc = ctx.getString(descId);
    // All channels share low importance, so their notifications appear without sound.
    int importance = NotificationManager.IMPORTANCE_LOW;

    NotificationChannel nchan = new NotificationChannel(id, name, importance);
    nchan.setDescription(desc);
    nchan.setShowBadge(showBadge);
    // Show the full notification content on the lock screen.
    nchan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    nm.createNotificationChannel(nchan);
  }

}
