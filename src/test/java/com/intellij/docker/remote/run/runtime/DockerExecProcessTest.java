/*
 * Runs DockerExecProcess.Factory's startProcess and startProcessWithRemove against the Docker
 * daemon on the local unix socket, mostly with alpine containers whose image and command come from
 * config. The tests check that stdin, stdout, stderr and exit codes pass through the process, and
 * that a plain start keeps the container while the remove variant deletes it after exit. They also
 * check the exit codes after destroy and killProcessTree, that a Docker Machine account gives a
 * DockerMachineExecProcess with a tunnel, and that an image that cannot be pulled fails the start.
 */
package com.intellij.docker.remote.run.runtime;

import com.google.common.net.HostAndPort;
import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.agent.DockerAgentDeploymentConfig;
import com.intellij.remoteServer.util.ServerRuntimeException;

import java.io.OutputStream;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.junit.Test;

import static com.intellij.docker.remote.run.runtime.DockerExecProcess.Factory.*;
import static org.junit.Assert.*;

public class DockerExecProcessTest {
  private static final RemoteDockerRuntime DOCKER =
    new RemoteDockerRuntime(new DockerCloudConfiguration("unix:///var/run/docker.sock", null));

  /**
   * The Adapter supplies the rest of the config; only the image tags (a single entry) and the
   * command are overridden.
   */
  private static DockerAgentDeploymentConfig config(String image, String... command) {
    return new DockerAgentDeploymentConfig.Adapter() {
      @Override
      public String @NotNull [] getImageTags() {
        return new String[]{image};
      }

      @Override
      public String @NotNull [] getCommand() {
        return command;
      }
    };
  }

  @Test
  public void startProcessStreamsTheContainerAndKeepsIt() throws Exception {
    DockerExecProcess process = startProcess(DOCKER, config("alpine", "sh", "-c", "read x; echo $x; echo e >&2; exit 3"));
    // try-with-resources closes stdin right after the line is written, so the container reaches
    // end of input.
    try (OutputStream stdin = process.getOutputStream()) {
      stdin.write("in\n".getBytes());
    }
    // readAllBytes returns only when the container's stdout ends, which happens after the script
    // exits.
    assertEquals("in\n", new String(process.getInputStream().readAllBytes()));
    assertEquals("e\n", new String(process.getErrorStream().readAllBytes()));
    // 3 is the script's own exit status, passed through unchanged.
    assertEquals(3, process.waitFor());
    // inspect still succeeds after the exit, which shows the container was kept, and it reports
    // that the container is not running.
    assertFalse(process.getApplicationRuntime().inspect().isRunning());
  }

  @Test
  public void startProcessWithRemoveRemovesTheContainerOnceItExits() throws Exception {
    DockerExecProcess process = startProcessWithRemove(DOCKER, config("alpine", "sh", "-c", "exit 4"));
    assertEquals(4, process.waitFor());
    // Polls until inspect throws, because removal can lag behind waitFor; assertThrows ends the
    // loop at the first ServerRuntimeException.
    assertThrows(ServerRuntimeException.class, () -> {
      while (true) {
        process.getApplicationRuntime().inspect();
      }
    });
  }

  @Test
  public void destroyStopsAndKillProcessTreeKillsTheContainer() throws Exception {
    // 143 is 128 + 15 (SIGTERM) and 137 is 128 + 9 (SIGKILL), the shell convention for a process
    // ended by a signal.
    assertEquals(143, exitCodeAfter(DockerExecProcess::destroy));
    assertEquals(137, exitCodeAfter(DockerExecProcess::killProcessTree));
  }

  private static int exitCodeAfter(Consumer<DockerExecProcess> stop) throws Exception {
    DockerExecProcess process = startProcess(DOCKER, config("alpine", "sleep", "30"));
    // Waits in 50 ms steps until the container runs, so the stop call reaches a live process.
    while (!process.getApplicationRuntime().inspect().isRunning()) {
      Thread.sleep(50);
    }
    // Per the Process contract, exitValue throws IllegalThreadStateException while the process has
    // not yet exited.
    assertThrows(IllegalThreadStateException.class, process::exitValue);
    stop.accept(process);
    return process.waitFor();
  }

  @Test
  public void dockerMachineProcessTunnelsToTheDockerHost() throws Exception {
    // Unlike DOCKER, this account has a non-null machine, and the assertion below expects that to
    // produce a DockerMachineExecProcess.
    DockerCloudConfiguration machine = new DockerCloudConfiguration("tcp://docker.example:2376", "dev");
    DockerExecProcess process = startProcess(new RemoteDockerRuntime(machine), config("alpine", "true"));
    assertTrue(process instanceof DockerMachineExecProcess);
    // Remote port 8080 maps to the same port on the API URL's host, docker.example.
    assertEquals(HostAndPort.fromParts("docker.example", 8080), process.getLocalTunnel(8080));
  }

  @Test
  public void imageThatCannotBePulledFailsTheStart() {
    // The failed pull of this image must reach the caller as ServerRuntimeException.
    assertThrows(ServerRuntimeException.class, () -> startProcess(DOCKER, config("No/Such", "true")));
  }
}
