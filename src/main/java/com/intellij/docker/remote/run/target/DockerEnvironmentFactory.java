/*
 * Holds a Docker runtime, an image name and extra run options, and turns a DockerRemoteRequest
 * into a DockerEnvironment. prepareRemoteEnvironment first gets an image runtime from
 * RemoteDockerApplicationRuntime.createWithPullImage. It then passes that runtime, the request and
 * the options to DockerEnvironment.create, along with two new empty lists. The progress indicator
 * is not used in this method.
 */
package com.intellij.docker.remote.run.target;

import com.intellij.docker.remote.run.runtime.RemoteDockerApplicationRuntime;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import com.intellij.execution.target.TargetPlatform;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.remoteServer.util.ServerRuntimeException;

import java.io.IOException;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class DockerEnvironmentFactory {
  @NotNull private final RemoteDockerRuntime myDocker;
  @NotNull private final String myImage;
  @NotNull private final String myRunCliOptions;

  public DockerEnvironmentFactory(@NotNull RemoteDockerRuntime docker, @NotNull String image, @NotNull String runCliOptions) {
    myDocker = docker;
    myImage = image;
    myRunCliOptions = runCliOptions;
  }

  public @NotNull RemoteDockerRuntime getDocker() {
    return myDocker;
  }

  public @NotNull TargetPlatform getTargetPlatform() {
    // Fixed to UNIX, whatever the image is.
    return TargetPlatform.UNIX;
  }

  public @NotNull DockerEnvironment prepareRemoteEnvironment(@NotNull DockerRemoteRequest request,
                                                             @NotNull ProgressIndicator indicator)
    throws ServerRuntimeException, IOException {
    RemoteDockerApplicationRuntime image = RemoteDockerApplicationRuntime.createWithPullImage(myDocker, myImage);
    // New lists are made on each call, so two environments never share them.
    return DockerEnvironment.create(this, image, request, myRunCliOptions, new ArrayList<>(), new ArrayList<>());
  }
}
