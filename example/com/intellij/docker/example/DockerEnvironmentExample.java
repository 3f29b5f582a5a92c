/*
 * Builds a Docker runtime for the host named in DOCKER_HOST and has the factory pull the image
 * given as the first argument. The factory then prepares an environment from a request that holds
 * one upload root. The remaining arguments run inside that environment, in the uploaded folder's
 * path, with standard output streamed to the console and the exit code printed last.
 */
package com.intellij.docker.example;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import com.intellij.docker.remote.run.target.DockerEnvironment;
import com.intellij.docker.remote.run.target.DockerEnvironmentFactory;
import com.intellij.docker.remote.run.target.DockerRemoteRequest;
import com.intellij.execution.target.TargetEnvironment.TargetPath;
import com.intellij.execution.target.TargetEnvironment.UploadRoot;
import com.intellij.execution.target.TargetedCommandLine;
import com.intellij.openapi.progress.ProgressIndicator;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Does the IDE's part: runs IMAGE COMMAND... with the current folder uploaded as its working directory. */
public class DockerEnvironmentExample {
  public static void main(String[] args) throws Exception {
    // Without DOCKER_HOST, the local Unix socket is used.
    String apiUrl = Objects.requireNonNullElse(System.getenv("DOCKER_HOST"), "unix:///var/run/docker.sock");
    RemoteDockerRuntime docker = new RemoteDockerRuntime(new DockerCloudConfiguration(apiUrl, null));
    DockerRemoteRequest request = new DockerRemoteRequest();
    // The empty path is the process's current directory; a Temporary target leaves the choice of
    // container path to the environment.
    UploadRoot folder = new UploadRoot(Path.of(""), new TargetPath.Temporary());
    request.getUploadVolumes().add(folder);
    ProgressIndicator indicator = new ProgressIndicator() {};
    // The first argument is the image name; no extra run options are passed, and with no arguments
    // at all args[0] throws.
    DockerEnvironment environment = new DockerEnvironmentFactory(docker, args[0], "").prepareRemoteEnvironment(request, indicator);
    // The same UploadRoot instance serves as the lookup key.
    String workingDirectory = environment.getUploadVolumes().get(folder).getTargetRoot();
    // Everything after the image name is the command; if only an image is given, the command is
    // empty.
    List<String> command = List.of(args).subList(1, args.length);
    Process process = environment.createProcess(new TargetedCommandLine(command, workingDirectory, Map.of()), indicator);
    process.getInputStream().transferTo(System.out);
    // waitFor runs only after transferTo returns, which happens once the process closes its
    // standard output.
    System.out.println("Exit code: " + process.waitFor());
  }
}
