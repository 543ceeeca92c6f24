/*
 * Moves a game's save folder in and out of the app. A ZIP is unpacked into a staging folder,
 * install swaps the staged folder in while keeping the current saves as a ".previous" sibling, and
 * exportZip writes a folder back out as a flat ZIP. Every path goes through validate, which needs
 * at least one savedata file with the expected size and header. MAX_FILES and MAX_BYTES bound each
 * unpack and export, and the byte budget is shared by all files in one operation.
 */
package com.seltebex;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

final class SaveTransfer {
  static final int MAX_FILES = 128;
  /**
   * This is 64 MiB in total across all files in one operation, not a limit per file.
   */
  static final long MAX_BYTES = 64L * 1024 * 1024;

  static boolean saveName(String name) {
    // matches needs the whole name to fit, so "savedata0.bin" passes and "savedata.bin" or
    // "xsavedata0.bin" fail.
    return name.matches("savedata[0-9]+\\.bin");
  }

  static boolean gameFile(String name) {
    // A name with no slash and only one dot, so an entry name that passes cannot reach outside the
    // target folder.
    return name.matches("[A-Za-z0-9_-]+\\.bin");
  }

  /**
   * The limit is the remaining budget. The check runs before each write, so no bytes past the
   * limit are written, though earlier chunks stay in the output. A null stream is reported as a
   * file that could not be opened.
   */
  static long copy(InputStream in, OutputStream out, long limit)
      throws IOException {
    if (in == null || out == null)
      throw new IOException("Could not open the selected file.");
    byte[] buffer = new byte[64 * 1024];
    long total = 0;
    for (int read; (read = in.read(buffer)) != -1; ) {
      total += read;
      if (total > limit) throw new IOException("Save data exceeds the 64 MB limit.");
      out.write(buffer, 0, read);
    }
    return total;
  }

  static void validate(File directory) throws IOException {
    File[] files = directory.listFiles();
    if (files == null) throw new IOException("Could not read the save folder.");
    boolean found = false;
    for (File file : files) {
      // Non-save files are skipped here, so other .bin files are never checked against the header.
      if (!saveName(file.getName())) continue;
      found = true;
      // A save must be at least 21892 bytes and start with 0x0E000000
      try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
        // Length is tested first, so a file too short for readInt fails on size. readInt reads the
        // first four bytes big-endian.
        if (file.length() < 21892L || input.readInt() != 0x0E000000)
          throw new IOException("Invalid Link's Awakening save: " + file.getName());
      }
    }
    if (!found)
      throw new IOException("No Link's Awakening saves found. Select the folder "
          + "containing savedata0.bin, or a ZIP of that folder.");
  }

  /**
   * Works in two passes over an entry list capped at 512. The first pass rejects unsafe or
   * duplicate names and finds the one folder that holds savedata files. The second pass copies
   * only that folder's direct .bin files, flattened into the target.
   */
  static void unpack(File zipFile, File directory) throws IOException {
    try (ZipFile zip = new ZipFile(zipFile)) {
      Set<String> names = new HashSet<>();
      List<ZipEntry> entries = new ArrayList<>();
      for (Enumeration<? extends ZipEntry> e = zip.entries();
          e.hasMoreElements(); ) {
        if (entries.size() == 512)
          throw new IOException("Select a ZIP containing only this game's saves.");
        entries.add(e.nextElement());
      }
      String prefix = null;
      for (ZipEntry entry : entries) {
        String name = entry.getName();
        // split drops trailing empty parts, so a directory entry "saves/" passes. Any "." or ".."
        // part, a leading slash, a backslash or a colon rejects the whole ZIP.
        if (name.startsWith("/") || name.contains("\\") || name.contains(":")
            || Arrays.asList(name.split("/")).contains("..")
            || Arrays.asList(name.split("/")).contains(".") || !names.add(name))
          throw new IOException("Unsafe or duplicate ZIP entry.");
        if (entry.isDirectory()) continue;
        // For "saves/savedata0.bin", slash is 6, giving prefix "saves/" and name "savedata0.bin".
        // For a root entry, slash is 0 and the prefix is "".
        int slash = name.lastIndexOf('/') + 1;
        if (saveName(name.substring(slash))) {
          String nextPrefix = name.substring(0, slash);
          if (prefix != null && !prefix.equals(nextPrefix))
            throw new IOException("ZIP contains multiple save folders. "
                + "Export just one profile's saves.");
          prefix = nextPrefix;
        }
      }
      if (prefix == null)
        throw new IOException("No savedata files found in the ZIP.");

      int files = 0;
      long bytes = 0;
      for (ZipEntry entry : entries) {
        String name = entry.getName();
        int slash = name.lastIndexOf('/') + 1;
        String fileName = name.substring(slash);
        if (entry.isDirectory() || !name.substring(0, slash).equals(prefix)
            || !gameFile(fileName)) continue;
        if (++files > MAX_FILES) throw new IOException("Too many save files.");
        try (CheckedInputStream input = new CheckedInputStream(
                zip.getInputStream(entry), new CRC32());
            FileOutputStream output = new FileOutputStream(new File(directory, fileName))) {
          // After 60 MiB has been copied, the next entry may add at most 4 MiB before copy throws.
          bytes += copy(input, output, MAX_BYTES - bytes);
          // The CRC of the bytes actually read is checked against the CRC stored in the ZIP. The
          // file is already written when this throws.
          if (input.getChecksum().getValue() != entry.getCrc())
            throw new IOException("Damaged ZIP entry: " + fileName);
        }
      }
    }
    // Runs after extraction, so a bad header is caught only once the files are on disk.
    validate(directory);
  }

  static File previous(File saves) {
    return new File(saves.getParentFile(), saves.getName() + ".previous");
  }

  /**
   * Handles an install cut off between its renames: saves are missing but ".previous" exists, so
   * it is renamed back.
   */
  static void recover(File saves) throws IOException {
    File previous = previous(saves);
    if (!saves.exists() && previous.exists() && !previous.renameTo(saves))
      throw new IOException("Could not restore the previous saves.");
  }

  /**
   * Order matters: validate, restore any interrupted state, move an older ".previous" to a unique
   * ".backup-" name, move the current saves to ".previous", then rename the staged folder in. If
   * that last rename fails, ".previous" is moved back.
   */
  static void install(File staged, File saves) throws IOException {
    validate(staged);
    recover(saves);
    File previous = previous(saves);
    if (previous.exists()
        && !previous.renameTo(new File(saves.getParentFile(),
            saves.getName() + ".backup-" + UUID.randomUUID())))
      throw new IOException("Could not preserve the previous backup.");
    boolean hadSaves = saves.exists();
    if (hadSaves && !saves.renameTo(previous))
      throw new IOException("Could not back up the current saves.");
    // On success the replaced saves stay in ".previous" until the next install moves them to a
    // backup name.
    if (staged.renameTo(saves)) return;
    if (hadSaves && !previous.renameTo(saves))
      throw new IOException("Import failed. Previous saves are safe in "
          + previous.getName() + "; restart the app to restore them.");
    throw new IOException("Could not install saves. Current saves were preserved.");
  }

  /**
   * Entries are written flat at the ZIP root in sorted name order, so unpack later finds the
   * prefix "". The copy budget is shared across all files.
   */
  static void exportZip(File directory, OutputStream destination) throws IOException {
    validate(directory);
    File[] files = directory.listFiles(
        file -> file.isFile() && gameFile(file.getName()));
    if (files == null || files.length > MAX_FILES)
      throw new IOException("Could not read the save files.");
    Arrays.sort(files);
    long bytes = 0;
    try (ZipOutputStream zip = new ZipOutputStream(destination)) {
      for (File file : files) {
        zip.putNextEntry(new ZipEntry(file.getName()));
        try (InputStream input = new FileInputStream(file)) {
          bytes += copy(input, zip, MAX_BYTES - bytes);
        }
        zip.closeEntry();
      }
    }
  }

  /**
   * Deletes only the direct children and then the folder. Files.delete throws on a non-empty
   * subfolder, and a missing folder is a no-op.
   */
  static void discard(File directory) throws IOException {
    if (!directory.exists()) return;
    File[] files = directory.listFiles();
    if (files != null) for (File file : files) Files.delete(file.toPath());
    Files.delete(directory.toPath());
  }
}
