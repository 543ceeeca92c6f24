package com.seltebex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * The user-installable GPU driver (.so zips) and the one bundled in the APK.
 */
final class GpuDrivers {
    /** Cap on unpacked package size, against zip bombs. */
    private static final long MAX_UNPACKED = 512L * 1024 * 1024;
    /**
     * Names both the preferences file and the driver directory under the files dir.
     */
    private static final String PREFS = "gpu_driver";

    static final class Driver {
        String name;
        String version;   // blank when the package doesn't say
        /**
         * A bare file name inside dir; read() rejects anything else.
         */
        String library;
        File dir;          // extraction dir
    }

    private GpuDrivers() {
    }

    static boolean supported() {
        return true;
    }

    /** Only Adreno chips have the kgsl node. */
    static boolean adreno() {
        return new File("/dev/kgsl-3d0").exists();
    }

    static File root(Context ctx) {
        return new File(ctx.getFilesDir(), PREFS);
    }

    private static File installed(Context ctx) {
        return new File(root(ctx), "current");
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The installed driver, or null. */
    static Driver find(Context ctx) {
        return read(installed(ctx));
    }

    /** Whether the user chose to use the installed driver (defaults to no). */
    static boolean selected(Context ctx) {
        // A "use" flag with no readable installed driver counts as not selected.
        return prefs(ctx).getBoolean("use", false) && find(ctx) != null;
    }

    static void select(Context ctx, boolean use) {
        // commit() writes synchronously, so the flag is on disk even if the process dies right
        // after.
        prefs(ctx).edit().putBoolean("use", use).commit();
        // each (de)selection is a fresh chance - drop any stale probe marker
        new File(installed(ctx), ".probe").delete();
    }

    private static Driver read(File dir) {
        try {
            JSONObject meta = new JSONObject(new String(Files.readAllBytes(
                    new File(dir, "meta.json").toPath()), StandardCharsets.UTF_8));
            Driver d = new Driver();
            d.name = meta.optString("name", dir.getName());
            d.version = meta.optString("driverVersion", "");
            // getString throws when libraryName is absent; the catch turns that into null, as with
            // a missing or unreadable meta.json.
            d.library = meta.getString("libraryName");
            d.dir = dir;
            // libraryName names a file in the driver dir, no path games
            if (d.library.contains("/") || !new File(dir, d.library).isFile()) return null;
            return d;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Installs the driver zip behind {@code uri}; returns the display name. A package that fails
     * to unpack or parse leaves the old driver untouched.
     */
    static String install(Context ctx, Uri uri) throws IOException {
        // Unpacking goes to a staging dir, so "current" is replaced only once the package has
        // parsed.
        File staging = new File(root(ctx), ".install");
        // Clears anything left by an earlier interrupted install.
        deleteTree(staging);
        if (!staging.mkdirs())
            throw new IOException("cannot create " + staging);
        try {
            try (InputStream raw = ctx.getContentResolver().openInputStream(uri)) {
                if (raw == null) throw new IOException("no data");
                ZipInputStream zin = new ZipInputStream(raw);
                ZipEntry e;
                byte[] buf = new byte[64 * 1024];
                long total = 0;
                while ((e = zin.getNextEntry()) != null) {
                    String name = e.getName();
                    // Entries in subfolders are skipped, so a zip that nests its files installs
                    // nothing and then fails read().
                    if (e.isDirectory() || name.contains("/") || name.contains("\\")
                            || !(name.equals("meta.json") || name.endsWith(".so")))
                        continue;   // flat and known files only
                    // A repeated entry name overwrites the earlier file.
                    try (OutputStream out = new FileOutputStream(new File(staging, name))) {
                        int n;
                        while ((n = zin.read(buf)) > 0) {
                            // The total runs across all entries, so the 512 MiB cap (536,870,912
                            // bytes) applies to the whole package.
                            total += n;
                            if (total > MAX_UNPACKED) throw new IOException("too large");
                            out.write(buf, 0, n);
                        }
                    }
                }
            }
        } catch (IOException ex) {
            deleteTree(staging);
            throw ex;
        }
        Driver d = read(staging);
        if (d == null) {
            deleteTree(staging);
            throw new IOException("not a driver package (no meta.json with its libraryName)");
        }
        File inst = installed(ctx);
        // The old driver goes first, since the rename needs the target name free.
        deleteTree(inst);
        if (!staging.renameTo(inst)) {
            deleteTree(staging);
            throw new IOException("cannot move " + staging);
        }
        select(ctx, true);   // an installed driver gets used - that was the point
        // A blank version gives the name alone, otherwise name, space, version.
        return d.version.isEmpty() ? d.name : d.name + " " + d.version;
    }

    /**
     * When the bundled driver is used without one chosen here: an Adreno GPU whose system driver
     * lacks Vulkan 1.3.
     */
    static boolean auto(Context ctx) {
        return adreno() && !ctx.getPackageManager().hasSystemFeature(
                "android.hardware.vulkan.version", 0x403000);
    }

    /**
     * The driver shipped in the APK's assets. Extracted on first use, re-extracted when the APK
     * changes.
     */
    static Driver bundled(Context ctx) {
        File dir = new File(root(ctx), "bundled");
        // APK path plus its modification time; an app update changes it, which triggers
        // re-extraction.
        String stamp = ctx.getApplicationInfo().sourceDir + ":"
                + new File(ctx.getApplicationInfo().sourceDir).lastModified();
        File marker = new File(dir, ".apk");
        try {
            // The marker is written last, so a half-finished extraction never matches and is
            // redone.
            if (marker.isFile() && stamp.equals(
                    new String(Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8)))
                return read(dir);
            String[] assets = ctx.getAssets().list("turnip");
            // Without assets this returns null and leaves any earlier extraction in place.
            if (assets == null || assets.length == 0) return null;
            deleteTree(dir);
            if (!dir.mkdirs()) throw new IOException("cannot create " + dir);
            for (String a : assets) {
                try (InputStream in = ctx.getAssets().open("turnip/" + a);
                     OutputStream out = new FileOutputStream(new File(dir, a))) {
                    byte[] buf = new byte[64 * 1024];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                }
            }
            Files.write(marker.toPath(), stamp.getBytes(StandardCharsets.UTF_8));
            return read(dir);
        } catch (IOException e) {
            Log.e("SelteBex", "bundled GPU driver", e);
            deleteTree(dir);
            return null;
        }
    }

    private static final String[] HOOK_LIBS = { "libmain_hook.so", "libhook_impl.so" };

    /** The name of the driver dropped after a failed launch, reported once; null when none. */
    static String failed(Context ctx) {
        // Read and clear, so each dropped driver is reported only once.
        String name = prefs(ctx).getString("failed", null);
        if (name != null) prefs(ctx).edit().remove("failed").commit();
        return name;
    }

    /** The directory holding the hook libraries: the native library dir when they were
        extracted there, else a copy taken out of the APK. Null on failure. */
    private static String prepareHooks(Context ctx) {
        File nat = new File(ctx.getApplicationInfo().nativeLibraryDir);
        // Both libraries must be in the native dir; otherwise both are copied out of the APK.
        if (new File(nat, HOOK_LIBS[0]).isFile() && new File(nat, HOOK_LIBS[1]).isFile())
            return nat.getAbsolutePath() + "/";
        File dir = new File(root(ctx), ".hooks");
        String stamp = ctx.getApplicationInfo().sourceDir + ":"
                + new File(ctx.getApplicationInfo().sourceDir).lastModified();
        File marker = new File(dir, "apk");
        try {
            if (marker.isFile() && stamp.equals(
                    new String(Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8)))
                return dir.getAbsolutePath() + "/";
            deleteTree(dir);
            if (!dir.mkdirs()) throw new IOException("cannot create " + dir);
            // Only the arm64-v8a entries are looked up.
            ZipFile apk = new ZipFile(ctx.getApplicationInfo().sourceDir);
            try {
                for (String lib : HOOK_LIBS) {
                    ZipEntry e = apk.getEntry("lib/arm64-v8a/" + lib);
                    if (e == null) throw new IOException(lib + " not in the APK");
                    try (InputStream in = apk.getInputStream(e);
                         OutputStream out = new FileOutputStream(new File(dir, lib))) {
                        byte[] buf = new byte[64 * 1024];
                        int n;
                        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    }
                }
            } finally {
                apk.close();
            }
            // The marker is written only after both libraries are copied.
            Files.write(marker.toPath(), stamp.getBytes(StandardCharsets.UTF_8));
            return dir.getAbsolutePath() + "/";
        } catch (IOException e) {
            Log.e("SelteBex", "GPU driver hooks", e);
            deleteTree(dir);
            return null;
        }
    }

    /**
     * The per-launch driver config for the native side, or "" when no driver is in play. Marks
     * the launch in progress: {@link #failed(Context)} then reports a driver that killed it.
     */
    static String config(Context ctx) {
        if (!supported()) return "";
        Driver sel;
        // An explicit choice wins; the bundled driver is used only when none is selected and
        // auto() holds.
        if (selected(ctx)) sel = find(ctx);
        else if (auto(ctx)) sel = bundled(ctx);
        else return "";
        if (sel == null) return "";
        File probe = new File(sel.dir, ".probe");
        // Only a chosen driver is dropped for a stale probe; the bundled one keeps running.
        if (probe.exists() && selected(ctx)) {
            // The last launch with the chosen driver never cleared its probe: drop the driver
            // and remember its name for the report.
            probe.delete();
            select(ctx, false);
            prefs(ctx).edit().putString("failed", sel.name).commit();
            return "";
        }
        String hooks = prepareHooks(ctx);
        if (hooks == null) return "";   // can't wire the hooks - don't arm a probe we can't ack
        try {
            // If the probe cannot be created, only crash detection is lost; the config is still
            // returned.
            probe.createNewFile();
        } catch (IOException e) {
            Log.w("SelteBex", "cannot create " + probe, e);
        }
        // Five newline-separated lines: driver dir, library name, hooks dir, cache dir, probe
        // path. The dirs end in "/", and the order must match what the native side reads.
        return sel.dir.getAbsolutePath() + "/\n"
                + sel.library + "\n"
                + hooks + "\n"
                + ctx.getCacheDir().getAbsolutePath() + "/\n"
                + probe.getAbsolutePath();
    }

    /**
     * Depth-first. Failed deletes are ignored, and a missing file is a no-op.
     */
    static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null)
            for (File k : kids) deleteTree(k);
        f.delete();
    }
}
