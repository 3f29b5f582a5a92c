// Stand-in for the IntelliJ Platform class StringUtil.
package com.intellij.openapi.util.text;

public final class StringUtil {
  public static boolean isNotEmpty(String s) {
    return s != null && !s.isEmpty();
  }

  public static String nullize(String s) {
    return isNotEmpty(s) ? s : null;
  }

  public static boolean isEmptyOrSpaces(String s) {
    return s == null || s.isBlank();
  }
}
