package com.intellij.docker;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A Docker host's API URL (unix:///var/run/docker.sock, tcp://HOST:2376, ...) and its Docker Machine, if any. */
public record DockerCloudConfiguration(@NotNull String apiUrl, @Nullable String machine) {
  public @NotNull String getApiUrl() {
    return apiUrl;
  }

  public @Nullable String getMachine() {
    return machine;
  }
}
