package com.intellij.docker.agent.settings;

import org.jetbrains.annotations.NotNull;

public interface DockerVolumeBinding {
  /** The value of docker's --volume. */
  @NotNull String toCommandLineString();
}
