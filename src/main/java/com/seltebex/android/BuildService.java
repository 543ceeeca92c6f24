/*
 * Keeps a long build alive as a foreground service with a progress notification and a partial wake
 * lock. The title, text and percent live in static fields, so start and progress can set them
 * before any instance exists. onStartCommand publishes the instance in sRunning; after that, each
 * progress call rebuilds the notification. onDestroy unpublishes it and releases the lock.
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
import android.os.PowerManager;
import android.util.Log;

import com.seltebex.SelteBexActivity;

public class BuildService extends Service {
    private static final String CHANNEL = "build";
    /**
     * startForeground and notifyProgress share this id, so each update replaces the foreground
     * notification instead of adding a second one.
     */
    private static final int ID = 4200;

    private static String sTitle = "";
    private static String sText = "";
    private static int sPercent = -1;
    /**
     * While this is null, progress only stores its values, and build picks them up when
     * onStartCommand runs.
     */
    private static BuildService sRunning;

    private PowerManager.WakeLock mLock;

    static void start(Context context, String title) {
        sTitle = title;
        sText = "";
        sPercent = -1;
        try {
            // Failures to start are logged and swallowed, so start never throws to its caller.
            context.startForegroundService(new Intent(context, BuildService.class));
        } catch (Exception e) {
            Log.w("SelteBex", "build service", e);
        }
    }

    static void stop(Context context) {
        context.stopService(new Intent(context, BuildService.class));
    }

    /** pct 0..100, or -1 for indeterminate */
    static void progress(int pct, String text) {
        sPercent = pct;
        sText = text;
        BuildService s = sRunning;
        if (s != null) s.notifyProgress();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager nm = getSystemService(NotificationManager.class);
        NotificationChannel chan = new NotificationChannel(CHANNEL, getString(R.string.build_channel),
                NotificationManager.IMPORTANCE_LOW);
        chan.setShowBadge(false);
        nm.createNotificationChannel(chan);

        mLock = getSystemService(PowerManager.class)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SelteBex:gamebuild");
        // Because the lock is not reference counted, the single release in onDestroy frees it
        // however often it was acquired.
        mLock.setReferenceCounted(false);
        // The timeout is 6 × 60 × 60 × 1000 = 21,600,000 ms, or six hours, so the lock lapses by
        // itself if onDestroy never runs.
        mLock.acquire(6L * 60 * 60 * 1000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(ID, build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        sRunning = this;
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        sRunning = null;
        if (mLock != null && mLock.isHeld()) mLock.release();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        stopSelf();
    }

    private Notification build() {
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, SelteBexActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(sTitle.isEmpty() ? getString(R.string.build_title) : sTitle)
                .setContentText(sText)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setContentIntent(open)
                .setCategory(Notification.CATEGORY_PROGRESS);
        int pct = sPercent;
        // A value of 42 shows a bar at 42 of 100, while -1 or any other negative value gives an
        // indeterminate bar.
        if (pct >= 0)
            b.setProgress(100, pct, false);
        else
            b.setProgress(0, 0, true);
        if (Build.VERSION.SDK_INT >= 31)
            b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        return b.build();
    }

    private void notifyProgress() {
        getSystemService(NotificationManager.class).notify(ID, build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
