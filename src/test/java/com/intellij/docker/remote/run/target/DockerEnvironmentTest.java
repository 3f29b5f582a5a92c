/*
 * Builds a DockerEnvironment for alpine on the local unix socket from a DockerRemoteRequest that
 * each test fills first, then runs sh -c scripts in it. The tests cover the paths of upload and
 * download volumes and a file copied between them, and check that environment variables, the
 * working directory and extra docker run options reach the command. They also cover how requested
 * target and local ports are bound, and check that binding a local port to a different target port
 * is rejected.
 */
package com.intellij.docker.remote.run.target;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import com.intellij.execution.target.HostPort;
import com.intellij.execution.target.TargetEnvironment.*;
import com.intellij.execution.target.TargetedCommandLine;
import com.intellij.openapi.progress.ProgressIndicator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;

public class DockerEnvironmentTest {
  /**
   * JUnit 4 makes a new instance per test, so every test starts with an empty request; the request
   * must be filled before prepare reads it.
   */
  private final DockerRemoteRequest myRequest = new DockerRemoteRequest();

  private DockerEnvironment prepare(String runCliOptions) throws Exception {
    RemoteDockerRuntime docker = new RemoteDockerRuntime(new DockerCloudConfiguration("unix:///var/run/docker.sock", null));
    // runCliOptions is the extra docker run options string, for example --env=B="x y" in one test;
    // the progress indicator is null.
    return new DockerEnvironmentFactory(docker, "alpine", runCliOptions).prepareRemoteEnvironment(myRequest, null);
  }

  private static String run(DockerEnvironment environment, String workingDirectory, Map<String, String> env, String script)
    throws Exception {
    // The script runs as sh -c, with the working directory and environment exactly as given,
    // including a null directory.
    Process process = environment.createProcess(new TargetedCommandLine(List.of("sh", "-c", script), workingDirectory, env), null);
    // stdout is read to its end before waitFor, so the exit code is checked only after all output
    // is in.
    String output = new String(process.getInputStream().readAllBytes());
    assertEquals(0, process.waitFor());
    return output;
  }

  @Test
  public void commandReadsUploadedFileAndWritesDownloadedOne() throws Exception {
    Path local = Files.createTempDirectory("upload");
    Files.writeString(local.resolve("in.txt"), "uploaded");
    // A persistent target path named after the local temp directory, so upload123 becomes
    // /tmp/upload123-target.
    UploadRoot upload = new UploadRoot(local, new TargetPath.Persistent("/tmp/" + local.getFileName() + "-target"));
    // The local root is null and the target path is temporary, so the environment picks both;
    // getLocalRoot later gives the local side.
    DownloadRoot download = new DownloadRoot(null, new TargetPath.Temporary());
    myRequest.getUploadVolumes().add(upload);
    myRequest.getDownloadVolumes().add(download);
    DockerEnvironment environment = prepare("");
    UploadableVolume in = environment.getUploadVolumes().get(upload);
    DownloadableVolume out = environment.getDownloadVolumes().get(download);
    // a/../in.txt normalizes to in.txt under the upload's target root.
    assertEquals("/tmp/" + local.getFileName() + "-target/in.txt", in.resolveTargetPath("a/../in.txt"));
    run(environment, null, Map.of(), "cp " + in.resolveTargetPath("in.txt") + " " + out.resolveTargetPath("out.txt"));
    // The file written inside the container shows up under the download volume's local root once
    // the command has finished.
    assertEquals("uploaded", Files.readString(out.getLocalRoot().resolve("out.txt")));
  }

  @Test
  public void commandGetsEnvironmentWorkingDirectoryAndRunOptions() throws Exception {
    // A comes from the command's environment, B from the run options with its quotes removed, and
    // PWD from the working directory; the script joins the three with |.
    assertEquals("a|x y|/tmp\n", run(prepare("--env=B=\"x y\""), "/tmp", Map.of("A", "a"), "echo \"$A|$B|$PWD\""));
  }

  @Test
  public void portsGetTheirLocalPortsAndHosts() throws Exception {
    // The first argument is the local port: asked maps local 5005 to target port 80, while free
    // leaves its local port null.
    TargetPortBinding asked = new TargetPortBinding(5005, 80), free = new TargetPortBinding(null, 81);
    LocalPortBinding any = new LocalPortBinding(3000, null), same = new LocalPortBinding(3001, 3001);
    myRequest.getTargetPortBindings().addAll(List.of(asked, free));
    myRequest.getLocalPortBindings().addAll(List.of(any, same));
    DockerEnvironment environment = prepare("");
    assertEquals(5005, (int)environment.getTargetPortBindings().get(asked));
    // A null local port is replaced by some free port, which is only known to be positive.
    assertTrue(environment.getTargetPortBindings().get(free) > 0);
    assertEquals(new HostPort("127.0.0.1", 3000), environment.getLocalPortBindings().get(any));
    assertEquals(new HostPort("127.0.0.1", 3001), environment.getLocalPortBindings().get(same));
    // Runs a command to show that a container starts with these bindings.
    run(environment, null, Map.of(), "true");
  }

  @Test
  public void localPortToAnotherTargetPortNeedsATcpProxy() {
    myRequest.getLocalPortBindings().add(new LocalPortBinding(3000, 3001));
    // Only a target port that differs from the local one (3000 to 3001) fails, already in prepare,
    // with this exact message.
    assertEquals("TCP proxy is not implemented.", assertThrows(UnsupportedOperationException.class, () -> prepare("")).getMessage());
  }
}
