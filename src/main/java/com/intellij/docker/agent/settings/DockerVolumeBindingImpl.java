/*
 * Formats as HOST:CONTAINER; the constructor takes containerPath first, so ("/app", "/src") gives
 * "/src:/app".
 */
package com.intellij.docker.agent.settings;

import org.jetbrains.annotations.NotNull;

public record DockerVolumeBindingImpl(@NotNull String containerPath, @NotNull String hostPath) implements DockerVolumeBinding {
  @Override
  public @NotNull String toCommandLineString() {
    return hostPath + ":" + containerPath;
  }
}
