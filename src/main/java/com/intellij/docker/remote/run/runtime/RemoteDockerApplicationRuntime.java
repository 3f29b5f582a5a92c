/*
 * Wraps one DockerAgentApplication for a single image and pulls that image while an instance is
 * being built, so a failed pull means no instance. Callers use a createWithPullImage factory, and
 * the config overload also creates the container. startAndAttach then stores the attached Process,
 * which the stream getters and waitForTerminal read, so they must run after it. executeAgentTask
 * turns agent failures into ServerRuntimeException, and removeContainer logs a failure instead of
 * throwing it.
 */
package com.intellij.docker.remote.run.runtime;

import com.intellij.docker.agent.DockerAgentApplication;
import com.intellij.docker.agent.DockerAgentDeploymentConfig;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.remoteServer.util.ServerRuntimeException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RemoteDockerApplicationRuntime {
  @NotNull private static final Logger LOG = Logger.getInstance(RemoteDockerApplicationRuntime.class);
  @NotNull private final RemoteDockerRuntime myDockerRuntime;
  @NotNull private final DockerAgentApplication myAgentApplication;
  /**
   * Set only by startAndAttach and null until then, so getStdin, getStdout, getStderr and
   * waitForTerminal depend on that call having run.
   */
  private Process myAttachedProcess;

  private RemoteDockerApplicationRuntime(@NotNull RemoteDockerRuntime dockerRuntime, @NotNull String image)
    throws ServerRuntimeException {
    myDockerRuntime = dockerRuntime;
    myAgentApplication = new DockerAgentApplication(dockerRuntime.getAccount().getApiUrl(), image);
    // The pull runs inside the constructor, so a failed pull ends construction with
    // ServerRuntimeException and no instance is returned.
    executeAgentTask(myAgentApplication::pullImage);
  }

  public static @NotNull RemoteDockerApplicationRuntime createWithPullImage(@NotNull RemoteDockerRuntime dockerRuntime,
                                                                           @NotNull String image)
    throws ServerRuntimeException {
    return new RemoteDockerApplicationRuntime(dockerRuntime, image);
  }

  /** Readies the config's first image and creates the container, without starting it. */
  public static @NotNull RemoteDockerApplicationRuntime createWithPullImage(@NotNull RemoteDockerRuntime dockerRuntime,
                                                                           @NotNull DockerAgentDeploymentConfig config)
    throws ServerRuntimeException {
    // Only the first tag is pulled; an empty tag array throws ArrayIndexOutOfBoundsException here,
    // outside executeAgentTask, so it is not wrapped.
    RemoteDockerApplicationRuntime result = new RemoteDockerApplicationRuntime(dockerRuntime, config.getImageTags()[0]);
    // Creation runs only after the constructor's pull has succeeded, and a failure here reaches
    // the caller as ServerRuntimeException.
    result.executeAgentTask(() -> result.myAgentApplication.createContainer(config));
    return result;
  }

  public void startAndAttach() throws ServerRuntimeException {
    myAttachedProcess = executeAgentTask(myAgentApplication::startAttached);
  }

  public @NotNull OutputStream getStdin() {
    return myAttachedProcess.getOutputStream();
  }

  public @NotNull InputStream getStdout() {
    return myAttachedProcess.getInputStream();
  }

  public @NotNull InputStream getStderr() {
    return myAttachedProcess.getErrorStream();
  }

  public void waitForTerminal() {
    // onExit().join() blocks until the process ends without throwing InterruptedException; the
    // exit code is not returned.
    myAttachedProcess.onExit().join();
  }

  public void removeContainer() {
    try {
      // A failed removal never reaches the caller; only its message is logged at info.
      executeAgentTask(myAgentApplication::removeContainer);
    }
    catch (ServerRuntimeException e) {
      LOG.info(e.getMessage());
    }
  }

  public <T> T executeAgentTask(@NotNull Callable<T> task) throws ServerRuntimeException {
    try {
      // Any exception from the task, checked or unchecked, becomes ServerRuntimeException with the
      // same message and the original as cause; Errors pass through unchanged.
      return task.call();
    }
    catch (Exception e) {
      throw new ServerRuntimeException(e.getMessage(), e);
    }
  }

  public @NotNull Inspection inspect() throws ServerRuntimeException {
    // The agent call goes through executeAgentTask, so a failing inspection, as the tests expect
    // once a container is removed, surfaces as ServerRuntimeException.
    return executeAgentTask(() -> new Inspection(myAgentApplication.isRunning()));
  }

  public @NotNull DockerAgentApplication getAgentApplication() {
    return myAgentApplication;
  }

  public @Nullable String getContainerId() {
    // Read straight from the agent rather than through executeAgentTask, so nothing here is
    // wrapped.
    return myAgentApplication.getContainerId();
  }

  public @NotNull RemoteDockerRuntime getDockerRuntime() {
    return myDockerRuntime;
  }

  public record Inspection(boolean isRunning) {
  }
}
