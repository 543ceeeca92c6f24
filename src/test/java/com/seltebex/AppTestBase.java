package com.seltebex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;

import com.seltebex.stubs.ExternalStorageProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Launches the activity as the program does and reads the native stand-in's reports. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String AUTHORITY = DocumentsContract.EXTERNAL_STORAGE_PROVIDER_AUTHORITY;
    ActivityController<SelteBexActivity> controller;
    SelteBexActivity activity;
    File storage;

    @Before
    public void storage() {
        ExternalStorageProvider.register();
        storage = Environment.getExternalStorageDirectory();
        // As on a device: the app's external files lie in the shared storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(new File(storage, "Android").toPath());
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
            new File("target/native").getAbsolutePath();
    }

    SelteBexActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(SelteBexActivity.class, intent).setup();
        return activity = controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Forgets the reports so far. */
    static void reset() {
        ShadowLog.clear();
    }

    List<String> reports() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("native")) out.add(item.msg);
        return out;
    }

    /** Runs the main looper, giving worker threads time, until found gives a value; null after 10 s. */
    static <T> T poll(Supplier<T> found) {
        for (int i = 0; i < 1000; i++) {
            idle();
            T value = found.get();
            if (value != null) return value;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        return null;
    }

    /** Runs the main looper until the native side gets a report starting with call. */
    String await(String call) {
        String report = poll(() -> reports().stream().filter(r -> r.startsWith(call)).findFirst().orElse(null));
        if (report == null) fail("no " + call + " in " + reports());
        return report;
    }

    /** Answers the activity's last picker request with a document or tree URI, null cancels. */
    Intent answer(Uri uri) {
        return answer(uri == null ? null : new Intent().setData(uri));
    }

    Intent answer(Intent data) {
        idle();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request,
            data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        return request;
    }

    static Uri tree(File folder) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ExternalStorageProvider.id(folder));
    }

    static Uri document(File file) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, ExternalStorageProvider.id(file));
    }

    static File write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }
}
