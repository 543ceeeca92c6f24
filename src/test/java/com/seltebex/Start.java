package com.seltebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;

import com.seltebex.stubs.ExternalStorageProvider;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The start: SelteBexActivity through its real lifecycle under Robolectric, logs on stdout. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        ExternalStorageProvider.register();
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        Robolectric.buildActivity(SelteBexActivity.class).create().start().resume().visible();
        PlayService service = Robolectric.buildService(PlayService.class,
            shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE)
            + " | " + n.extras.getString(Notification.EXTRA_TEXT));
    }
}
