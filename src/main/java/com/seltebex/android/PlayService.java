/*
 * Holds the app in the foreground while the game runs, through an ongoing, minimal-importance
 * notification that reopens the main activity when tapped. onCreate registers the channel,
 * onStartCommand builds the notification and enters the foreground, and onDestroy removes it
 * again.
 */
package com.seltebex.android;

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

import com.seltebex.SelteBexActivity;

/**
 * Foreground presence while the game runs, shown as an ongoing notification.
 */
public class PlayService extends Service {
    private static final String CHANNEL = "play";
    private static final int ID = 4201;

    static void start(Context context) {
        try {
            // Errors starting the service are logged rather than thrown.
            context.startForegroundService(new Intent(context, PlayService.class));
        } catch (Exception e) {
            Log.w("SelteBex", "play service", e);
        }
    }

    static void stop(Context context) {
        context.stopService(new Intent(context, PlayService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationChannel chan = new NotificationChannel(CHANNEL, getString(R.string.play_channel),
                NotificationManager.IMPORTANCE_MIN);
        chan.setShowBadge(false);
        getSystemService(NotificationManager.class).createNotificationChannel(chan);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Request code 1 keeps this PendingIntent apart from the one BuildService creates with
        // code 0 for the same activity.
        PendingIntent open = PendingIntent.getActivity(this, 1,
                new Intent(this, SelteBexActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_pause)
                .setContentTitle(getString(R.string.play_title))
                .setContentText(getString(R.string.play_text))
                .setOngoing(true)
                .setContentIntent(open)
                .build();
        // On API 34 and later the special-use type is passed explicitly; earlier releases use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= 34)
            startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        else
            startForeground(ID, n);
        // Because the service is not sticky, the system does not recreate it after the process is
        // killed, so the notification does not come back.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // This drops the notification as the service leaves the foreground.
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
