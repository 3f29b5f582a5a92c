/*
 * Adds nothing to DockerExecProcess: the constructor passes the runtime, host and removeContainer
 * flag through unchanged.
 */
package com.intellij.docker.remote.run.runtime;

import org.jetbrains.annotations.NotNull;

public class DockerMachineExecProcess extends DockerExecProcess {
  public DockerMachineExecProcess(@NotNull RemoteDockerApplicationRuntime applicationRuntime,
                                  @NotNull String dockerHost,
                                  boolean removeContainer) {
    super(applicationRuntime, dockerHost, removeContainer);
  }
}
