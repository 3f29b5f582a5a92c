// Stand-in for the IntelliJ Platform class ObjectUtils.
package com.intellij.util;

public final class ObjectUtils {
  public static <T> T tryCast(Object obj, Class<T> aClass) {
    return aClass.isInstance(obj) ? aClass.cast(obj) : null;
  }
}
