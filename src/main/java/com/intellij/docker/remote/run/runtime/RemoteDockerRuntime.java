/*
 * Holds the Docker account whose API URL the runtimes built on it, such as
 * RemoteDockerApplicationRuntime, use.
 */
package com.intellij.docker.remote.run.runtime;

import com.intellij.docker.DockerCloudConfiguration;

import org.jetbrains.annotations.NotNull;

public record RemoteDockerRuntime(@NotNull DockerCloudConfiguration account) {
  public @NotNull DockerCloudConfiguration getAccount() {
    return account;
  }
}
