/*
 * Tests SaveTransfer both through the activity and directly. Through the activity it imports saves
 * from a ZIP or a folder after a confirmation dialog, and exports the current or previous saves to
 * a ZIP. Directly, it checks the rules that unpack, validate, install and recover keep. Each
 * transfer reports its outcome as nativeSaveTransferDone text, and an import moves the old saves
 * into SaveTransfer.previous of the target. A log folder picked through the tree picker receives
 * appended text through raw descriptors from openLog, which can also rotate the file.
 */
package com.seltebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SaveTransferTest extends AppTestBase {
    /**
     * Builds a save that validation accepts; the tests below show that a 4-byte file or a zero
     * first byte is refused. The tag at offset 4 tells saves apart, and "MARK" at offset 100 lets
     * tests corrupt the stored bytes.
     */
    static byte[] save(int tag) {
        byte[] s = new byte[21892];
        s[0] = 0x0E;
        s[4] = (byte) tag;
        System.arraycopy("MARK".getBytes(), 0, s, 100, 4);
        return s;
    }

    /** A ZIP of name, data pairs; stored entries keep their bytes readable. */
    static byte[] zip(Object... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // STORED entries need their size and CRC set before putNextEntry, which is why both
            // are computed for each entry.
            zip.setMethod(ZipOutputStream.STORED);
            // Arguments alternate between name and data, so each step takes one pair.
            for (int i = 0; i < entries.length; i += 2) {
                byte[] data = (byte[]) entries[i + 1];
                ZipEntry e = new ZipEntry((String) entries[i]);
                CRC32 crc = new CRC32();
                crc.update(data);
                e.setSize(data.length);
                e.setCrc(crc.getValue());
                zip.putNextEntry(e);
                zip.write(data);
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Creates the internal saves/user folder holding one current save tagged 1.
     */
    File target() throws IOException {
        File target = new File(activity.getFilesDir(), "saves/user");
        write(new File(target, "savedata0.bin"), save(1));
        return target;
    }

    /**
     * As these tests use them, mode 0 imports a folder, 1 imports a ZIP, 2 exports the current
     * saves and 3 the previous ones. Only imports, with a mode below 2, ask for confirmation, so
     * the positive button is clicked before the picker is answered.
     */
    String transfer(File target, int mode, File picked, boolean tree) throws Exception {
        SelteBexActivity.transferSaves(target.getPath(), mode);
        idle();
        if (mode < 2) ShadowAlertDialog.getLatestAlertDialog()
            .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Folders are answered with a tree URI, files with a document URI.
        answer(tree ? tree(picked) : document(picked));
        return await("nativeSaveTransferDone");
    }

    @Test
    public void importZipAfterConfirmation() throws Exception {
        launch(new Intent());
        File target = target();
        SelteBexActivity.transferSaves(target.getPath(), 1);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Import saves?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("nativeSaveTransferDone(\"Import cancelled.\")", await("nativeSaveTransferDone"));

        reset();
        File zip = write(new File(storage, "saves.zip"),
            zip("p/savedata0.bin", save(2), "p/savedata1.bin", save(3)));
        assertTrue(transfer(target, 1, zip, false).startsWith("nativeSaveTransferDone(\"Saves imported."));
        assertArrayEquals(save(3), Files.readAllBytes(new File(target, "savedata1.bin").toPath()));
        // The save replaced by the import is kept in the previous folder.
        assertArrayEquals(save(1), Files.readAllBytes(
            new File(SaveTransfer.previous(target), "savedata0.bin").toPath()));

        reset();
        // A ZIP holding only a 10-byte save fails validation.
        write(zip, zip("savedata0.bin", new byte[10]));
        String failed = transfer(target, 1, zip, false);
        assertTrue(failed.startsWith("nativeSaveTransferDone(\"Save transfer failed: Invalid "));
        assertTrue(failed.endsWith(" save: savedata0.bin\")"));
        // After the failure, the saves from the earlier import are untouched.
        assertArrayEquals(save(2), Files.readAllBytes(new File(target, "savedata0.bin").toPath()));
    }

    @Test
    public void importFolderSkipsOtherNames() throws Exception {
        launch(new Intent());
        File target = target(), picked = new File(storage, "Picked");
        write(new File(picked, "savedata0.bin"), save(4));
        write(new File(picked, "notes.txt"), new byte[1]);
        assertTrue(transfer(target, 0, picked, true).contains("Saves imported."));
        assertArrayEquals(save(4), Files.readAllBytes(new File(target, "savedata0.bin").toPath()));
        // Only savedata0.bin is copied in; notes.txt is skipped, so the folder holds one file.
        assertEquals(1, target.list().length);
    }

    @Test
    public void exportCurrentAndPreviousSaves() throws Exception {
        launch(new Intent());
        File target = target();
        // Gives the previous folder a save tagged 5, so the output of mode 3 can be told from that
        // of mode 2.
        write(new File(SaveTransfer.previous(target), "savedata0.bin"), save(5));
        File out = write(new File(storage, "export.zip"), new byte[0]);
        for (int mode = 2; mode <= 3; mode++) {
            reset();
            assertTrue(transfer(target, mode, out, false).contains("Saves exported."));
            try (ZipFile zip = new ZipFile(out)) {
                // Mode 2 exports the current save tagged 1 and mode 3 the previous one tagged 5,
                // each time overwriting export.zip.
                assertArrayEquals(save(mode == 2 ? 1 : 5),
                    zip.getInputStream(zip.getEntry("savedata0.bin")).readAllBytes());
            }
        }
    }

    /**
     * Writes to a raw descriptor number by setting FileDescriptor's private fd field through
     * reflection. Closing the stream closes that descriptor as well.
     */
    static void append(int fd, String text) throws Exception {
        FileDescriptor descriptor = new FileDescriptor();
        Field field = FileDescriptor.class.getDeclaredField("fd");
        field.setAccessible(true);
        field.setInt(descriptor, fd);
        try (FileOutputStream out = new FileOutputStream(descriptor)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void logFolderAndRotation() throws Exception {
        launch(new Intent());
        // With no log folder chosen, openLog returns -1.
        assertEquals(-1, SelteBexActivity.openLog(false));
        File logs = new File(storage, "Logs");
        logs.mkdirs();
        SelteBexActivity.pickLogFolder();
        answer(tree(logs));
        assertEquals("nativeLogFolderPicked(\"Logs\")", await("nativeLogFolderPicked"));
        assertEquals("Logs", SelteBexActivity.logFolderName());
        // Each open without rotation appends, so the two writes join into "one two".
        append(SelteBexActivity.openLog(false), "one ");
        append(SelteBexActivity.openLog(false), "two");
        File log = new File(logs, "seltebex-log.txt");
        assertEquals("one two", Files.readString(log.toPath()));
        // Opening with rotation moves the old log to seltebex-log-previous.txt and starts the log
        // empty.
        append(SelteBexActivity.openLog(true), "three");
        assertEquals("three", Files.readString(log.toPath()));
        assertEquals("one two", Files.readString(new File(logs, "seltebex-log-previous.txt").toPath()));
    }

    /**
     * Unpacks the bytes into a fresh temporary folder and returns the message of the IOException
     * that must follow.
     */
    static String unpackError(byte[] data) throws IOException {
        File dir = Files.createTempDirectory("unpack").toFile();
        File zip = write(new File(dir, "in.zip"), data);
        File out = new File(dir, "out");
        out.mkdir();
        return assertThrows(IOException.class, () -> SaveTransfer.unpack(zip, out)).getMessage();
    }

    @Test
    public void unpackRules() throws Exception {
        // An absolute path, a ".." segment and a backslash are each refused.
        for (String bad : new String[]{"/savedata0.bin", "a/../savedata0.bin", "a\\savedata0.bin"})
            assertEquals("Unsafe or duplicate ZIP entry.", unpackError(zip(bad, save(1))));
        byte[] twice = zip("savedata0.bin", save(1), "savedata9.bin", save(1));
        // ISO-8859-1 maps every byte to one char and back, so the ZIP survives the round trip.
        // Renaming savedata9 to savedata0 keeps all lengths and offsets, which leaves a valid ZIP
        // with a duplicate name.
        String dup = new String(twice, StandardCharsets.ISO_8859_1).replace("savedata9", "savedata0");
        assertEquals("Unsafe or duplicate ZIP entry.", unpackError(dup.getBytes(StandardCharsets.ISO_8859_1)));
        // Saves spread over two different folders are refused.
        assertTrue(unpackError(zip("a/savedata0.bin", save(1), "b/savedata1.bin", save(1)))
            .startsWith("ZIP contains multiple save folders."));
        String damaged = new String(zip("savedata0.bin", save(1)), StandardCharsets.ISO_8859_1);
        // Stored entries keep their bytes readable, so changing "MARK" in the data breaks the
        // entry's CRC.
        assertEquals("Damaged ZIP entry: savedata0.bin", unpackError(
            damaged.replace("MARK", "MARQ").getBytes(StandardCharsets.ISO_8859_1)));
        List<Object> many = new ArrayList<>(List.of("savedata0.bin", save(1)));
        // savedata0.bin plus MAX_FILES further entries is one over the file limit.
        for (int i = 0; i < SaveTransfer.MAX_FILES; i++) many.addAll(List.of("f" + i + ".bin", new byte[1]));
        assertEquals("Too many save files.", unpackError(zip(many.toArray())));
        assertEquals("Save data exceeds the 64 MB limit.",
            unpackError(zip("savedata0.bin", save(1), "big.bin", new byte[(int) SaveTransfer.MAX_BYTES])));
    }

    @Test
    public void validateInstallAndRecoverRules() throws Exception {
        File dir = Files.createTempDirectory("saves").toFile(), saves = new File(dir, "user");
        write(new File(saves, "savedata0.bin"), new byte[4]);
        // A 4-byte save is invalid.
        assertTrue(assertThrows(IOException.class, () -> SaveTransfer.validate(saves)).getMessage()
            .startsWith("Invalid"));
        byte[] wrong = save(1);
        // A zero first byte also fails validation.
        wrong[0] = 0;
        write(new File(saves, "savedata0.bin"), wrong);
        assertThrows(IOException.class, () -> SaveTransfer.validate(saves));
        new File(saves, "savedata0.bin").delete();
        // An empty folder gets the "No ... saves found" hint.
        String none = assertThrows(IOException.class, () -> SaveTransfer.validate(saves)).getMessage();
        assertTrue(none.startsWith("No ") && none.contains(" saves found. Select the folder "));

        // The staged folder moves away with the saves, so its rename fails: the saves come back.
        write(new File(saves, "savedata0.bin"), save(1));
        File staged = new File(saves, "staged");
        write(new File(staged, "savedata0.bin"), save(2));
        assertEquals("Could not install saves. Current saves were preserved.", assertThrows(
            IOException.class, () -> SaveTransfer.install(staged, saves)).getMessage());
        // Install reports failure, and the current save tagged 1 is back in place.
        assertArrayEquals(save(1), Files.readAllBytes(new File(saves, "savedata0.bin").toPath()));

        // An install stopped between its renames is rolled back.
        saves.renameTo(SaveTransfer.previous(saves));
        // recover brings the save tagged 1 back from the previous folder.
        SaveTransfer.recover(saves);
        assertArrayEquals(save(1), Files.readAllBytes(new File(saves, "savedata0.bin").toPath()));
    }
}
