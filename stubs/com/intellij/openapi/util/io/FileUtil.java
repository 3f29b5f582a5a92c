// Stand-in for the IntelliJ Platform class FileUtil.
package com.intellij.openapi.util.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class FileUtil {
  /**
   * This stub ignores suffix; the IntelliJ Platform method ends the directory name with it.
   */
  public static File createTempDirectory(String prefix, String suffix, boolean deleteOnExit) throws IOException {
    File dir = Files.createTempDirectory(prefix).toFile();
    if (deleteOnExit) dir.deleteOnExit();
    return dir;
  }

  public static String toCanonicalPath(String path, char separatorChar) {
    return Path.of(path).normalize().toString().replace(File.separatorChar, separatorChar);
  }
}
