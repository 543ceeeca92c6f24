/*
 * Runs a foreground service whose only job is to show an ongoing, low-importance notification
 * while play is under way. A caller uses start and stop. Android then calls onCreate to register
 * the channel, onStartCommand to build the notification and promote the service, and onDestroy to
 * take the notification down. The service binds to nothing and is not restarted after the system
 * kills it.
 */
package com.seltebex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * Foreground service with an ongoing notification that keeps the app in the
 * foreground while the game is being played.
 */
public class PlayService extends Service {
  private static final String CHANNEL = "play";
  private static final int ID = 0x1069;

  static void start(Context context) {
    // Any failure to start, such as a refusal to start a foreground service from the background,
    // is logged and swallowed, so the caller carries on without the service.
    try {
      context.startForegroundService(
          new Intent(context, PlayService.class));
    } catch (Exception e) {
      Log.w("SelteBex", "play service: " + e);
    }
  }

  static void stop(Context context) {
    context.stopService(new Intent(context, PlayService.class));
  }

  @Override
  public IBinder onBind(Intent intent) { return null; }

  @Override
  public void onCreate() {
    super.onCreate();
    // IMPORTANCE_MIN keeps the notification quiet and out of the status bar. Creating a channel
    // that already exists does not make a duplicate, so this is safe on every create.
    NotificationChannel channel = new NotificationChannel(CHANNEL,
        getString(R.string.play_channel), NotificationManager.IMPORTANCE_MIN);
    channel.setShowBadge(false);
    getSystemService(NotificationManager.class).createNotificationChannel(channel);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Tapping the notification opens the activity, and SINGLE_TOP reuses it when it is already on
    // top. FLAG_IMMUTABLE is required for pending intents from API 31.
    PendingIntent show = PendingIntent.getActivity(this, 1,
        new Intent(this, SelteBexActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE);
    Notification notification = new Notification.Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.ic_media_pause)
        .setContentTitle(getString(R.string.play_title))
        .setContentText(getString(R.string.play_text))
        .setOngoing(true)
        .setContentIntent(show)
        .build();
    // A service started with startForegroundService must reach startForeground soon or the system
    // ends the app. If promotion fails, the service stops itself instead.
    try {
      // API level 34 requires a foreground service type.
      if (Build.VERSION.SDK_INT >= 34)
        startForeground(ID, notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
      else
        startForeground(ID, notification);
    } catch (Exception e) {
      Log.w("SelteBex", "play service foreground: " + e);
      stopSelf();
    }
    // START_NOT_STICKY means the system does not recreate the service after killing it, so only
    // another start call brings it back.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    // STOP_FOREGROUND_REMOVE removes the ongoing notification as well as the foreground state.
    stopForeground(STOP_FOREGROUND_REMOVE);
    super.onDestroy();
  }
}
