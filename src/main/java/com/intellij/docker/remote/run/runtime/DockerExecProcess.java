/*
 * Runs an application in a Docker container through an agent and exposes it as a RemoteProcess,
 * passing the runtime's stdin, stdout and stderr through unchanged. The constructor starts a
 * pooled thread that blocks until the terminal closes. It then asks the agent for the exit code,
 * records it, and releases a one-shot latch that waitFor, exitValue and isDisconnected all read.
 * When a non-negative exit code arrives and removal was requested, the container is removed on
 * another pooled thread. destroy and killProcessTree only schedule a stop or kill through the
 * agent and return at once. The nested Factory creates and attaches the runtime before building
 * the process.
 */
package com.intellij.docker.remote.run.runtime;

import com.google.common.net.HostAndPort;
import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.agent.DockerAgentDeploymentConfig;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.RemoteProcess;
import com.intellij.remote.RemoteSdkException;
import com.intellij.remoteServer.util.ServerRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A container process running application via agent in remote Docker host and
 * streams which catch output from that application.
 * <p>
 * When the terminal is closed, we try to retrieve the exit code from agent.
 */
public class DockerExecProcess extends RemoteProcess {
  @NotNull private static final Logger LOG = Logger.getInstance(DockerExecProcess.class);
  @NotNull
  private final RemoteDockerApplicationRuntime myApplicationRuntime;
  @NotNull
  private final OutputStream myOutputStream;
  @NotNull
  private final InputStream myInputStream;
  @NotNull
  private final InputStream myErrorStream;
  /**
   * Counted down once by the waiting thread, in onTerminalClosed's finally block, so it reaches
   * zero whether or not exit code retrieval succeeded.
   */
  @NotNull private final CountDownLatch myCompleted = new CountDownLatch(1);
  /**
   * Stays 0 until retrieval stores a value, and may hold a negative code when the agent could not
   * report one.
   */
  @NotNull private final AtomicInteger myExitCode = new AtomicInteger();
  @NotNull private final String myDockerHost;
  private final boolean myRemoveContainer;

  public DockerExecProcess(@NotNull RemoteDockerApplicationRuntime applicationRuntime,
                           @NotNull String dockerHost,
                           boolean removeContainer) {
    myApplicationRuntime = applicationRuntime;
    myDockerHost = dockerHost;
    myRemoveContainer = removeContainer;
    myOutputStream = applicationRuntime.getStdin();
    myInputStream = applicationRuntime.getStdout();
    myErrorStream = applicationRuntime.getStderr();

    // The finally block runs onTerminalClosed even if waitForTerminal throws, so callers blocked
    // in waitFor are always released.
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      try {
        myApplicationRuntime.waitForTerminal();
      }
      finally {
        onTerminalClosed();
      }
    });
  }

  /**
   * Removal depends on retrieval: if retrieval throws or yields a negative code, the container is
   * left in place.
   */
  public void onTerminalClosed() {
    try {
      boolean exitCodeRetrieved = retrieveContainerExitCode();
      if (exitCodeRetrieved) {
        removeContainerLater();
      }
    }
    finally {
      myCompleted.countDown();
    }
  }

  private void removeContainerLater() {
    // Only processes built with removeContainer true, as startProcessWithRemove does, remove their
    // container.
    if (!myRemoveContainer) return;
    ApplicationManager.getApplication().executeOnPooledThread(myApplicationRuntime::removeContainer);
  }

  @NotNull
  @Override
  public OutputStream getOutputStream() {
    return myOutputStream;
  }

  @NotNull
  @Override
  public InputStream getInputStream() {
    return myInputStream;
  }

  @NotNull
  @Override
  public InputStream getErrorStream() {
    return myErrorStream;
  }

  @Override
  public int waitFor() throws InterruptedException {
    // If retrieval threw, this returns the untouched default of 0; if the agent reported failure,
    // it returns that negative code.
    myCompleted.await();
    return myExitCode.get();
  }

  @Override
  public int exitValue() {
    // Matches the java.lang.Process contract of throwing IllegalThreadStateException while the
    // process is still running.
    if (myCompleted.getCount() != 0) {
      throw new IllegalThreadStateException();
    }
    return myExitCode.get();
  }

  /**
   * Stops the container asynchronously.
   */
  @Override
  public void destroy() {
    stopContainerLater();
  }

  @Override
  public boolean killProcessTree() {
    killContainerLater();
    // Returns true at once even though the kill is only scheduled; a later agent failure is just
    // logged.
    return true;
  }

  @Override
  public boolean isDisconnected() {
    // True once the terminal has closed and exit code handling has finished, not when the
    // container itself stops.
    return myCompleted.getCount() == 0;
  }

  /**
   * Returns true only for a code of at least 0. For example, an agent result of -1 is stored and
   * logged, and false is returned, so the container is kept. A ServerRuntimeException leaves
   * myExitCode unchanged.
   */
  private boolean retrieveContainerExitCode() {
    int exitCode;
    try {
      exitCode = myApplicationRuntime.executeAgentTask(() ->
                                                         myApplicationRuntime.getAgentApplication()
                                                           .waitForExitImmediate(LOG::info));
      myExitCode.set(exitCode);
      if (exitCode < 0) {
        LOG.debug("Failed to retrieve exit code from " + myApplicationRuntime.getContainerId());
      }
      else if (myApplicationRuntime.inspect().isRunning()) {
        LOG.debug("Container " + myApplicationRuntime.getContainerId() + " has unexpected \"running\" state");
      }
    }
    catch (ServerRuntimeException ex) {
      LOG.info(ex.getMessage());
      return false;
    }
    return exitCode >= 0;
  }

  private void stopContainerLater() {
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      try {
        myApplicationRuntime.executeAgentTask(() -> {
          myApplicationRuntime.getAgentApplication().stopContainerImmediate(LOG::info);
          // executeAgentTask expects a value from the task, so this void action returns null.
          return null;
        });
      }
      catch (ServerRuntimeException ex) {
        LOG.info(ex.getMessage());
      }
    });
  }

  private void killContainerLater() {
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      try {
        myApplicationRuntime.executeAgentTask(() -> {
          myApplicationRuntime.getAgentApplication().killContainer(LOG::info);
          return null;
        });
      }
      catch (ServerRuntimeException ex) {
        LOG.info(ex.getMessage());
      }
    });
  }

  @NotNull
  public RemoteDockerApplicationRuntime getApplicationRuntime() {
    return myApplicationRuntime;
  }

  @NotNull
  public String getDockerHost() {
    return myDockerHost;
  }

  @Nullable
  @Override
  public HostAndPort getLocalTunnel(int remotePort) {
    // No tunnel is opened: the remote port is paired with the Docker host name. For example, host
    // h and port 8080 give h:8080.
    return HostAndPort.fromParts(myDockerHost, remotePort);
  }

  public static class Factory {

    @NotNull
    public static DockerExecProcess startProcess(@NotNull RemoteDockerRuntime dockerRuntime,
                                                 @NotNull DockerAgentDeploymentConfig config)
      throws ServerRuntimeException, RemoteSdkException, IOException {
      RemoteDockerApplicationRuntime applicationRuntime =
        RemoteDockerApplicationRuntime.createWithPullImage(dockerRuntime, config);
      // Attaching happens before the process is built, so its streams come from an attached
      // runtime. This path never removes the container.
      applicationRuntime.startAndAttach();
      return newProcess(applicationRuntime, false);
    }

    @NotNull
    public static DockerExecProcess startProcessWithRemove(@NotNull RemoteDockerRuntime dockerRuntime,
                                                           @NotNull DockerAgentDeploymentConfig config)
      throws ServerRuntimeException, RemoteSdkException, IOException {
      RemoteDockerApplicationRuntime applicationRuntime =
        RemoteDockerApplicationRuntime.createWithPullImage(dockerRuntime, config);
      return startProcessWithRemove(applicationRuntime);
    }


    @NotNull
    public static DockerExecProcess startProcessWithRemove(@NotNull RemoteDockerApplicationRuntime applicationRuntime)
      throws ServerRuntimeException, RemoteSdkException {
      // Reuses an existing runtime, attaches it and marks the container for removal after a
      // successful exit code.
      applicationRuntime.startAndAttach();
      return newProcess(applicationRuntime, true);
    }

    @NotNull
    public static DockerExecProcess newProcess(@NotNull RemoteDockerApplicationRuntime applicationRuntime, boolean removeContainer)
      throws RemoteSdkException {
      final DockerCloudConfiguration account = applicationRuntime.getDockerRuntime().getAccount();
      String dockerHost = DockerUtil.getDockerHost(account);
      String machineName = account.getMachine();
      // A non-empty machine name selects DockerMachineExecProcess instead of this class. Both
      // receive the same host and removal flag.
      if (StringUtil.isNotEmpty(machineName)) {
        return new DockerMachineExecProcess(applicationRuntime, dockerHost, removeContainer);
      }
      else {
        return new DockerExecProcess(applicationRuntime, dockerHost, removeContainer);
      }
    }
  }
}
