/*
 * Launches the activity, then builds the service that launch started, runs one start command and
 * prints the title and text of its foreground notification.
 */
package com.seltebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The start: SelteBexActivity through its real lifecycle under Robolectric, logs on stdout. */
public class Start extends AppTestBase {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        launch(new Intent());
        // This must follow the launch, since the service's intent is taken from the queue of
        // services that launch started.
        PlayService service = Robolectric.buildService(PlayService.class,
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1).get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE)
            + " | " + n.extras.getString(Notification.EXTRA_TEXT));
    }
}
