/*
 * Port binding whose host port starts as null and can be set later. setHostPort takes a primitive
 * int, so it cannot reset the host port to null.
 */
package com.intellij.docker.agent.settings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DockerPortBindingImpl implements DockerPortBinding {
  private final int myContainerPort;
  private @Nullable Integer myHostPort;

  public DockerPortBindingImpl(int containerPort) {
    myContainerPort = containerPort;
  }

  @Override
  public int getContainerPort() {
    return myContainerPort;
  }

  @Override
  public @Nullable Integer getHostPort() {
    return myHostPort;
  }

  public void setHostPort(int hostPort) {
    myHostPort = hostPort;
  }

  @Override
  public @NotNull String toCommandLineString() {
    // For example, 8080 alone gives "8080", and with host port 32768 set it gives "32768:8080".
    return (myHostPort == null ? "" : myHostPort + ":") + myContainerPort;
  }
}
