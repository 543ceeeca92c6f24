/*
 * Android activity on top of SDLActivity that stages assets, a game-code builder, an optional
 * Vulkan driver and environment variables before SDL starts the native side, then serves native
 * requests through static methods. Each request opens a system picker under its own REQ_ code;
 * onActivityResult routes the answer, mostly to a named worker thread, which copies game data,
 * saves, mods, fonts or a driver and reports back through a matching native* callback. The static
 * self field, set in onCreate, is the instance those static methods use, so they need onCreate to
 * have run first. Game import keeps its state in instance fields shared by find, listFiles,
 * copyTree and importGame. A main-thread timer sends battery, thermal and refresh-rate readings to
 * native code once a second while the activity is resumed.
 */
package com.seltebex;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriPermission;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.libsdl.app.SDLActivity;

public class SelteBexActivity extends SDLActivity {
    private static final String TAG = "SelteBex";
    /**
     * Name of the current log document in the picked folder; openLog with rotate renames it to
     * LOG_PREVIOUS, deleting any older previous log first.
     */
    private static final String LOG_NAME = "seltebex-log.txt";
    private static final String LOG_PREVIOUS = "seltebex-log-previous.txt";
    /**
     * Request codes for startActivityForResult; onActivityResult tells the flows apart only by
     * these values, so each must differ (REQ_FONTS further down continues the sequence).
     */
    private static final int REQ_GAME = 19521;
    private static final int REQ_DRIVER = 19522;
    private static final int REQ_SAVE_FOLDER = 19523;
    private static final int REQ_SAVE_ZIP = 19524;
    private static final int REQ_SAVE_EXPORT = 19525;
    private static final int REQ_MOD = 19526;
    private static final int REQ_LOG = 19527;
    private static final int REQ_DRIVER_RECOVER = 19528;
    /**
     * The live activity, set in onCreate just before super.onCreate; every static entry point
     * dereferences it, so none may run before onCreate.
     */
    private static SelteBexActivity self;

    // Driver-install dialog completion rendezvous (ui thread <-> worker thread).
    private static final Object dlgLock = new Object();
    /**
     * Set to true under dlgLock by the dialog's close button; driverErrorDialog waits on dlgLock
     * until it is true.
     */
    private static boolean dlgDone;
    /**
     * Message for the driver error dialog, written by driverErrorDialog before the dialog is
     * posted; showDriverError appends any failure text to it.
     */
    private static String dlgText;

    /** Prefers the fastest display mode at the current resolution that does not
     *  exceed hz (+1); hz <= 0 hands the choice back to the system. */
    public static void preferRefreshRate(float hz) {
        // Window attributes may only be changed on the UI thread, so the whole choice runs there.
        self.runOnUiThread(() -> {
            Display display = self.getDisplay();
            if (display == null) return;
            Display.Mode current = display.getMode();
            Display.Mode best = null;
            // Example: current mode 2400x1080 with modes of 60 and 90 Hz at that size; hz 60 picks
            // 60 since 90 exceeds 61, hz 90 picks 90, and a mode at another resolution is never
            // picked.
            for (Display.Mode m : display.getSupportedModes()) {
                if (hz > 0f && m.getPhysicalWidth() == current.getPhysicalWidth()
                        && m.getPhysicalHeight() == current.getPhysicalHeight()
                        && m.getRefreshRate() <= 1f + hz
                        && (best == null || m.getRefreshRate() > best.getRefreshRate()))
                    best = m;
            }
            WindowManager.LayoutParams lp = self.getWindow().getAttributes();
            // Mode id 0 and rate 0 clear any preference, which also happens when no mode at the
            // current resolution is low enough.
            lp.preferredDisplayModeId = best != null ? best.getModeId() : 0;
            lp.preferredRefreshRate = best != null ? best.getRefreshRate() : 0f;
            self.getWindow().setAttributes(lp);
            Log.i(TAG, "display mode: "
                + (best != null ? best.getRefreshRate() + " Hz preferred" : "the system's"));
        });
    }

    /**
     * SDLActivity loads these libraries in the listed order, so SDL3 and shaderc_shared are loaded
     * before main.
     */
    protected String[] getLibraries() {
        return new String[]{"SDL3", "shaderc_shared", "main"};
    }

    @Override
    protected void onCreate(Bundle b) {
        // Stage assets and the environment before SDL starts the native side.
        try {
            // copyAssets copies the direct children of the res asset folder into files/res on
            // every launch, overwriting earlier copies.
            File res = new File(getFilesDir(), "res");
            copyAssets("res", res);
            // Game .so staged in external storage is copied next to the assets.
            File ext = new File(getExternalFilesDir(null), "extracted");
            // copyIfChanged does nothing when nothing was staged, and skips the copy when the
            // destination already has the same length and is not older.
            copyIfChanged(new File(ext, "lasgame.so"), new File(res, "lasgame.so"));
            copyIfChanged(new File(ext, "lasgame.so.id"), new File(res, "lasgame.so.id"));
            // The directory where the platform unpacked this app's native libraries.
            setenv("LARECOMP_NATIVE_LIB_DIR", getApplicationInfo().nativeLibraryDir);
            File gen = new File(getFilesDir(), "gen");
            // unpackGen re-extracts only when the bundle's stamp changed, so most launches skip
            // the copy.
            unpackGen(gen);
            // Where the native side finds the unpacked game-code builder.
            setenv("LARECOMP_GEN_DIR", gen.getAbsolutePath());
            // The home shortcut resets the driver preference before restarting.
            if (getIntent() != null && SYSTEM_DRIVER.equals(getIntent().getAction())) dropCustomDriver();
            File driver = customDriver();
            // Empty when no driver file is staged in the external drivers folder.
            setenv("LARECOMP_VK_DRIVER", driver != null ? driver.getAbsolutePath() : "");
            // Extra environment variables from the 'env' intent extra.
            String ev = getIntent() != null ? getIntent().getStringExtra("env") : null;
            if (ev != null) {
                // Split on commas OR whitespace; a token without '=' continues
                // the previous value, re-joined with a comma.
                String k = null, val = null;
                // Example: "A=1,2 B=x" splits into A=1, 2 and B=x; the bare 2 joins A, giving
                // A=1,2 and B=x. Tokens before the first key are dropped, and a token starting
                // with '=' (eq 0) also counts as a continuation.
                for (String part : ev.trim().split("[,\\s]+")) {
                    int eq = part.indexOf('=');
                    if (eq > 0) {
                        // A key is only written when the next key or the end arrives, because
                        // later tokens may still extend its value.
                        if (k != null) setExtraEnv(k, val);
                        k = part.substring(0, eq);
                        val = part.substring(eq + 1);
                    } else if (k != null) val += "," + part;
                }
                if (k != null) setExtraEnv(k, val);
                // Special: dump the currently-staged game .so.
                if (ev.contains("LARECOMP_EXPORT_GAMELIB")) {
                    File src = new File(res, "lasgame.so");
                    // Nothing is exported when no game library was staged into res.
                    if (src.exists()) try (InputStream in = new FileInputStream(src)) {
                        copy(in, new File(getExternalFilesDir(null), "lasgame-export.so"));
                    }
                }
            }
        } catch (IOException | ErrnoException e) {
            Log.e(TAG, "setup: " + e);
        }
        // Set before super.onCreate so it is already in place when SDL starts native code that may
        // call the static methods.
        self = this;
        super.onCreate(b);
        // SDLActivity's window style call, asking for fullscreen.
        setWindowStyle(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the once-a-second stats loop; onPause removes it, so it runs only while resumed.
        stats.post(report);
        // Started on every resume but stopped only in onDestroy.
        PlayService.start(this);
    }

    @Override
    protected void onDestroy() {
        // Stopped before the SDL teardown in super.onDestroy.
        PlayService.stop(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        stats.removeCallbacks(report);
        super.onPause();
    }

    /**
     * Main-thread handler that drives report; onResume posts it and onPause removes it, both on
     * the main thread.
     */
    private final Handler stats = new Handler(Looper.getMainLooper());
    /**
     * Reports once and reschedules itself 1000 ms later, so one post starts a loop that runs until
     * removeCallbacks.
     */
    private final Runnable report = new Runnable() {
        public void run() {
            reportDeviceStats();
            stats.postDelayed(this, 1000);
        }
    };

    /**
     * Gathers battery temperature, charge, power draw, thermal status, thermal headroom and
     * refresh rate; -1 marks an unknown temperature, level, status or headroom, and 0 an unknown
     * power or refresh rate.
     */
    private void reportDeviceStats() {
        try {
            float temp = -1f, level = -1f, watts = 0f;
            // A null receiver returns the sticky battery broadcast without registering anything.
            Intent bat = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (bat != null) {
                // Temperature arrives in tenths of a degree Celsius: 312 becomes 31.2, and a
                // missing extra gives -10, i.e. -1.0.
                temp = bat.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -10) / 10f;
                int lv = bat.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int sc = bat.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Example: level 45 on scale 50 gives 90 percent; a missing or zero scale leaves
                // -1.
                if (lv >= 0 && sc > 0) level = lv * 100f / sc;
                int mv = bat.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
                BatteryManager bm = getSystemService(BatteryManager.class);
                // The absolute value is taken because the sign of the current depends on whether
                // the battery is charging or discharging.
                long ua = bm != null ? Math.abs(bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)) : 0;
                // Values below 20000 are treated as milliamps: 850 becomes 850000 uA.
                if (ua > 0 && ua < 20000) ua *= 1000; // mA -> uA on some devices
                // Microamps times millivolts gives nanowatts: 850000 uA * 3900 mV / 1e9 = 3.315 W;
                // a missing voltage gives 0.
                watts = (float) ua * mv / 1e9f;
            }
            int thermal = -1;
            float headroom = -1f;
            PowerManager pm = getSystemService(PowerManager.class);
            if (pm != null) {
                thermal = pm.getCurrentThermalStatus();
                // Headroom forecast 10 seconds ahead; the platform returns NaN when it cannot
                // tell, which is sent as -1.
                headroom = pm.getThermalHeadroom(10);
            }
            float refresh = 0f;
            Display disp = getDisplay();
            if (disp != null) refresh = disp.getRefreshRate();
            nativeDeviceStats(temp, level, watts, thermal, Float.isNaN(headroom) ? -1f : headroom, refresh);
        } catch (Throwable e) {
            Log.w(TAG, "device stats: " + e);
        }
    }

    /**
     * Keeps the unpacked game-code builder current: the tree is re-extracted
     * from the assets whenever its stamp (the bundle's gen.id, or else the
     * package's last-update time) changes.
     */
    private void unpackGen(File gen) throws IOException {
        // No gen assets means nothing to unpack, and any existing tree is kept.
        String[] entries = getAssets().list("gen");
        if (entries == null || entries.length == 0) return;
        String stamp;
        try (InputStream in = getAssets().open("gen.id")) {
            // The prefix keeps a hash stamp and an install-time stamp from ever comparing equal.
            stamp = "sha256:" + new String(in.readAllBytes(), StandardCharsets.US_ASCII).trim();
        } catch (IOException e) { // bundle without gen.id: track the install
            try {
                android.content.pm.PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                // Tying the stamp to the last update time makes each app update re-extract the
                // tree.
                stamp = "install:" + pi.lastUpdateTime;
            } catch (Exception pe) {
                throw new IOException("Could not identify the bundled game builder", pe);
            }
        }
        File marker = new File(gen, ".stamp");
        // Both the marker write and readSmall use the platform default charset, so the ASCII
        // stamps built here compare equal when unchanged.
        if (marker.exists() && stamp.equals(readSmall(marker))) return; // current
        // The old tree is removed first so files dropped from the new bundle do not linger.
        deleteTree(gen);
        copyAssetTree("gen", gen);
        // The marker is written only after the whole copy succeeded; without it the next launch
        // extracts again.
        try (OutputStream out = new FileOutputStream(marker)) {
            out.write(stamp.getBytes());
        }
        Log.i(TAG, "unpacked the game code builder to " + gen);
    }

    /** Recursively copies an asset tree (files get copied; dirs recursed). */
    private void copyAssetTree(String srcAsset, File dest) throws IOException {
        AssetManager am = getAssets();
        String[] kids = am.list(srcAsset);
        // AssetManager.list gives an empty array both for a file and for an empty folder, so
        // trying to open it tells the two apart.
        if (kids == null || kids.length == 0) {
            boolean opened = false;
            try (InputStream in = am.open(srcAsset)) {
                opened = true;
                // getParentFile is non-null here because every dest is built as a child of the gen
                // folder.
                dest.getParentFile().mkdirs();
                copy(in, dest);
            } catch (IOException e) {
                if (opened) throw e; // a failed write: no stamp, so the next launch unpacks again
                dest.mkdirs(); // an asset with no children: an empty directory
            }
            return;
        }
        dest.mkdirs();
        // Asset paths always use '/', whatever the local separator.
        for (String kid : kids) copyAssetTree(srcAsset + "/" + kid, new File(dest, kid));
    }

    // --- game data import (Storage Access Framework) ----------------------

    public static void pickGameFolder() {
        // Cleared before posting; pickGameFolderInPlace sets it again after this call returns, so
        // a plain pick never inherits true from an earlier in-place pick.
        importInPlace = false;
        self.runOnUiThread(() -> {
            try {
                // The answer comes back to onActivityResult under REQ_GAME, which runs importGame
                // on a worker thread.
                self.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_GAME);
            } catch (Exception e) {
                Log.e(TAG, "folder picker: " + e);
                // Code 1 is also what a cancelled pick reports in onActivityResult.
                nativeImportDone(1);
            }
        });
    }

    /**
     * When set, the picked game folder is read in place: the romfs path is
     * derived from the document id instead of copying the files.
     */
    private static volatile boolean importInPlace;

    public static void pickGameFolderInPlace() {
        // Without all-files access the paths from documentPath cannot be read, so the user is sent
        // to the settings page and this import ends with a failure message.
        if (!Environment.isExternalStorageManager()) {
            // Reading in place needs all-files access: open the settings page for it.
            self.runOnUiThread(() -> {
                try {
                    // The per-app settings page is tried first; when it cannot be opened, the
                    // general all-files access list is opened instead.
                    Intent i = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + self.getPackageName()));
                    self.startActivity(i);
                } catch (Exception e) {
                    self.startActivity(new Intent(
                        Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                }
            });
            // Reported at once, without waiting for the settings page to close; the user picks
            // again afterwards.
            nativeImportFailure("Allow LAS Recomp to access all files (the page Android just opened), then choose the folder again.");
            return;
        }
        pickGameFolder();
        // Must follow pickGameFolder, which clears the flag; importGame reads it only after the
        // picker answers.
        importInPlace = true;
    }

    /** Resolves a document id to its filesystem path, or null. */
    private static String documentPath(String docId) {
        if (docId == null) return null;
        String path;
        // raw: ids carry the path after the four-character prefix: raw:/storage/x gives
        // /storage/x.
        if (docId.startsWith("raw:")) {
            path = docId.substring(4);
        } else {
            // Other ids read volume:relative, e.g. primary:Games/dump maps under the primary
            // external storage directory and 1234-ABCD:Games under /storage/1234-ABCD.
            int colon = docId.indexOf(':');
            // An id with no colon is in neither form, so there is no path.
            if (colon < 0) return null;
            String volume = docId.substring(0, colon);
            String rel = docId.substring(colon + 1);
            File base = "primary".equalsIgnoreCase(volume)
                ? Environment.getExternalStorageDirectory()
                : new File("/storage/" + volume);
            // An empty relative part means the volume root itself.
            path = rel.isEmpty() ? base.getPath() : new File(base, rel).getPath();
        }
        // Only a path that exists now is returned; whether it can be read is checked by the
        // caller.
        return new File(path).exists() ? path : null;
    }

    public static void pickDriver() {
        self.runOnUiThread(() -> {
            // Any file type is offered; copyDriver rejects names not ending in .zip or .so after
            // the pick.
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            // A failed launch is only logged; native code gets no nativeDriverPicked call for it.
            try { self.startActivityForResult(i, REQ_DRIVER); }
            catch (Exception e) { Log.e(TAG, "file picker: " + e); }
        });
    }

    /**
     * Continues the request-code sequence above.
     */
    private static final int REQ_FONTS = 19529;

    /** Opens the system picker to import fonts; nativeFontsPicked gets paths. */
    public static void pickFonts() {
        self.runOnUiThread(() -> {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            // Multiple selection returns ClipData, which onActivityResult reads before falling
            // back to the single data Uri.
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            try { self.startActivityForResult(i, REQ_FONTS); }
            catch (Exception e) { Log.e(TAG, "font picker: " + e); }
        });
    }

    /**
     * The live saves folder passed by native code, kept until the picker answers; onActivityResult
     * copies it to a final local before starting the worker.
     */
    private File saveTarget;
    /**
     * True for mode 3, which exports the backup returned by SaveTransfer.previous instead of the
     * live saves.
     */
    private boolean exportPrevious;

    /**
     * Mode 0 imports from a folder, 1 from a zip, 2 exports the live saves and 3 the previous
     * ones; cancels, launch errors and transfer results all report through nativeSaveTransferDone.
     */
    public static void transferSaves(String rawFolder, int mode) {
        // Local copy of the static self, captured by the lambdas below.
        SelteBexActivity self = SelteBexActivity.self;
        self.runOnUiThread(() -> {
            // Stored on the UI thread, the same thread onActivityResult reads it on.
            self.saveTarget = new File(rawFolder);
            self.exportPrevious = mode == 3;
            Runnable picker = () -> {
                try {
                    Intent intent;
                    int request;
                    if (mode == 0) {
                        intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        request = REQ_SAVE_FOLDER;
                    } else {
                        // Mode 1 opens an existing file; modes 2 and 3 create a new zip document
                        // whose suggested name differs for the previous-saves export.
                        intent = new Intent(mode == 1
                            ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_CREATE_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType(mode == 1 ? "*/*" : "application/zip");
                        request = mode == 1 ? REQ_SAVE_ZIP : REQ_SAVE_EXPORT;
                        if (mode != 1) intent.putExtra(Intent.EXTRA_TITLE,
                            mode == 3 ? "Links-Awakening-previous-saves.zip" : "Links-Awakening-saves.zip");
                    }
                    self.startActivityForResult(intent, request);
                } catch (Exception e) {
                    nativeSaveTransferDone("Could not open the save picker: " + e.getMessage());
                }
            };
            // Both the cancel button and dismissing the dialog report a cancelled import; exports
            // go straight to the picker.
            if (mode < 2) {
                // Imports are confirmed first.
                new AlertDialog.Builder(self)
                    .setTitle(R.string.import_saves_title)
                    .setMessage(R.string.import_saves_message)
                    .setPositiveButton(R.string.import_saves_continue, (d, w) -> picker.run())
                    .setNegativeButton(R.string.import_saves_cancel,
                        (d, w) -> nativeSaveTransferDone("Import cancelled."))
                    .setOnCancelListener(d -> nativeSaveTransferDone("Import cancelled."))
                    .show();
            } else picker.run();
        });
    }

    /**
     * Runs on the save-transfer thread: exports to the picked document, or stages a picked zip or
     * folder beside the target and installs it; the staging folder and any cache temp file are
     * removed in every outcome.
     */
    private void transferSaveFiles(Uri uri, int request, File target, boolean previous) {
        File work = null, staging = null;
        try {
            // Validate the live folder before opening any SAF stream.
            if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs())
                throw new IOException("Could not create the saves folder.");
            // Runs before any export or import reads or changes the saves folder.
            SaveTransfer.recover(target);
            if (request == REQ_SAVE_EXPORT) {
                // The zip is built in the cache first, so the picked document is only written once
                // the archive is complete.
                work = File.createTempFile("save-export-", ".zip", getCacheDir());
                try (OutputStream out = new FileOutputStream(work)) {
                    SaveTransfer.exportZip(previous ? SaveTransfer.previous(target) : target, out);
                }
                try (InputStream in = new FileInputStream(work);
                     OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
                    // 65 MiB is 65 * 1048576 = 68157440 bytes.
                    SaveTransfer.copy(in, out, 68157440L); // 65 MiB cap on the zip
                }
                nativeSaveTransferDone("Saves exported. Extract the ZIP into Link's Awakening's save folder in Eden, Yuzu or Ryujinx.");
                return;
            }

            // Staging is created in the target's parent folder, next to the live saves, with a
            // dot-prefixed name.
            staging = Files.createTempDirectory(target.getParentFile().toPath(), ".save-import-").toFile();
            if (request == REQ_SAVE_ZIP) {
                // The zip is first copied into the cache with the same 65 MiB cap, then unpacked
                // from that local file.
                work = File.createTempFile("save-import-", ".zip", getCacheDir());
                try (InputStream in = getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(work)) {
                    SaveTransfer.copy(in, out, 68157440L); // 65 MiB cap on the zip
                }
                SaveTransfer.unpack(work, staging);
            } else {
                // Only direct children of the picked folder are looked at; subfolders are skipped.
                Iterator<Doc> it = children(uri, DocumentsContract.getTreeDocumentId(uri)).iterator();
                long total = 0;
                int files = 0;
                while (it.hasNext()) {
                    Doc doc = it.next();
                    // Files that SaveTransfer.gameFile rejects are skipped silently and do not
                    // count toward MAX_FILES.
                    if (doc.dir || doc.name == null || !SaveTransfer.gameFile(doc.name)) continue;
                    if (++files > SaveTransfer.MAX_FILES) throw new IOException("Too many save files.");
                    File child = new File(staging, doc.name);
                    // Two documents with the same display name would land on the same staged file,
                    // so the import is refused.
                    if (child.exists()) throw new IOException("Duplicate save filename.");
                    try (InputStream in = getContentResolver().openInputStream(
                        DocumentsContract.buildDocumentUriUsingTree(uri, doc.id));
                         OutputStream out = new FileOutputStream(child)) {
                        // 64 MiB in total across the folder's save files.
                        total += SaveTransfer.copy(in, out, SaveTransfer.MAX_BYTES - total);
                    }
                }
            }
            // Reached only after the whole source was staged; any earlier exception skips the
            // install.
            SaveTransfer.install(staging, target);
            nativeSaveTransferDone("Saves imported. You can now press PLAY. Previous saves, if any, were backed up.");
        } catch (Exception e) {
            Log.e(TAG, "save transfer", e);
            nativeSaveTransferDone("Save transfer failed: " + e.getMessage());
        } finally {
            // A cleanup failure is only logged, since the user already got the transfer result.
            if (staging != null) try { SaveTransfer.discard(staging); } catch (IOException e) {
                Log.w(TAG, "save staging cleanup", e);
            }
            if (work != null) work.delete();
        }
    }

    // --- device log mirror into a user folder ------------------------------
    // The log is written through a detached fd to a document in a folder the
    // user picked; with no picked folder there is no log file.

    private static final String LOG_TREE_PREF = "logTree";

    /** Asks the system folder picker for the log target; the answer lands in
     *  nativeLogFolderPicked and is persisted for later sessions. */
    public static void pickLogFolder() {
        self.runOnUiThread(() -> {
            try { self.startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_LOG); }
            catch (Exception e) {
                Log.e(TAG, "log folder picker", e);
                // Reports "", the same value logFolderName gives when no folder is usable.
                nativeLogFolderPicked("");
            }
        });
    }

    /** The previously-picked log tree, or null when it is missing, not
     *  writable or no longer resolves. */
    private static Uri logTree() {
        // The tree Uri is kept as a string in the seltebex preferences, written by
        // onActivityResult under REQ_LOG.
        String s = self.getSharedPreferences("seltebex", MODE_PRIVATE)
            .getString(LOG_TREE_PREF, null);
        if (s == null) return null;
        Uri tree = Uri.parse(s);
        boolean held = false;
        // A stored Uri is usable only while its persisted write grant is still held; the grant can
        // be revoked outside the app.
        for (UriPermission p :
                self.getContentResolver().getPersistedUriPermissions())
            held |= p.getUri().equals(tree) && p.isWritePermission();
        if (!held) return null;
        // Prove the tree still resolves.
        Uri doc = DocumentsContract.buildDocumentUriUsingTree(tree,
            DocumentsContract.getTreeDocumentId(tree));
        // Querying the root document shows the provider still resolves it; any exception counts as
        // gone.
        try (Cursor c = self.getContentResolver().query(doc,
                new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID},
                null, null, null)) {
            if (c != null && c.moveToFirst()) return tree;
        } catch (Exception ignored) {}
        return null;
    }

    /** Readable name of the picked folder (settings UI), or "". */
    public static String logFolderName() {
        Uri tree = logTree();
        if (tree == null) return "";
        String id = DocumentsContract.getTreeDocumentId(tree); // usually volume:path
        int colon = id.indexOf(':');
        // Example: primary:Documents/logs gives Documents/logs, and primary: (the volume root)
        // gives /.
        if (colon >= 0) id = id.substring(colon + 1);
        return id.isEmpty() ? "/" : id;
    }

    /** Current log target as a detached fd, or -1 when no folder is picked:
     *  {@link #LOG_NAME} opened for append, or created fresh after moving any
     *  existing file to {@link #LOG_PREVIOUS}. */
    public static int openLog(boolean rotate) {
        Uri tree = logTree();
        if (tree == null) return -1;
        try {
            ContentResolver cr = self.getContentResolver();
            String parentId = DocumentsContract.getTreeDocumentId(tree);
            // The folder is listed once, and both log names are looked up in that one listing.
            List<Doc> names = self.children(tree, parentId);
            Doc current = named(names, LOG_NAME);
            Doc previous = named(names, LOG_PREVIOUS);
            // Rotation deletes the old previous log before renaming current to that name, so the
            // rename never meets an existing document.
            if (rotate && current != null) {
                if (previous != null) {
                    DocumentsContract.deleteDocument(cr, DocumentsContract
                        .buildDocumentUriUsingTree(tree, previous.id));
                }
                DocumentsContract.renameDocument(cr, DocumentsContract
                    .buildDocumentUriUsingTree(tree, current.id), LOG_PREVIOUS);
                // Cleared so the code below creates a new document instead of reopening the
                // renamed one.
                current = null;
            }
            Uri uri = current != null
                ? DocumentsContract.buildDocumentUriUsingTree(tree, current.id)
                : DocumentsContract.createDocument(cr,
                    DocumentsContract.buildDocumentUriUsingTree(tree, parentId),
                    "text/plain", LOG_NAME);
            if (uri == null) return -1;
            // wt starts the fresh rotated file empty; wa appends to an existing log.
            ParcelFileDescriptor pfd = cr.openFileDescriptor(uri,
                rotate ? "wt" : "wa");
            // detachFd hands the raw descriptor to the caller, which then owns it and must close
            // it.
            return pfd != null ? pfd.detachFd() : -1;
        } catch (Exception e) {
            // Any provider error returns -1, the same as no folder, so logging goes on without a
            // file.
            Log.w(TAG, "log file in the picked folder", e);
            return -1;
        }
    }

    /**
     * The picked folder comes back under REQ_MOD; native code gets "1|name" on success,
     * "0|message" on failure and "2|" for a cancelled pick.
     */
    public static void importMod() {
        self.runOnUiThread(() -> {
            try { self.startActivityForResult(
                    new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_MOD); }
            catch (Exception e) { nativeModImportDone("0|" + e.getMessage()); }
        });
    }

    /** The folder, at most three levels down, that holds a romfs folder. */
    private Doc modFolder(Uri tree, Doc folder, int depth) {
        List<Doc> children = children(tree, folder.id);
        Doc romfs = named(children, "romfs");
        // A folder qualifies when it has a child directory named exactly romfs; the search is
        // depth-first, so the first match in listing order wins.
        if (romfs != null && romfs.dir) return folder;
        // Depth 0 is the picked folder, so folders as deep as picked/a/b/c are checked, but none
        // below them.
        if (depth >= 3) return null;
        for (Doc child : children) {
            if (!child.dir) continue;
            Doc found = modFolder(tree, child, depth + 1);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Copies a document tree into dest, skipping any child whose name is not one plain path
     * component, so names like .. or a/b never lead out of dest.
     */
    private void copyDocs(Uri tree, Doc folder, File dest) throws IOException {
        if (!dest.isDirectory() && !dest.mkdirs())
            throw new IOException("Could not create " + dest.getName());
        for (Doc child : children(tree, folder.id)) {
            if (!plainName(child.name)) continue;
            if (child.dir) copyDocs(tree, child, new File(dest, child.name));
            else copyDoc(tree, child, new File(dest, child.name));
        }
    }

    private void copyDoc(Uri tree, Doc doc, File dst) throws IOException {
        try (InputStream in = getContentResolver()
                .openInputStream(DocumentsContract.buildDocumentUriUsingTree(tree, doc.id))) {
            // openInputStream can return null for some providers; this turns it into an error
            // naming the document.
            if (in == null) throw new IOException("Could not open " + doc.name);
            copy(in, dst);
        }
    }

    private void importMod(Uri tree) {
        // The mod's romfs and its top-level .txt files are staged next to the
        // mods folder, then moved into place under a sanitized name.
        File dest = null;
        try {
            Doc root = new Doc();
            // The picked tree itself is not in any children listing, so its Doc is built here and
            // its name queried separately; a mod picked directly is named after that folder.
            root.id = DocumentsContract.getTreeDocumentId(tree);
            root.dir = true;
            try (Cursor c = getContentResolver().query(
                    DocumentsContract.buildDocumentUriUsingTree(tree, root.id),
                    new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME},
                    null, null, null)) {
                if (c != null && c.moveToFirst()) root.name = c.getString(0);
            }
            Doc mod = modFolder(tree, root, 0);
            if (mod == null) {
                nativeModImportDone("0|No romfs folder in the selected folder.");
                return;
            }

            // Example: "My Mod [v2]!" becomes "My Mod _v2__"; characters other than letters,
            // digits, space, . _ ( ) and - become underscores, then the result is trimmed.
            String suggested = mod.name == null ? "mod"
                : mod.name.replaceAll("[^A-Za-z0-9 ._()\\-]", "_").trim();
            // A dot-leading name is replaced, which keeps installed mods apart from the .import-
            // staging folders.
            if (suggested.isEmpty() || suggested.startsWith("."))
                suggested = "mod";
            // Long names are cut to 80 characters.
            if (suggested.length() > 80) suggested = suggested.substring(0, 80);
            File modsDir = new File(getExternalFilesDir(null), "mods");
            // Staging inside modsDir keeps the later renameTo within one filesystem.
            dest = new File(modsDir, ".import-" + suggested); // same filesystem
            // Leftovers from an earlier failed import under the same name are cleared first.
            deleteTree(dest);
            // named cannot return null here, because modFolder returned mod only after finding its
            // romfs directory.
            copyDocs(tree, named(children(tree, mod.id), "romfs"),
                new File(dest, "romfs"));
            // Only .txt files at the mod folder's top level are carried along; other top-level
            // files are left behind.
            for (Doc child : children(tree, mod.id)) {
                if (!child.dir && plainName(child.name)
                        && child.name.toLowerCase().endsWith(".txt"))
                    copyDoc(tree, child, new File(dest, child.name));
            }
            File target = new File(modsDir, suggested);
            // An installed mod with the same name is replaced.
            deleteTree(target);
            if (!dest.renameTo(target))
                throw new IOException("Could not move the mod into place.");
            // Cleared after the rename so finally does not delete the installed mod.
            dest = null;
            nativeModImportDone("1|" + suggested);
        } catch (Exception e) {
            Log.e(TAG, "mod import", e);
            nativeModImportDone("0|" + e.getMessage());
        } finally {
            // On any failure the staging folder is removed, leaving modsDir as before apart from a
            // replaced same-name mod.
            if (dest != null) deleteTree(dest);
        }
    }

    /**
     * Action of the home shortcut; both onCreate and onNewIntent check it.
     */
    static final String SYSTEM_DRIVER = "com.seltebex.action.SYSTEM_DRIVER";

    /** Stops using the custom driver and reports "-" through nativeDriverPicked. */
    public static void useSystemDriver() {
        // Deletion and the callback run on a new thread, so the caller returns at once.
        new Thread(() -> {
            self.dropCustomDriver();
            nativeDriverPicked("-");
        }, "driver").start();
    }

    /** Removes the picked driver file and its unpacked copy. */
    private void dropCustomDriver() {
        // With the external folder gone, customDriver finds no candidate on the next launch; the
        // internal folder holds the unpacked copies.
        deleteTree(new File(getExternalFilesDir(null), "drivers"));
        deleteTree(new File(getFilesDir(), "drivers"));
    }

    // Shows the driver error dialog and blocks the calling thread until the
    // user closes it.
    public static boolean driverErrorDialog(String detail) {
        SelteBexActivity self = SelteBexActivity.self;
        if (self == null) return false;
        // State is reset before posting, so a dlgDone left true by an earlier dialog cannot end
        // this wait at once.
        synchronized (dlgLock) { dlgDone = false; dlgText = detail; }
        // The caller must not be the UI thread: the dialog is shown there while this thread waits
        // for its close button.
        self.runOnUiThread(() -> self.showDriverError(null));
        synchronized (dlgLock) {
            // Wait for the close button; an interrupt stops waiting.
            while (!dlgDone)
                try { dlgLock.wait(); } catch (InterruptedException ignored) { break; }
        }
        // Only the close button or an interrupt lets this return; the install and system-driver
        // choices end in a process restart, and a failed install shows the dialog again.
        return true;
    }

    /**
     * Builds the driver error dialog from dlgText plus an optional failure line; it is shown again
     * after a failed or cancelled install, so the waiting thread is released only by the close
     * button.
     */
    private void showDriverError(String failure) {
        String text = dlgText + (failure != null ? "\n\n" + failure : "");
        // Not cancelable, so back or an outside tap cannot dismiss it without setting dlgDone.
        AlertDialog.Builder b = new AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(R.string.driver_error_title)
            .setMessage(text)
            .setCancelable(false)
            .setPositiveButton(R.string.driver_install, (d, w) -> {
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                // The pick returns under REQ_DRIVER_RECOVER, where a successful copy restarts the
                // app.
                try { startActivityForResult(i, REQ_DRIVER_RECOVER); }
                catch (Exception e) {
                    Log.e(TAG, "file picker: " + e);
                    showDriverError(getString(R.string.driver_install_failed));
                }
            })
            .setNegativeButton(R.string.driver_close, (d, w) -> {
                synchronized (dlgLock) { dlgDone = true; dlgLock.notifyAll(); }
            });
        // The system-driver button appears only while a custom .so or .zip is present.
        File[] custom = new File(getExternalFilesDir(null), "drivers")
            .listFiles((d, n) -> n.endsWith(".so") || n.endsWith(".zip"));
        if (custom != null && custom.length > 0) b.setNeutralButton(R.string.driver_system, (d, w) -> {
            // The restart lets onCreate stage the environment again without a driver.
            dropCustomDriver();
            restartApp();
        });
        b.show();
    }

    /**
     * Gets the copied driver file name, "" when the copy failed, or "-" after switching to the
     * system driver.
     */
    private static native void nativeDriverPicked(String result);

    /**
     * Absolute paths of the fonts copied to the cache; fonts that failed to copy are left out.
     */
    private static native void nativeFontsPicked(String[] paths);

    /**
     * Display name of the log folder, or "" when none is usable.
     */
    private static native void nativeLogFolderPicked(String name);

    /**
     * Units: degrees Celsius, percent, watts, the PowerManager thermal status, headroom and Hz; -1
     * marks an unknown temperature, level, status or headroom, 0 an unknown power or rate.
     */
    private static native void nativeDeviceStats(float tempC, float batteryPct,
        float powerW, int thermalStatus, float headroom, float refreshHz);

    /** The system-driver shortcut drops the custom driver and restarts. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && SYSTEM_DRIVER.equals(intent.getAction())) {
            Log.i(TAG, "shortcut: back to the system driver");
            // When the shortcut reaches the running activity, the driver is dropped and the
            // process restarted so the next onCreate exports no driver.
            dropCustomDriver();
            restartApp();
        }
    }

    /** Process restart: relaunch the app in a fresh task, then terminate. */
    public static void restartApp() {
        self.runOnUiThread(() -> {
            Intent i = self.getPackageManager().getLaunchIntentForPackage(self.getPackageName());
            if (i != null) {
                // CLEAR_TASK with NEW_TASK starts the launch activity in a fresh task, replacing
                // the current one.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
                self.startActivity(i);
            }
            // Ending the process makes the next launch run onCreate's setup again; it ends even
            // when no launch intent was found.
            System.exit(0);
        });
    }

    /**
     * Runs on the UI thread; each copy or import is handed to a named worker thread so the UI
     * keeps responding.
     */
    protected void onActivityResult(int req, int res, Intent data) {
        if (req == REQ_SAVE_FOLDER || req == REQ_SAVE_ZIP || req == REQ_SAVE_EXPORT) {
            Uri uri = res == RESULT_OK && data != null ? data.getData() : null;
            // Copied into finals so the worker is not affected if a later transferSaves call
            // changes the fields.
            final File target = saveTarget;
            final boolean previous = exportPrevious;
            if (uri != null && target != null) {
                new Thread(() -> transferSaveFiles(uri, req, target, previous), "save-transfer").start();
            } else nativeSaveTransferDone("Save transfer cancelled.");
            return;
        }
        if (req == REQ_GAME) {
            Uri tree = res == RESULT_OK && data != null ? data.getData() : null;
            // A cancelled pick reports code 1, the same as a failed picker launch.
            if (tree == null) { nativeImportDone(1); return; }
            new Thread(() -> importGame(tree), "import").start();
            return;
        }
        if (req == REQ_MOD) {
            Uri tree = res == RESULT_OK && data != null ? data.getData() : null;
            if (tree == null) { nativeModImportDone("2|"); return; }
            new Thread(() -> importMod(tree), "mod-import").start();
            return;
        }
        if (req == REQ_LOG) {
            Uri tree = res == RESULT_OK && data != null ? data.getData() : null;
            if (tree != null) try {
                // Persisting the grant lets logTree use the folder in later sessions.
                getContentResolver().takePersistableUriPermission(tree,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getSharedPreferences("seltebex", MODE_PRIVATE).edit()
                    .putString(LOG_TREE_PREF, tree.toString()).apply();
            } catch (Exception e) { Log.e(TAG, "log folder permission", e); }
            // Sent even after a failure; logFolderName gives "" when no grant was kept.
            nativeLogFolderPicked(logFolderName());
            return;
        }
        if (req == REQ_FONTS) {
            List<Uri> uris = new ArrayList<>();
            if (res == RESULT_OK && data != null) {
                // With multiple selection the Uris come in ClipData; a single pick may only set
                // data.
                if (data.getClipData() != null)
                    for (int i = 0; i < data.getClipData().getItemCount(); i++)
                        uris.add(data.getClipData().getItemAt(i).getUri());
                else if (data.getData() != null) uris.add(data.getData());
            }
            // Nothing picked means no thread and no nativeFontsPicked call.
            if (!uris.isEmpty()) new Thread(() -> copyFonts(uris), "fonts").start();
            return;
        }
        if (req == REQ_DRIVER || req == REQ_DRIVER_RECOVER) {
            Uri uri = res == RESULT_OK && data != null ? data.getData() : null;
            if (uri == null) {
                // From the recovery dialog, nothing picked shows the dialog again.
                if (req == REQ_DRIVER_RECOVER) showDriverError(null);
                return;
            }
            new Thread(() -> {
                if (req == REQ_DRIVER_RECOVER) {
                    // A successful recovery install restarts the process so onCreate unpacks the
                    // new driver; failure shows the dialog again with a failure line.
                    if (copyDriver(uri) != null) { restartApp(); return; }
                    runOnUiThread(() -> showDriverError(
                        getString(R.string.driver_install_failed)));
                } else importDriver(uri);
            }, "driver").start();
            return;
        }
        // Request codes not handled here go to SDLActivity.
        super.onActivityResult(req, res, data);
    }

    /**
     * Lists the direct children of a tree document with id, display name, directory flag and size;
     * a null cursor throws rather than looking like an empty folder.
     */
    private List<Doc> children(Uri tree, String parent) {
        List<Doc> out = new ArrayList<>();
        Uri u = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parent);
        String[] cols = {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_SIZE};
        try (Cursor c = getContentResolver().query(u, cols, null, null, null)) {
            if (c == null) throw new IllegalStateException("Could not list the "
                    + "selected folder. Select a local game folder and retry.");
            while (c.moveToNext()) {
                Doc d = new Doc();
                d.id = c.getString(0);
                d.name = c.getString(1);
                // A document counts as a folder only when its MIME type is the directory type.
                d.dir = DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(2));
                // -1 when the provider reports no size.
                d.size = c.isNull(3) ? -1 : c.getLong(3);
                out.add(d);
            }
        }
        return out;
    }

    /**
     * First entry with exactly this name (case-sensitive), or null; entries without a name never
     * match.
     */
    private static Doc named(List<Doc> l, String n) {
        for (Doc d : l) if (d.name != null && d.name.equals(n)) return d;
        return null;
    }

    /** True for a single path component: not empty, no separator, not . or .. */
    private static boolean plainName(String name) {
        return name != null && !name.isEmpty() && !name.contains("/")
            && !name.equals(".") && !name.equals("..");
    }

    /**
     * One row of a document listing; name may be null and size is -1 when unknown.
     */
    private static final class Doc {
        String id, name;
        boolean dir;
        long size;
    }

    /**
     * Import state shared by find, treeBytes, copyTree and importGame; importGame resets it for
     * each run.
     */
    private Doc romfs, exefs, romfsBin;
    /**
     * Set when find sees a file with a package extension, which makes importGame report code 3
     * instead of 2.
     */
    private boolean packages;
    /**
     * Bytes to copy, bytes copied so far, and the copied count at the last progress report.
     */
    private long total, copied, reported;
    /**
     * The picked tree the romfsFiles belong to; openRomfsFile builds its Uris from it.
     */
    private Uri romfsTree;
    private final List<Doc> romfsFiles = new ArrayList<>();
    private final List<String> romfsPaths = new ArrayList<>();

    /**
     * Depth-first search, down to depth 4, for the exefs folder (holding main and main.npdm), a
     * romfs folder (holding a region_common directory) and a romfs.bin file; the first of each is
     * kept, and the walk stops once both folders are found.
     */
    private void find(Uri tree, Doc dir, int depth) {
        if (depth > 4 || (exefs != null && romfs != null)) return;
        List<Doc> kids = children(tree, dir.id);
        if (exefs == null && named(kids, "main") != null && named(kids, "main.npdm") != null)
            exefs = dir;
        // The first named call guards the second from a null.
        if (romfs == null && named(kids, "region_common") != null
                && named(kids, "region_common").dir) romfs = dir;
        // The first romfs.bin found.
        for (Doc d : kids) if (romfsBin == null && !d.dir && d.name != null
                && d.name.equalsIgnoreCase("romfs.bin")) romfsBin = d;
        for (Doc d : kids) {
            String n = d.name == null ? "" : d.name.toLowerCase();
            // Package extensions only set the flag; those files are never opened.
            if (n.endsWith(".nsp") || n.endsWith(".xci") || n.endsWith(".nca")
                || n.endsWith(".nsz") || n.endsWith(".xcz")) packages = true;
            // Don't descend into region_common: it only says where romfs was found.
            if (d.dir && !"region_common".equals(d.name))
                find(tree, d, depth + 1);
        }
    }

    /** Total size of the files under a folder; fails when a file's size is unknown. */
    private long treeBytes(Uri tree, Doc dir) throws IOException {
        long total = 0;
        for (Doc d : children(tree, dir.id)) {
            if (!d.dir && d.size < 0)
                throw new IOException("The file provider did not report a size for "
                    + d.name + ". Copy the extracted game files to a local folder and select it again.");
            // addExact throws on overflow instead of wrapping; importGame's catch turns that into
            // a failure message.
            total = Math.addExact(total, d.dir ? treeBytes(tree, d) : d.size);
        }
        return total;
    }

    /** Recursively collects the romfs files and their relative paths. */
    private void listFiles(Uri tree, Doc dir, String prefix) throws IOException {
        for (Doc d : children(tree, dir.id)) {
            // Paths are relative to the romfs folder with '/' separators: a file data.bin in
            // folder a gives a/data.bin.
            String path = prefix + d.name;
            if (d.dir) listFiles(tree, d, path + "/");
            else {
                if (d.size < 0)
                    throw new IOException("The file provider did not report a size for "
                        + d.name + ". Copy the extracted game files to a local folder and select it again.");
                // Both lists grow together, so index i names the same file in each; openRomfsFile
                // takes that index.
                romfsFiles.add(d);
                romfsPaths.add(path);
            }
        }
    }

    /** Opens one listed romfs file as a detached fd. */
    private int openRomfsFile(int i) throws IOException {
        // Valid only while romfsTree and the lists are set, i.e. after listFiles and before
        // importGame clears them.
        Uri u = DocumentsContract.buildDocumentUriUsingTree(romfsTree, romfsFiles.get(i).id);
        ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(u, "r");
        if (pfd == null) throw new IOException("Could not open " + romfsPaths.get(i));
        // The descriptor is detached, so the caller owns it and must close it.
        return pfd.detachFd();
    }

    /** Recursive copy (used for exefs). Aborts the whole import on a read failure. */
    private void copyTree(Uri tree, Doc dir, File dst) throws IOException {
        dst.mkdirs();
        ContentResolver cr = getContentResolver();
        for (Doc d : children(tree, dir.id)) {
            if (!plainName(d.name)) continue;
            File f = new File(dst, d.name);
            if (d.dir) { copyTree(tree, d, f); continue; }
            try (InputStream in = cr.openInputStream(
                    DocumentsContract.buildDocumentUriUsingTree(tree, d.id));
                 OutputStream out = new FileOutputStream(f)) {
                // 1 MiB buffer; got counts this file, copied the whole import.
                byte[] b = new byte[1 << 20]; int n; long got = 0;
                while ((n = in.read(b)) > 0) {
                    out.write(b, 0, n);
                    got += n; copied += n;
                    // A progress report goes out each time more than 16 MiB (0x1000000 bytes) were
                    // copied since the last one.
                    if (copied - reported > 0x100_0000L) {
                        reported = copied;
                        nativeImportProgress(copied, total);
                    }
                }
                // A shorter read than the listed size means the provider ended early; unknown
                // sizes (-1) skip the check.
                if (d.size >= 0 && got != d.size)
                    throw new IOException("Incomplete copy of " + d.name
                        + ". Select the local game folder and retry.");
            }
        }
    }

    /**
     * Runs on the import thread: finds exefs and romfs in the picked tree, checks the build id,
     * refuses an import of the app's own folder and a lack of space, copies exefs and hands romfs
     * to native code read in place, as a romfs.bin image or as a file list.
     */
    private void importGame(Uri tree) {
        try {
            nativeImportChecking();
            // Cleared so results from an earlier import cannot satisfy this search.
            romfs = exefs = null; romfsBin = null; packages = false;
            Doc root = new Doc();
            root.id = DocumentsContract.getTreeDocumentId(tree);
            root.dir = true;
            find(tree, root, 0);
            // Code 3 when package files were seen but no extracted folders, else 2.
            if (exefs == null || (romfs == null && romfsBin == null)) {
                nativeImportDone(packages ? 3 : 2);
                return;
            }

            // Build-ID check before copying: the exefs must be the game this app targets.
            Doc main = named(children(tree, exefs.id), "main");
            // Only the first 0x60 (96) bytes of main go to the build-id check; a shorter file
            // leaves the rest zero.
            byte[] head = new byte[0x60];
            try (InputStream in = getContentResolver().openInputStream(
                    DocumentsContract.buildDocumentUriUsingTree(tree, main.id))) {
                int got = 0;
                // read may return fewer bytes than asked, so it loops until the header is full or
                // the stream ends.
                while (got < head.length) {
                    int n = in.read(head, got, head.length - got);
                    if (n <= 0) break;
                    got += n;
                }
            }
            if (!nativeBuildIdOk(head)) { nativeImportDone(4); return; }
            File externalDir = getExternalFilesDir(null);
            if (externalDir == null)
                throw new IOException("App storage is unavailable. Check the phone storage and retry.");
            File extracted = new File(externalDir, "extracted");
            // Picking the app's own imported folder would import the
            // extraction into itself; reject it before opening anything.
            if (DocumentsContract.EXTERNAL_STORAGE_PROVIDER_AUTHORITY.equals(
                    tree.getAuthority())) {
                Doc[] chosen = {exefs, romfs != null ? romfs : romfsBin};
                // Only primary: ids map to a path here: primary:Android/data/x maps under the
                // external storage directory and is checked against extracted.
                for (Doc c : chosen) if (c.id.startsWith("primary:") && ImportStorage.isInside(
                        new File(Environment.getExternalStorageDirectory(), c.id.substring(8)), extracted))
                    throw new IOException("Choose your original game dump, not the app's imported game folder.");
            }
            // Reset per import because copyTree keeps adding to them.
            reported = 0;
            copied = 0;

            // In-place import: only the exefs is copied; the romfs is read
            // from its filesystem path, which must resolve and be readable.
            if (importInPlace) {
                Doc inPlaceDoc = romfs != null ? romfs : romfsBin;
                String inPlaceRomfs = documentPath(inPlaceDoc.id);
                if (inPlaceRomfs != null && new File(inPlaceRomfs).canRead()) {
                    total = treeBytes(tree, exefs);
                    long freeBytes = extracted.getParentFile().getUsableSpace();
                    // In place only the exefs is copied, so the check is its size plus 64 MiB
                    // (67108864 bytes).
                    long required = total + 67108864L; // 64 MiB headroom
                    if (freeBytes < required) {
                        nativeImportFailure(ImportStorage.spaceMessage(required, freeBytes));
                        return;
                    }
                    String docId = DocumentsContract.getTreeDocumentId(tree);
                    // The label passed on is the tree id after its last colon: primary:Games/dump
                    // gives Games/dump.
                    nativeImportBegin(docId.substring(docId.lastIndexOf(':') + 1));
                    copyTree(tree, exefs, new File(extracted, "exefs"));
                    // A final report, since copyTree only reports after each 16 MiB.
                    nativeImportProgress(copied, total);
                    String err = nativeUseRomfsInPlace(inPlaceRomfs);
                    if (err != null) { nativeImportFailure(err); return; }
                    Log.i(TAG, "game data used in place: " + inPlaceRomfs);
                    nativeImportDone(0);
                    return;
                }
                nativeImportFailure("This folder can't be used in place (" +
                    (inPlaceRomfs != null ? inPlaceRomfs : inPlaceDoc.id) +
                    "): choose Game files: Copy them, or a folder on the phone's storage.");
                return;
            }
            // No romfs folder here means a romfs.bin image was found instead.
            if (romfs == null) {
                if (romfsBin.size < 0) throw new IOException("The file provider did not report "
                        + "the size of romfs.bin. Copy the extracted game files to a local "
                        + "folder and select it again.");
                long exefsTotal = treeBytes(tree, exefs);
                total = Math.addExact(romfsBin.size, exefsTotal);
                long required = ImportStorage.requiredBytes(exefsTotal, romfsBin.size);
                long freeBytes = extracted.getParentFile().getUsableSpace();
                if (freeBytes < required) {
                    nativeImportFailure(ImportStorage.spaceMessage(required, freeBytes));
                    return;
                }
                String docId = DocumentsContract.getTreeDocumentId(tree);
                nativeImportBegin(docId.substring(docId.lastIndexOf(':') + 1));
                copyTree(tree, exefs, new File(extracted, "exefs"));
                nativeImportProgress(copied, total);
                ParcelFileDescriptor bin = getContentResolver().openFileDescriptor(
                    DocumentsContract.buildDocumentUriUsingTree(tree, romfsBin.id), "r");
                if (bin == null) throw new IOException("Could not open romfs.bin.");
                // The descriptor is detached, so Java no longer closes it once native code has it.
                String err = nativeUseRomfsImage(bin.detachFd());
                if (err != null) { nativeImportFailure(err); return; }
                nativeImportDone(0); return;
            }
            // Folder romfs: list every file, sum the sizes, check space, copy exefs, then native
            // code builds the romfs from the list.
            romfsTree = tree;
            romfsFiles.clear(); romfsPaths.clear();
            listFiles(tree, romfs, "");
            long exefsTotal = treeBytes(tree, exefs), romfsTotal = 0;
            for (Doc d : romfsFiles)
                romfsTotal = Math.addExact(romfsTotal, d.size);
            total = Math.addExact(romfsTotal, exefsTotal);

            // Refuse early when the destination is too full.
            long required = ImportStorage.requiredBytes(exefsTotal, romfsTotal);
            long freeBytes = extracted.getParentFile().getUsableSpace();
            if (freeBytes < required) {
                nativeImportFailure(ImportStorage.spaceMessage(required, freeBytes));
                return;
            }
            String docId = DocumentsContract.getTreeDocumentId(tree);
            nativeImportBegin(docId.substring(docId.lastIndexOf(':') + 1));
            copyTree(tree, exefs, new File(extracted, "exefs"));
            nativeImportProgress(copied, total);

            int n = romfsFiles.size();
            long[] sizes = new long[n];
            for (int i = 0; i < n; i++) sizes[i] = romfsFiles.get(i).size;
            String err = nativeBuildRomfs(romfsPaths.toArray(new String[0]), sizes);
            // Cleared whatever nativeBuildRomfs returned; after an exception the next import
            // clears them before listing.
            romfsFiles.clear(); romfsPaths.clear();
            if (err != null) { nativeImportFailure(err); return; }
        } catch (Exception e) {
            Log.e(TAG, "game files: " + e);
            // An exception without a message gets a generic text so the user still sees a reason.
            String reason = e.getMessage() != null ? e.getMessage()
                : "Could not read or copy the selected game folder.";
            nativeImportFailure(reason);
            return;
        }
        // Reached only by the folder-romfs path; the other paths report and return earlier.
        nativeImportDone(0);
    }

    /**
     * Handles the settings pick; the copied file is unpacked and used by customDriver only on the
     * next launch.
     */
    private void importDriver(Uri uri) {
        String name = copyDriver(uri);
        nativeDriverPicked(name != null ? name : "");
    }

    private void copyFonts(List<Uri> uris) {
        File dir = new File(getCacheDir(), "font-import");
        // Each batch starts with an empty folder, so fonts from an earlier pick are removed.
        deleteTree(dir);
        dir.mkdirs();
        ArrayList<String> out = new ArrayList<>();
        for (Uri uri : uris) {
            String name = null;
            try (Cursor c = getContentResolver().query(uri,
                    new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME},
                    null, null, null)) {
                if (c != null && c.moveToFirst() && !c.isNull(0)) name = c.getString(0);
            } catch (Exception ignored) {}
            // Missing or unsafe names become font-N, with N the number copied so far: font-2 when
            // two were copied before it.
            if (!plainName(name)) name = "font-" + out.size();
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                out.add(copy(in, new File(dir, name)).getAbsolutePath());
            } catch (Exception e) { Log.e(TAG, "font " + name + ": " + e); }
        }
        nativeFontsPicked(out.toArray(new String[0]));
    }

    /** Copies a picked driver zip or .so, keeping its file name, into the
     *  app's external drivers folder. Returns the name, or null on failure. */
    private String copyDriver(Uri uri) {
        // Fallback name when the provider gives none; it passes the extension check.
        String name = "driver.zip";
        try (Cursor c = getContentResolver().query(uri,
                new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) name = c.getString(0);
        } catch (Exception ignored) {}
        // getName drops any directory part, so a display name like a/b.so becomes b.so.
        name = new File(name).getName();
        String lower = name.toLowerCase();
        // Only .zip and .so pass, case-insensitively; anything else returns null before the old
        // driver is touched.
        if (!lower.endsWith(".zip") && !lower.endsWith(".so")) return null;
        try {
            File dir = new File(getExternalFilesDir(null), "drivers");
            // Only one driver is kept: the folder is emptied before the copy.
            deleteTree(dir);
            dir.mkdirs();
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                copy(in, new File(dir, name));
            }
            return name;
        } catch (Exception e) {
            Log.e(TAG, "driver: " + e);
            return null;
        }
    }

    /**
     * Returns the driver library to export, unpacking the picked file from the external drivers
     * folder into filesDir/drivers/<base name> when it changed; null when no .so or .zip is there.
     */
    private File customDriver() throws IOException {
        File drivers = new File(getExternalFilesDir(null), "drivers");
        drivers.mkdirs();
        File[] cands = drivers.listFiles((d, n) -> n.endsWith(".so") || n.endsWith(".zip"));
        if (cands == null || cands.length == 0) return null;
        // Sorted so the same file is chosen each launch when several are present: a.zip comes
        // before b.so.
        Arrays.sort(cands);
        File src = cands[0];
        File dir = new File(getFilesDir(), "drivers/" +
            src.getName().replaceAll("\\.(so|zip)$", ""));
        File mark = new File(dir, ".source");
        // The stamp joins a leading tag, the size and the modified time; a change in any of them
        // forces a fresh unpack.
        String want = "2:" + src.length() + ":" + src.lastModified();
        File so = findLib(dir);
        // Reused only when a library is found and the stamp matches; otherwise the folder is
        // rebuilt.
        if (so != null && mark.exists() && want.equals(readSmall(mark))) return so;
        deleteTree(dir);
        dir.mkdirs();
        if (src.getName().endsWith(".so")) {
            try (InputStream in = new FileInputStream(src)) {
                so = copy(in, new File(dir, src.getName()));
            }
        } else {
            // Driver package: the .so files and meta.json, which names the shared library.
            try (ZipInputStream zin =
                    new ZipInputStream(new FileInputStream(src))) {
                ZipEntry e;
                while ((e = zin.getNextEntry()) != null) {
                    // Entry paths are cut to the file name, so every file lands directly in dir
                    // and none is written outside it.
                    String base = new File(e.getName()).getName();
                    if (!e.isDirectory() &&
                            (base.endsWith(".so") || base.equals("meta.json")))
                        copyNoClose(zin, new File(dir, base));
                }
            }
            so = findLib(dir);
        }
        // The stamp is written only when a library was found, so a package without one is unpacked
        // again on the next launch.
        if (so != null) try (OutputStream out = new FileOutputStream(mark)) {
            out.write(want.getBytes());
        }
        Log.i(TAG, "Vulkan driver: " + src.getName() + " -> " + so);
        return so;
    }

    /** Resolves a vendor .so inside an unpacked driver package dir. */
    private static File findLib(File dir) {
        File meta = new File(dir, "meta.json");
        if (meta.isFile()) try {
            // libraryName wins when it names an existing file; a missing key or a parse error
            // falls through to the scan.
            String lib = new JSONObject(readSmall(meta)).optString("libraryName", "");
            File f = new File(dir, new File(lib).getName()); // no path escape
            if (!lib.isEmpty() && f.isFile()) return f;
        } catch (Exception e) { Log.w(TAG, "driver package meta.json: " + e); }
        File[] libs = dir.listFiles((d, n) -> n.endsWith(".so"));
        if (libs == null || libs.length == 0) return null;
        Arrays.sort(libs);
        for (File f : libs)
            if (f.getName().startsWith("vulkan.") || f.getName().startsWith("libvulkan")) return f;
        return libs[0];
    }

    /**
     * Reads a whole file into a string with the platform charset; used for short stamps and
     * meta.json.
     */
    private static String readSmall(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            return new String(in.readAllBytes());
        }
    }

    // --- helpers ------------------------------------------------------------

    private static void copyIfChanged(File src, File dst) throws IOException {
        if (!src.exists()) return;
        // Example: a staged file modified after the last copy is copied again, while a copy of the
        // same length that is at least as new is kept.
        if (dst.exists() && dst.length() == src.length()
                && dst.lastModified() >= src.lastModified()) return;
        try (InputStream in = new FileInputStream(src)) { copy(in, dst); }
        Log.i(TAG, "copied " + src + " -> " + dst);
    }

    private static void setenv(String name, String value) throws ErrnoException {
        // Overwrite is true, so any existing value is replaced.
        Os.setenv(name, value, true);
    }

    /** The 'env' extra never replaces the paths that onCreate sets: the native side loads code from them. */
    private static void setExtraEnv(String name, String value) throws ErrnoException {
        if (!name.equals("LARECOMP_NATIVE_LIB_DIR") && !name.equals("LARECOMP_GEN_DIR")
                && !name.equals("LARECOMP_VK_DRIVER")) setenv(name, value);
    }

    /**
     * Copies only the direct children of an asset folder; a null listing does nothing.
     */
    private void copyAssets(String src, File dst) throws IOException {
        AssetManager am = getAssets();
        String[] kids = am.list(src);
        if (kids == null) return;
        dst.mkdirs();
        for (String k : kids) {
            try (InputStream in = am.open(src + "/" + k)) {
                copy(in, new File(dst, k));
            }
        }
    }

    /**
     * The caller keeps ownership of the stream and closes it.
     */
    private static File copy(InputStream in, File dst) throws IOException {
        return copyNoClose(in, dst);
    }

    /** Copies the stream into a file without closing the stream (zip entries). */
    private static File copyNoClose(InputStream in, File dst) throws IOException {
        try (OutputStream out = new FileOutputStream(dst)) {
            // 64 KiB buffer; the loop ends when read returns -1 at the end of the stream.
            byte[] b = new byte[1 << 16]; int n;
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
        }
        return dst;
    }

    /**
     * Children go first because File.delete refuses a non-empty folder; a missing file is a no-op
     * and delete failures are ignored.
     */
    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    /**
     * Codes passed here: 0 done, 1 picker cancelled or failed, 2 game folders not found, 3 not
     * found but package files present, 4 build id mismatch.
     */
    private static native void nativeImportDone(int code);
    private static native void nativeImportChecking();
    private static native void nativeImportBegin(String gameId);
    private static native void nativeImportFailure(String message);
    /**
     * Counts in bytes, the running copied total against total.
     */
    private static native void nativeImportProgress(long done, long total);
    /**
     * Result text is a status digit, '|', then a mod name or message.
     */
    private static native void nativeModImportDone(String result);
    private static native void nativeSaveTransferDone(String message);
    /**
     * Gets the first 0x60 bytes of main; false makes importGame report code 4.
     */
    private static native boolean nativeBuildIdOk(byte[] head);
    /** Returns null on success, else a user-facing error. */
    private native String nativeBuildRomfs(String[] paths, long[] sizes);
    /** Returns null on success, else a user-facing error. */
    private native String nativeUseRomfsImage(int fd);
    /** Returns null on success, else a user-facing error. */
    private native String nativeUseRomfsInPlace(String path);
}
