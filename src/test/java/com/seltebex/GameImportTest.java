/*
 * Covers importing a game dump through the document pickers. The exefs files are copied into the
 * app's external extracted folder. The romfs is built from a romfs folder, opened from romfs.bin,
 * or used in place with all-files access. Tests answer the picker with tree URIs over shared
 * storage and read the reports logged under the native tag, where the final nativeImportDone code
 * gives the outcome. Fonts and mods go through the same picker path, and ImportStorage's path and
 * space rules are checked directly.
 */
package com.seltebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.ClipData;
import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

public class GameImportTest extends AppTestBase {
    /**
     * The expected build id. dump writes it into main and can change its first byte to make a dump
     * that does not match.
     */
    static final byte[] BUILD_ID = {0x5e, 0x17, (byte) 0xeb, (byte) 0xe5, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};

    /**
     * Writes a minimal dump under dir: an exefs main file of 0x100 bytes that starts with "NSO0"
     * and carries the build id at offset 0x40, and a 10-byte main.npdm. It adds either a 0x60-byte
     * romfs.bin or a romfs folder of three files sized 5, 7 and 3.
     */
    static File dump(File dir, boolean romfsFolder, byte idByte) throws Exception {
        byte[] main = new byte[0x100];
        System.arraycopy("NSO0".getBytes(), 0, main, 0, 4);
        System.arraycopy(BUILD_ID, 0, main, 0x40, BUILD_ID.length);
        // Overrides the first id byte; passing BUILD_ID[0] leaves the id unchanged.
        main[0x40] = idByte;
        write(new File(dir, "exefs/main"), main);
        write(new File(dir, "exefs/main.npdm"), new byte[10]);
        if (!romfsFolder) write(new File(dir, "romfs.bin"), new byte[0x60]);
        else {
            write(new File(dir, "romfs/region_common/a.bin"), new byte[5]);
            write(new File(dir, "romfs/region_common/sub/b.bin"), new byte[7]);
            write(new File(dir, "romfs/top.txt"), new byte[3]);
        }
        return dir;
    }

    /**
     * pickGameFolder opens a tree picker, which is answered here with the folder's tree URI.
     */
    void pick(File folder) {
        SelteBexActivity.pickGameFolder();
        answer(tree(folder));
    }

    @Test
    public void pickGameFolderCopiesExefsAndBuildsTheRomfs() throws Exception {
        launch(new Intent());
        pick(dump(new File(storage, "Games/Dump"), true, BUILD_ID[0]));
        await("nativeImportDone");
        List<String> r = reports();
        // The folder is reported by its path relative to the shared storage root.
        assertTrue(r.contains("nativeImportBegin(\"Games/Dump\")"));
        // The totals agree with the dump's sizes: 0x100 + 10 = 266 bytes of exefs, and 266 + 5 + 7
        // + 3 = 281 once the romfs files are added.
        assertTrue(r.stream().anyMatch(s -> s.startsWith("nativeImportProgress(266, 281)")));
        // Each romfs file is listed by its path under romfs, followed by its size.
        assertTrue(r.stream().anyMatch(s -> s.startsWith("nativeBuildRomfs(")
            && s.contains("\"region_common/a.bin\"=5") && s.contains("\"region_common/sub/b.bin\"=7")
            && s.contains("\"top.txt\"=3") && s.endsWith("-> built")));
        assertEquals("nativeImportDone(0)", r.get(r.size() - 1));
        File exefs = new File(activity.getExternalFilesDir(null), "extracted/exefs");
        assertEquals(0x100, new File(exefs, "main").length());
        assertEquals(10, new File(exefs, "main.npdm").length());
    }

    @Test
    public void pickGameFolderUsesRomfsBin() throws Exception {
        launch(new Intent());
        pick(dump(new File(storage, "Bin"), false, BUILD_ID[0]));
        assertEquals("nativeImportDone(0)", await("nativeImportDone"));
        // 96 is the size of the 0x60-byte romfs.bin that dump wrote.
        assertTrue(reports().contains("nativeUseRomfsImage(fd) -> 96 bytes"));
    }

    @Test
    public void pickGameFolderErrors() throws Exception {
        launch(new Intent());
        SelteBexActivity.pickGameFolder();
        // A cancelled pick ends with code 1.
        answer((Intent) null);
        assertEquals("nativeImportDone(1)", await("nativeImportDone"));
        // Codes by folder: a folder without a dump gives 2, one holding only an .nsp gives 3, and
        // a dump whose build id starts with another byte gives 4.
        String[][] cases = {{"Empty", "nativeImportDone(2)"}, {"Packages", "nativeImportDone(3)"},
            {"Wrong", "nativeImportDone(4)"}};
        write(new File(storage, "Empty/readme.md"), new byte[1]);
        write(new File(storage, "Packages/game.nsp"), new byte[1]);
        dump(new File(storage, "Wrong"), true, (byte) 0x5f);
        for (String[] c : cases) {
            reset();
            pick(new File(storage, c[0]));
            assertEquals(c[1], await("nativeImportDone"));
        }
        reset();
        // Picking the app's own extracted folder as the source is refused with a failure report
        // rather than a done code.
        pick(dump(new File(activity.getExternalFilesDir(null), "extracted"), true, BUILD_ID[0]));
        assertTrue(await("nativeImportFailure").contains("not the app's imported game folder"));
    }

    @Test
    public void pickGameFolderInPlaceNeedsAllFilesAccess() throws Exception {
        ShadowEnvironment.addExternalDir("emulated/0");
        launch(new Intent());
        // Access follows the permission, which is not granted yet.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            activity.getApplicationInfo().uid, activity.getPackageName(), AppOpsManager.MODE_DEFAULT);
        SelteBexActivity.pickGameFolderInPlace();
        idle();
        // Without access the app opens the all-files-access settings screen and reports a failure.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(await("nativeImportFailure").contains("access all files"));

        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        reset();
        File dir = dump(new File(storage, "InPlace"), true, BUILD_ID[0]);
        SelteBexActivity.pickGameFolderInPlace();
        answer(tree(dir));
        assertEquals("nativeImportDone(0)", await("nativeImportDone"));
        // In place, the romfs folder is handed over by its absolute path, while the exefs files
        // are still copied into extracted.
        assertTrue(reports().contains("nativeUseRomfsInPlace(\"" + new File(dir, "romfs") + "\")"));
        assertTrue(new File(activity.getExternalFilesDir(null), "extracted/exefs/main").exists());
    }

    @Test
    public void pickFontsCopiesEachPickedFile() throws Exception {
        launch(new Intent());
        File a = write(new File(storage, "Fonts/One.ttf"), new byte[4]);
        File b = write(new File(storage, "Fonts/Two.otf"), new byte[6]);
        // Both documents go into the result's ClipData, as a multiple-selection picker returns
        // them.
        ClipData clip = ClipData.newRawUri("fonts", document(a));
        clip.addItem(new ClipData.Item(document(b)));
        Intent picked = new Intent();
        picked.setClipData(clip);
        SelteBexActivity.pickFonts();
        answer(picked);
        File cache = new File(activity.getCacheDir(), "font-import");
        // Fonts are copied into cache/font-import under their display names and reported together
        // as one argument list.
        assertEquals("nativeFontsPicked(\"" + new File(cache, "One.ttf") + "\", \""
            + new File(cache, "Two.otf") + "\")", await("nativeFontsPicked"));
        assertEquals(6, new File(cache, "Two.otf").length());
    }

    @Test
    public void importModCopiesTheRomfsFolderAndItsNotes() throws Exception {
        launch(new Intent());
        // The mod folder sits two levels below the folder that will be picked, and its name holds
        // characters that get replaced.
        File mod = new File(storage, "Pack/inner/Cool Mod [v2]!");
        write(new File(mod, "romfs/Data/a.bin"), new byte[9]);
        write(new File(mod, "readme.txt"), "hi".getBytes());
        write(new File(mod, "skip.png"), new byte[1]);
        SelteBexActivity.importMod();
        answer(tree(new File(storage, "Pack")));
        // The report has the form status|text: status 1 comes with the cleaned name, in which "[",
        // "]" and "!" each became "_".
        assertEquals("nativeModImportDone(\"1|Cool Mod _v2__\")", await("nativeModImportDone"));
        File dest = new File(activity.getExternalFilesDir(null), "mods/Cool Mod _v2__");
        assertEquals(9, new File(dest, "romfs/Data/a.bin").length());
        assertArrayEquals("hi".getBytes(), Files.readAllBytes(new File(dest, "readme.txt").toPath()));
        // Only the romfs folder and the text notes are copied; the png is left behind.
        assertFalse(new File(dest, "skip.png").exists());

        reset();
        SelteBexActivity.importMod();
        // Picking the romfs folder itself gives status 0 with a message, since no romfs folder
        // lies inside it.
        answer(tree(new File(storage, "Pack/inner/Cool Mod [v2]!/romfs")));
        assertEquals("nativeModImportDone(\"0|No romfs folder in the selected folder.\")",
            await("nativeModImportDone"));
        reset();
        SelteBexActivity.importMod();
        answer((Intent) null);
        // A cancelled pick gives status 2 with empty text.
        assertEquals("nativeModImportDone(\"2|\")", await("nativeModImportDone"));
    }

    @Test
    public void importStorageRules() throws Exception {
        File base = new File(storage, "a/b");
        assertTrue(ImportStorage.isInside(new File(base, "c"), base));
        // A sibling whose name merely starts with base's name is not inside base.
        assertFalse(ImportStorage.isInside(new File(storage, "a/bc"), base));
        // The path is normalized before the check, so c/../.. climbs out of base and is not inside
        // it.
        assertFalse(ImportStorage.isInside(new File(base, "c/../.."), base));
        // The expected value is 1 + 2 plus 2415919104 bytes, which is 2.25 GiB.
        assertEquals(3 + 2415919104L, ImportStorage.requiredBytes(1, 2));
        // Negative sizes are rejected, and a sum past Long.MAX_VALUE throws instead of wrapping.
        assertThrows(IllegalArgumentException.class, () -> ImportStorage.requiredBytes(-1, 0));
        assertThrows(ArithmeticException.class, () -> ImportStorage.requiredBytes(Long.MAX_VALUE, 0));
        // 1610612736 bytes is 1.5 GiB and 3L << 30 is 3 GiB, both shown with one decimal.
        String message = ImportStorage.spaceMessage(1610612736L, 3L << 30);
        assertTrue(message, message.contains("additional space: 1.5 GiB; available: 3.0 GiB."));
    }
}
