/*
 * A container port, plus a host port that is null when none is fixed.
 */
package com.intellij.docker.agent.settings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DockerPortBinding {
  int getContainerPort();

  @Nullable Integer getHostPort();

  /** The value of docker's --publish. */
  @NotNull String toCommandLineString();
}
