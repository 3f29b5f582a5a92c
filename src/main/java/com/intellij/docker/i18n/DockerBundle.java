/*
 * Looks up the key in the messages.DockerBundle resource bundle, which is loaded once, and fills
 * the {0}-style placeholders through MessageFormat; a missing key throws MissingResourceException.
 */
package com.intellij.docker.i18n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;

public final class DockerBundle {
  private static final ResourceBundle ourBundle = ResourceBundle.getBundle("messages.DockerBundle");

  public static @NotNull String message(@NotNull String key, Object @NotNull ... params) {
    return MessageFormat.format(ourBundle.getString(key), params);
  }
}
