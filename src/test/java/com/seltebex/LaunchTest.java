/*
 * Checks what a launch sets up and what runs while the activity is resumed. That covers files
 * staged into internal storage, environment variables from the env extra, the foreground play
 * service with its notification, device stats once a second, and the display-mode choice for a
 * preferred refresh rate. Each test launches SelteBexActivity through the base class, then steps
 * the main looper or the activity's lifecycle.
 */
package com.seltebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.system.Os;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;

public class LaunchTest extends AppTestBase {
    @Test
    public void launchStagesFilesAndSetsTheEnvironment() throws Exception {
        File ext = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        write(new File(ext, "extracted/lasgame.so"), new byte[]{1, 2, 3});
        // The env extra holds space-separated KEY=VALUE pairs; a token without "=" is skipped, and
        // a value may contain commas.
        launch(new Intent().putExtra("env", "junk FOO=1,2 BAR=x LARECOMP_EXPORT_GAMELIB=1 LARECOMP_VK_DRIVER=/data/x.so LARECOMP_GEN_DIR=/data"));
        File files = activity.getFilesDir();
        assertEquals("staged\n", Files.readString(new File(files, "res/config.txt").toPath()));
        assertEquals(3, new File(files, "res/lasgame.so").length());
        // LARECOMP_EXPORT_GAMELIB=1 copies the game library out to the external files folder.
        assertEquals(3, new File(ext, "lasgame-export.so").length());
        assertEquals("builder\n", Files.readString(new File(files, "gen/tool/run.txt").toPath()));
        assertEquals("1,2", Os.getenv("FOO"));
        assertEquals("x", Os.getenv("BAR"));
        assertNull(Os.getenv("junk"));
        // The LARECOMP_GEN_DIR and LARECOMP_VK_DRIVER values in the extra do not win. The gen
        // folder is the internal one, and the driver path stays empty while no custom driver is
        // installed.
        assertEquals(new File(files, "gen").getAbsolutePath(), Os.getenv("LARECOMP_GEN_DIR"));
        // Taken from nativeLibraryDir, which the base class points at target/native.
        assertEquals(new File("target/native").getAbsolutePath(), Os.getenv("LARECOMP_NATIVE_LIB_DIR"));
        assertEquals("", Os.getenv("LARECOMP_VK_DRIVER"));

        // The builder is unpacked once per stamp.
        new File(files, "gen/tool/run.txt").delete();
        launch(new Intent());
        assertFalse(new File(files, "gen/tool/run.txt").exists());
    }

    @Test
    public void playNotificationRunsWhileResumed() {
        launch(new Intent());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The service is built from the start intent the launch sent, then created and started so
        // that it enters the foreground.
        PlayService service = Robolectric.buildService(PlayService.class, started)
            .create().startCommand(0, 1).get();
        NotificationManager nm = service.getSystemService(NotificationManager.class);
        assertEquals("Game running", nm.getNotificationChannel("play").getName().toString());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("SelteBex is running", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tap to return to the game.", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, service.getForegroundServiceType());
        // Tearing the activity down stops that same service.
        controller.pause().stop().destroy();
        assertEquals(started.getComponent(),
            shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent());
    }

    @Test
    public void deviceStatsEverySecondWhileResumed() {
        launch(new Intent());
        // Two seconds of looper time yield at least two reports.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(reports().size() >= 2);
        assertTrue(reports().get(0).startsWith("nativeDeviceStats("));
        controller.pause();
        // While paused the activity sends no stats, so the log stays empty over the next three
        // seconds.
        ShadowLog.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(reports().isEmpty());
    }

    @Test
    public void preferRefreshRatePicksTheFastestModeNotAboveHz() {
        launch(new Intent());
        Display.Mode current = activity.getDisplay().getMode();
        int w = current.getPhysicalWidth(), h = current.getPhysicalHeight();
        // Modes 102 and 103 share the current size. Mode 104 matches the request more closely but
        // is one pixel wider.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
            new Display.Mode(current.getModeId(), w, h, 60f), new Display.Mode(102, w, h, 90f),
            new Display.Mode(103, w, h, 120f), new Display.Mode(104, w + 1, h, 90.5f));
        // The choice is 102 at 90 Hz: 120 is above the request and 104 has a different size, so
        // only modes of the current size count.
        SelteBexActivity.preferRefreshRate(90.5f);
        idle();
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        assertEquals(102, lp.preferredDisplayModeId);
        assertEquals(90f, lp.preferredRefreshRate, 0f);
        // A rate of 0 clears the preference, leaving mode id 0.
        SelteBexActivity.preferRefreshRate(0f);
        idle();
        assertEquals(0, activity.getWindow().getAttributes().preferredDisplayModeId);
    }
}
