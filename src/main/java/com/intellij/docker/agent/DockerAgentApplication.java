/*
 * Every operation runs the docker command line against the stored API URL through -H. Except for
 * startAttached, each call waits for docker to finish and returns its trimmed standard output, and
 * a nonzero exit becomes an IOException carrying the trimmed standard error. pullImage and
 * createContainer store the image and container IDs. createContainer must run before the start,
 * wait, stop, kill, inspect and rm calls, because they pass the stored container ID. If it is
 * still null, List.of throws NullPointerException.
 */
package com.intellij.docker.agent;

import com.intellij.docker.agent.settings.DockerEnvVar;
import com.intellij.docker.agent.settings.DockerPortBinding;
import com.intellij.docker.agent.settings.DockerVolumeBinding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** An image on one Docker host and the container made from it, driven through the `docker` command line. */
public class DockerAgentApplication {
  @NotNull private final String myApiUrl;
  @NotNull private final String myImage;
  @Nullable private String myImageId;
  @Nullable private String myContainerId;

  public DockerAgentApplication(@NotNull String apiUrl, @NotNull String image) {
    myApiUrl = apiUrl;
    myImage = image;
  }

  /**
   * Looks the image up locally first. Only if that inspect exits nonzero does it pull and inspect
   * again, and a failure of either of those propagates.
   */
  public String pullImage() throws IOException {
    try {
      return myImageId = docker("image", "inspect", "--format={{.Id}}", myImage);
    }
    catch (IOException missing) {
      docker("pull", myImage);
      return myImageId = docker("image", "inspect", "--format={{.Id}}", myImage);
    }
  }

  public String createContainer(@NotNull DockerAgentDeploymentConfig config) throws IOException {
    // --interactive keeps the container's stdin open, which the attached start relies on.
    List<String> args = new ArrayList<>(List.of("create", "--interactive"));
    for (DockerEnvVar envVar : config.getEnvVars()) {
      args.add("--env=" + envVar.getName() + "=" + envVar.getValue());
    }
    if (config.getWorkingDir() != null) {
      args.add("--workdir=" + config.getWorkingDir());
    }
    for (DockerPortBinding port : config.getPortBindings()) {
      args.add("--publish=" + port.toCommandLineString());
    }
    for (DockerVolumeBinding volume : config.getVolumeBindings()) {
      args.add("--volume=" + volume.toCommandLineString());
    }
    // Custom options go after the generated flags but before the image, so docker reads them as
    // create options; the command words after the image are passed to the container.
    args.addAll(List.of(config.getCustomRunOptions()));
    args.add(myImage);
    args.addAll(List.of(config.getCommand()));
    // docker create prints the new container's ID, which is both stored and returned.
    return myContainerId = docker(args.toArray(String[]::new));
  }

  public @NotNull Process startAttached() throws IOException {
    // Unlike the other calls, this one returns the docker process without reading it or checking
    // its exit, so the caller streams the container's input and output.
    return command("start", "--attach", "--interactive", myContainerId).start();
  }

  public int waitForExitImmediate(@NotNull Consumer<String> log) {
    try {
      // docker wait prints the container's exit code: output "0" gives 0, while a failing CLI call
      // or non-numeric output is logged and gives -1.
      return Integer.parseInt(docker("wait", myContainerId));
    }
    catch (IOException | NumberFormatException e) {
      log.accept(e.getMessage());
      return -1;
    }
  }

  public void stopContainerImmediate(@NotNull Consumer<String> log) throws IOException {
    log.accept("Stopped " + docker("stop", myContainerId));
  }

  public void killContainer(@NotNull Consumer<String> log) throws IOException {
    log.accept("Killed " + docker("kill", myContainerId));
  }

  public boolean isRunning() throws IOException {
    // Any output other than "true" (case-insensitive) gives false.
    return Boolean.parseBoolean(docker("inspect", "--format={{.State.Running}}", myContainerId));
  }

  public String removeContainer() throws IOException {
    return docker("rm", myContainerId);
  }

  public @Nullable String getImageId() {
    return myImageId;
  }

  public @Nullable String getContainerId() {
    return myContainerId;
  }

  private @NotNull ProcessBuilder command(String... args) {
    List<String> command = new ArrayList<>(List.of("docker", "-H", myApiUrl));
    command.addAll(List.of(args));
    return new ProcessBuilder(command);
  }

  private @NotNull String docker(String... args) throws IOException {
    Process process = command(args).start();
    // Trimming removes surrounding whitespace, such as the newline after a printed ID.
    String out = new String(process.getInputStream().readAllBytes()).trim();
    String err = new String(process.getErrorStream().readAllBytes()).trim();
    // Success is judged only by the exit status; on failure the standard output is discarded.
    if (process.onExit().join().exitValue() != 0) {
      throw new IOException(err);
    }
    return out;
  }
}
