/*
 * Checks whether a file lies inside a folder, estimates the disk space setup needs, and formats
 * the message shown when that space is short. The three static methods share no state and can be
 * called in any order.
 */
package com.seltebex;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

final class ImportStorage {
  private static final long GIB = 1024L * 1024L * 1024L;

  /**
   * Both paths are made canonical first, which resolves "..", links and relative forms and may
   * throw IOException. Path.startsWith compares whole name parts, so "games2" does not count as
   * inside "games".
   */
  static boolean isInside(File file, File parent) throws IOException {
    return file.getCanonicalFile().toPath()
        .startsWith(parent.getCanonicalFile().toPath());
  }

  static long requiredBytes(long gameBytes, long saveBytes) {
    // Negative sizes are rejected, and addExact throws ArithmeticException rather than wrapping on
    // overflow.
    if (gameBytes < 0 || saveBytes < 0)
      throw new IllegalArgumentException("Unknown game file size");
    // 2.25 GiB of working space on top of the game files
    return Math.addExact(Math.addExact(gameBytes, saveBytes), 2415919104L);
  }

  static String spaceMessage(long additionalBytes, long availableBytes) {
    // Locale.ROOT keeps '.' as the decimal mark; 3489660928 bytes is 3.25 GiB and prints as "3.3".
    return String.format(Locale.ROOT, "Not enough free space for setup. "
        + "Estimated additional space: %.1f GiB; available: %.1f GiB. "
        + "Setup builds a data image from the game files and compiles the "
        + "game code. Free space and select the folder again. Existing game "
        + "files have not been removed.",
        additionalBytes / (double) GIB, availableBytes / (double) GIB);
  }
}
