package com.intellij.docker.remote.run.runtime;

import com.intellij.docker.DockerCloudConfiguration;

import java.net.URI;

import org.jetbrains.annotations.NotNull;

public final class DockerUtil {
  /** The host name in the account's API URL, "localhost" for a unix socket. */
  public static @NotNull String getDockerHost(@NotNull DockerCloudConfiguration account) {
    // URI.create throws IllegalArgumentException when the account's URL does not parse.
    String host = URI.create(account.getApiUrl()).getHost();
    return host == null ? "localhost" : host;
  }
}
