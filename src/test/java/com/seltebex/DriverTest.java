/*
 * Exercises the graphics-driver flow of SelteBexActivity under Robolectric. Picking a driver
 * copies it into the app's external drivers folder. Each launch unpacks it into the internal files
 * folder and points LARECOMP_VK_DRIVER at its library. Choosing the system driver removes both
 * copies. Paths that restart the app end in System.exit, which expectExit traps so that
 * assertRelaunched can then check the relaunch intent. The blocking error dialog runs on its own
 * thread and is found by polling the main looper.
 */
package com.seltebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.system.Os;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class DriverTest extends AppTestBase {
    static final String ANDROID = "http://schemas.android.com/apk/res/android";

    /**
     * Builds a driver package whose meta.json names lib/vulkan.custom.so as the library, plus a
     * second library so the tests can see that other lib entries are unpacked too. Parent folders
     * are created first because FileOutputStream does not create them.
     */
    static File driverZip(File zip) throws Exception {
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            String[][] entries = {{"meta.json", "{\"libraryName\":\"vulkan.custom.so\"}"},
                {"lib/vulkan.custom.so", "custom"}, {"lib/aaa.so", "other"}};
            for (String[] e : entries) {
                out.putNextEntry(new ZipEntry(e[0]));
                out.write(e[1].getBytes());
            }
        }
        return zip;
    }

    /**
     * Recomputed on each call, since the tests check both that this folder exists and that it has
     * been removed.
     */
    static File externalDrivers() {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "drivers");
    }

    /** Runs a step that ends in System.exit, which is trapped. */
    static void expectExit(Runnable step) {
        // Kept so the finally block can put back whatever manager was installed before.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Permits every other check, so neither the code run by step nor the restore in
            // finally is blocked.
            @Override public void checkPermission(Permission perm) {}
            // Turns an exit into an exception carrying "exit", which the catch below tells apart
            // from other security failures by its message.
            @Override public void checkExit(int status) { throw new SecurityException("exit"); }
        });
        try {
            step.run();
            // Reached only if step returned normally, which counts as a failure because an exit
            // was expected.
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit", e.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
    }

    void assertRelaunched() {
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        // Masks the flags so that other flags on the intent don't matter; both CLEAR_TASK and
        // NEW_TASK must be set for the values to be equal.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK,
            relaunch.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        assertEquals(SelteBexActivity.class.getName(), relaunch.getComponent().getClassName());
    }

    @Test
    public void pickDriverCopiesAZipOrSo() throws Exception {
        launch(new Intent());
        SelteBexActivity.pickDriver();
        // The picked document keeps its display name, space included, as the name of the copied
        // file.
        answer(document(driverZip(new File(storage, "Download/Turnip 1.zip"))));
        assertEquals("nativeDriverPicked(\"Turnip 1.zip\")", await("nativeDriverPicked"));
        assertTrue(new File(externalDrivers(), "Turnip 1.zip").isFile());
        reset();
        SelteBexActivity.pickDriver();
        // A file that is neither a zip nor a .so is reported with an empty name.
        answer(document(write(new File(storage, "Download/notes.txt"), new byte[1])));
        assertEquals("nativeDriverPicked(\"\")", await("nativeDriverPicked"));
    }

    @Test
    public void launchUnpacksTheCustomDriver() throws Exception {
        driverZip(new File(externalDrivers(), "turnip.zip"));
        launch(new Intent());
        // The zip in the external folder is unpacked under files/drivers/ into a folder named
        // after the zip without its extension.
        File unpacked = new File(activity.getFilesDir(), "drivers/turnip");
        assertEquals(new File(unpacked, "vulkan.custom.so").getAbsolutePath(), Os.getenv("LARECOMP_VK_DRIVER"));
        assertTrue(new File(unpacked, "aaa.so").isFile());
        new File(unpacked, "aaa.so").delete();
        // The second launch leaves the deleted file missing, so a driver that is already unpacked
        // is not unpacked again.
        launch(new Intent());
        assertFalse(new File(unpacked, "aaa.so").exists());

        SelteBexActivity.useSystemDriver();
        // "-" is what the native side is told for the system driver.
        assertEquals("nativeDriverPicked(\"-\")", await("nativeDriverPicked"));
        assertFalse(externalDrivers().exists() || new File(activity.getFilesDir(), "drivers").exists());

        // A bare .so is handled like a one-file package and lands in a folder named after its base
        // name.
        write(new File(externalDrivers(), "bare.so"), new byte[3]);
        launch(new Intent());
        assertEquals(new File(activity.getFilesDir(), "drivers/bare/bare.so").getAbsolutePath(),
            Os.getenv("LARECOMP_VK_DRIVER"));
    }

    FutureTask<Boolean> showDialog() {
        // driverErrorDialog blocks until its dialog closes, so it runs on its own thread while the
        // test drives the main looper. The FutureTask holds its boolean result.
        FutureTask<Boolean> waiting = new FutureTask<>(() -> SelteBexActivity.driverErrorDialog("vkCreateDevice failed"));
        new Thread(waiting).start();
        return waiting;
    }

    AlertDialog nextDialog(AlertDialog previous) {
        // Waits for a showing dialog other than previous, so that a dialog shown again is not
        // mistaken for the one already handled.
        AlertDialog dialog = poll(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d != previous && d.isShowing() ? d : null;
        });
        if (dialog == null) throw new AssertionError("no dialog");
        return dialog;
    }

    @Test
    public void driverErrorDialogBlocksUntilClose() throws Exception {
        launch(new Intent());
        FutureTask<Boolean> waiting = showDialog();
        AlertDialog dialog = nextDialog(null);
        assertEquals("Graphics driver error", shadowOf(dialog).getTitle().toString());
        assertEquals("vkCreateDevice failed", shadowOf(dialog).getMessage().toString());
        // The system-driver button stays hidden while no custom driver is installed.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        assertFalse(waiting.isDone());

        // Install with nothing picked shows the dialog again.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Cancels the picker that the install button opened.
        answer((Intent) null);
        AlertDialog again = nextDialog(dialog);
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative button releases the waiting thread with true.
        assertTrue(waiting.get(10, TimeUnit.SECONDS));

        // Install with a driver picked copies it and restarts.
        showDialog();
        dialog = nextDialog(again);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        answer(document(driverZip(new File(storage, "Download/fixed.zip"))));
        // poll with a supplier that never yields keeps running the looper until the copy finishes
        // and the app exits, which expectExit traps. Without an exit, poll would end after ten
        // seconds and the test would fail.
        expectExit(() -> poll(() -> null));
        assertTrue(new File(externalDrivers(), "fixed.zip").isFile());
        assertRelaunched();

        // With a custom driver the system-driver button drops it and restarts.
        showDialog();
        // fixed.zip is now installed, so the neutral button is shown.
        AlertDialog system = nextDialog(dialog);
        expectExit(() -> { system.getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); idle(); });
        assertFalse(externalDrivers().exists());
        assertRelaunched();
    }

    @Test
    public void systemDriverShortcut() throws Exception {
        // Builds the same intent the launcher shortcut sends by reading the first intent element
        // of the shortcuts resource.
        XmlResourceParser xml = RuntimeEnvironment.getApplication().getResources().getXml(R.xml.shortcuts);
        while (!"intent".equals(xml.getName())) xml.next();
        Intent shortcut = new Intent(xml.getAttributeValue(ANDROID, "action")).setClassName(
            xml.getAttributeValue(ANDROID, "targetPackage"), xml.getAttributeValue(ANDROID, "targetClass"));
        driverZip(new File(externalDrivers(), "turnip.zip"));
        // Launching through the shortcut empties the drivers folder but keeps the folder itself,
        // and no driver path is set.
        launch(shortcut);
        assertEquals("", Os.getenv("LARECOMP_VK_DRIVER"));
        assertEquals(0, externalDrivers().list().length);

        driverZip(new File(externalDrivers(), "turnip.zip"));
        // Sent to the running activity, the shortcut removes the folder itself and restarts the
        // app.
        expectExit(() -> controller.newIntent(shortcut));
        assertFalse(externalDrivers().exists());
        assertRelaunched();
    }
}
