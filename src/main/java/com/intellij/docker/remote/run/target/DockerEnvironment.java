/*
 * Runs a targeted command line inside a Docker container started from an image, with the request's
 * upload and download roots bind-mounted as volumes and its ports published on local ports. The
 * static create factory must run first: it walks the request's upload roots, download roots,
 * target port bindings and local port bindings, appends to the volume and port lists the instance
 * also holds, and fills the four maps the getters expose. createProcess then assigns host ports,
 * wraps the shared lists in a deployment config and starts the container on a pooled thread,
 * returning a process that waits for that start. Volume transfers need no copying because both
 * sides see the same bound directories.
 */
package com.intellij.docker.remote.run.target;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.agent.DockerAgentDeploymentConfig;
import com.intellij.docker.agent.DockerAgentSourceType;
import com.intellij.docker.agent.settings.DockerEnvVar;
import com.intellij.docker.agent.settings.DockerEnvVarImpl;
import com.intellij.docker.agent.settings.DockerPortBinding;
import com.intellij.docker.agent.settings.DockerPortBindingImpl;
import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.engine.DockerNetworkUtil;
import com.intellij.docker.i18n.DockerBundle;
import com.intellij.docker.remote.run.runtime.DockerExecProcess;
import com.intellij.docker.remote.run.runtime.RemoteDockerApplicationRuntime;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.target.HostPort;
import com.intellij.execution.target.TargetEnvironment;
import com.intellij.execution.target.TargetEnvironmentAwareRunProfileState;
import com.intellij.execution.target.TargetPlatform;
import com.intellij.execution.target.TargetedCommandLine;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.DeferredRemoteProcess;
import com.intellij.remote.RemoteProcess;
import com.intellij.remote.RemoteSdkException;
import com.intellij.util.ArrayUtil;
import com.intellij.util.execution.ParametersListUtil;
import com.intellij.util.net.NetUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.concurrency.AsyncPromise;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;

/**
 * @noinspection ConstantConditions
 */
public class DockerEnvironment extends TargetEnvironment {
  private static final Logger LOG = Logger.getInstance(DockerEnvironment.class);

  /**
   * Supplies the target platform and the Docker connection used to create the container.
   */
  private final DockerEnvironmentFactory myRunner;
  /**
   * Its agent application's image id becomes the only image tag of the new container.
   */
  private final RemoteDockerApplicationRuntime myImage;

  /**
   * Held by reference: create appends one binding per upload and download root after construction,
   * so createProcess sees those mounts too.
   */
  private final @NotNull
  Collection<DockerVolumeBinding> myVolumeBindings;
  /**
   * Also held by reference; create appends one entry per target port binding, and each entry is
   * told its host port once the container has started.
   */
  private final @NotNull
  List<DockerRemoteRequest.BoundPortValue> myPortBindings;
  /**
   * Extra run options in command-line syntax, split into arguments by getCustomRunOptions.
   */
  private final @NotNull
  String myRunCliOptions;

  /**
   * The four maps below are filled only by create; the getters hand out read-only views of them.
   */
  private final Map<UploadRoot, UploadableVolume> myUploadVolumes = new HashMap<>();
  private final Map<DownloadRoot, DownloadableVolume> myDownloadVolumes = new HashMap<>();
  private final Map<TargetPortBinding, Integer> myTargetPortBindings = new HashMap<>();
  private final Map<LocalPortBinding, HostPort> myLocalPortBindings = new HashMap<>();

  DockerEnvironment(@NotNull DockerEnvironmentFactory runner,
                    @NotNull RemoteDockerApplicationRuntime image,
                    @NotNull DockerRemoteRequest request,
                    @NotNull String options,
                    @NotNull Collection<DockerVolumeBinding> volumeBindings,
                    @NotNull List<DockerRemoteRequest.BoundPortValue> ports) {
    super(request);
    myRunner = runner;
    myImage = image;
    myRunCliOptions = options;
    myVolumeBindings = volumeBindings;
    myPortBindings = ports;
  }

  @Override
  public @NotNull Map<UploadRoot, UploadableVolume> getUploadVolumes() {
    return Collections.unmodifiableMap(myUploadVolumes);
  }

  @Override
  public @NotNull Map<DownloadRoot, DownloadableVolume> getDownloadVolumes() {
    return Collections.unmodifiableMap(myDownloadVolumes);
  }

  @Override
  public @NotNull Map<TargetPortBinding, Integer> getTargetPortBindings() {
    return Collections.unmodifiableMap(myTargetPortBindings);
  }

  @Override
  public @NotNull Map<LocalPortBinding, HostPort> getLocalPortBindings() {
    return Collections.unmodifiableMap(myLocalPortBindings);
  }

  @Override
  public @NotNull TargetPlatform getTargetPlatform() {
    return myRunner.getTargetPlatform();
  }

  @Override
  public void shutdown() {
    // Nothing to release here.
  }

  /**
   * Gathers everything the container needs on the calling thread, then pulls, creates and starts
   * it on a pooled thread, so the returned process may still be starting when this method returns.
   */
  @Override
  public @NotNull Process createProcess(@NotNull TargetedCommandLine commandLine,
                                        @NotNull ProgressIndicator indicator) throws ExecutionException {
    try {
      // Collected synchronously so the command array is fixed before the pooled thread reads it.
      String[] fullCommand = ArrayUtil.toStringArray(commandLine.collectCommandsSynchronously());
      commandLine.getInputFilePath();
      // An empty working directory becomes null, so getWorkingDir returns null rather than an
      // empty string.
      String workingDirectory = StringUtil.nullize(commandLine.getWorkingDirectory());
      // Host ports are chosen here, before the container exists, so an IOException from the port
      // search reaches the catch below.
      List<DockerPortBinding> portBindings = getPortBindings();
      // Keyed by container port; if two bindings share one, the later wins, e.g. bindings
      // 8080->5000 and 8080->5001 leave 8080 mapped to 5001.
      Map<Integer, DockerPortBinding> actualPortMappings = portBindings.stream()
        .collect(Collectors.toMap(DockerPortBinding::getContainerPort, Function.identity(), (a, b) -> b, HashMap::new));
      Map<String, String> environmentVariables = commandLine.getEnvironmentVariables();
      // Each getter returns values captured above, except getVolumeBindings, which reads the
      // shared volume list when it is called.
      DockerAgentDeploymentConfig deployConfig = new DockerAgentDeploymentConfig.Adapter() {
        @Override
        public String @NotNull [] getImageTags() {
          return new String[]{myImage.getAgentApplication().getImageId()};
        }

        @Override
        public DockerPortBinding @NotNull [] getPortBindings() {
          DockerPortBinding[] result = portBindings.toArray(DockerPortBinding[]::new);
          if (LOG.isDebugEnabled()) {
            LOG.debug("ports: " + Stream.of(result)
                        .map(DockerPortBinding::toCommandLineString)
                        .map(DockerEnvironment::quote)
                        .collect(Collectors.joining(",\n\t")));
          }
          return result;
        }

        @Override
        public DockerEnvVar @NotNull [] getEnvVars() {
          return environmentVariables.entrySet().stream()
            .map(each -> new DockerEnvVarImpl(each.getKey(), each.getValue()))
            .toArray(DockerEnvVar[]::new);
        }

        @Override
        public String getWorkingDir() {
          return workingDirectory;
        }

        @Override
        public DockerVolumeBinding @NotNull [] getVolumeBindings() {
          if (LOG.isDebugEnabled()) {
            LOG.debug("volumes: " + myVolumeBindings.stream()
                        .map(DockerVolumeBinding::toCommandLineString)
                        .map(DockerEnvironment::quote)
                        .collect(Collectors.joining(",\n\t")));
          }
          return myVolumeBindings.toArray(new DockerVolumeBinding[0]);
        }

        @Override
        public String @NotNull [] getCommand() {
          if (LOG.isDebugEnabled()) {
            LOG.debug("command: " + Stream.of(fullCommand).map(DockerEnvironment::quote).collect(Collectors.joining()));
          }
          return fullCommand;
        }

        @Override
        public @NotNull
        String sourceType() {
          return DockerAgentSourceType.IMAGE.name();
        }

        @Override
        public String @NotNull [] getCustomRunOptions() {
          List<String> result = new ArrayList<>();
          // Added first, so the user's parsed options always come after it.
          result.add("--security-opt=seccomp:unconfined");

          if (!StringUtil.isEmptyOrSpaces(myRunCliOptions)) {
            result.addAll(ParametersListUtil.parse(myRunCliOptions));
          }
          if (LOG.isDebugEnabled()) {
            LOG.debug("cli options: " + result.stream().map(DockerEnvironment::quote).collect(Collectors.joining(",\n\t")));
          }
          return ArrayUtil.toStringArray(result);
        }
        @Override
        public boolean isCreateContainerOnly() {
          // Only the container is created from this config; the startAndAttach call below starts
          // it.
          return true;
        }
      };

      AsyncPromise<RemoteProcess> promise = new AsyncPromise<>();
      // Pulling the image and starting the container can block, so it runs off the caller's
      // thread.
      ApplicationManager.getApplication().executeOnPooledThread(() -> {
        try {
          RemoteDockerApplicationRuntime container = RemoteDockerApplicationRuntime.createWithPullImage(myRunner.getDocker(), deployConfig);
          container.startAndAttach();
          RemoteProcess result = DockerExecProcess.Factory.newProcess(container, false);
          promise.setResult(result);
          // Runs after the result is set; each port request learns the host port chosen for its
          // container port.
          myPortBindings.forEach(portValue -> portValue.localPortBound(actualPortMappings.get(portValue.getContainerPort())));
        }
        catch (Throwable t) {
          promise.setError(t);
        }
      });

      // Returns at once; the deferred process waits on the promise for the real process or its
      // error.
      return new DeferredRemoteProcess(promise);
    }
    catch (RemoteSdkException | IOException e) {
      throw new ExecutionException(DockerBundle.message("DockerEnvironment.cant.run.process", e.getMessage()), e);
    }
  }

  /**
   * Wraps a value in backticks so spaces and empty strings show up clearly in the debug logs.
   */
  private static @NotNull String quote(@NotNull String input) {
    return "`" + input + "`";
  }

  /**
   * Finds one free local port per port request in a single batch, then walks the requests with a
   * shared index. The index advances even when a request already has a host port, so that
   * request's found port is left unused: with three requests where the second already maps to
   * 9000, localPorts[0] and localPorts[2] are used and localPorts[1] is not.
   */
  private @NotNull List<DockerPortBinding> getPortBindings() throws IOException {
    // No requests means no port search at all.
    if (myPortBindings.isEmpty()) {
      return Collections.emptyList();
    }
    int[] localPorts = NetUtils.findAvailableSocketPorts(myPortBindings.size());
    int idx = 0;
    List<DockerPortBinding> result = new ArrayList<>(localPorts.length);
    for (DockerRemoteRequest.BoundPortValue nextPortRequest : myPortBindings) {
      DockerPortBindingImpl nextBinding = nextPortRequest.asDockerPortBinding();
      if (nextBinding.getHostPort() == null) {
        nextBinding.setHostPort(localPorts[idx]);
      }
      result.add(nextBinding);
      ++idx;
    }
    return result;
  }

  /**
   * Builds the environment, then maps every root and port of the request, adding volume bindings
   * and port requests to the given lists, which the instance holds too.
   */
  static @NotNull DockerEnvironment create(@NotNull DockerEnvironmentFactory runner,
                                           @NotNull RemoteDockerApplicationRuntime image,
                                           @NotNull DockerRemoteRequest request,
                                           @NotNull String options,
                                           @NotNull Collection<DockerVolumeBinding> volumeBindings,
                                           @NotNull List<DockerRemoteRequest.BoundPortValue> ports) throws IOException {
    DockerEnvironment dockerEnvironment = new DockerEnvironment(runner, image, request, options, volumeBindings, ports);
    for (UploadRoot uploadRoot : request.getUploadVolumes()) {
      String targetRootPath;
      // A persistent target path is mounted at that exact path; a temporary one gets a fresh
      // random directory under /tmp inside the container.
      if (uploadRoot.getTargetRootPath() instanceof TargetPath.Persistent) {
        targetRootPath = ((TargetPath.Persistent)uploadRoot.getTargetRootPath()).getAbsolutePath();
      }
      else {
        assert uploadRoot.getTargetRootPath() instanceof TargetPath.Temporary;
        targetRootPath = "/tmp/" + UUID.randomUUID();
      }
      // The local root is bind-mounted onto the target root, and the DockerVolume records the same
      // pair for path resolution.
      volumeBindings.add(DockerRemoteRequest.safeVolumeBinding(targetRootPath, uploadRoot.getLocalRootPath().toAbsolutePath().toString()));
      dockerEnvironment.myUploadVolumes.put(uploadRoot, new DockerVolume(uploadRoot.getLocalRootPath(), targetRootPath));
    }
    for (DownloadRoot downloadRoot : request.getDownloadVolumes()) {
      Path localRootPath;
      // Without a local root, a new temporary directory is created to receive the container's
      // output through the mount.
      if (downloadRoot.getLocalRootPath() != null) {
        localRootPath = downloadRoot.getLocalRootPath().toAbsolutePath();
      }
      else {
        localRootPath = FileUtil.createTempDirectory("intellij-target.", "", true).toPath();
      }
      String targetRootPath;
      if (downloadRoot.getTargetRootPath() instanceof TargetPath.Persistent) {
        targetRootPath = ((TargetPath.Persistent)downloadRoot.getTargetRootPath()).getAbsolutePath();
      }
      else {
        assert downloadRoot.getTargetRootPath() instanceof TargetPath.Temporary;
        targetRootPath = "/tmp/" + UUID.randomUUID();
      }
      volumeBindings.add(DockerRemoteRequest.safeVolumeBinding(targetRootPath, localRootPath.toString()));
      dockerEnvironment.myDownloadVolumes.put(downloadRoot, new DockerVolume(localRootPath, targetRootPath));
    }
    for (TargetPortBinding targetPortBinding : request.getTargetPortBindings()) {
      // Fixed now, either the requested local port or a free one, so the same number is published,
      // stored in the map and reported by getLocalValue.
      final int localPort = targetPortBinding.getLocal() == null ? NetUtils.findAvailableSocketPort() : targetPortBinding.getLocal();
      ports.add(new DockerRemoteRequest.BoundPortValue(targetPortBinding.getTarget()) {
        @Override
        int getContainerPort() {
          return targetPortBinding.getTarget();
        }

        @Override
        DockerPortBindingImpl asDockerPortBinding() {
          // Always sets the host port, so getPortBindings never replaces it with one of its own
          // found ports.
          DockerPortBindingImpl result = super.asDockerPortBinding();
          result.setHostPort(localPort);
          return result;
        }

        @Override
        public Promise<Integer> getLocalValue() {
          // Resolved immediately because the local port is known before the container starts.
          return Promises.resolvedPromise(localPort);
        }
      });
      dockerEnvironment.myTargetPortBindings.put(targetPortBinding, localPort);
    }
    // The host address is looked up only when at least one local port binding exists.
    if (!request.getLocalPortBindings().isEmpty()) {
      DockerCloudConfiguration dockerCloudConfiguration = image.getDockerRuntime().getAccount();
      String hostAddress = DockerNetworkUtil.getHostAddress(dockerCloudConfiguration);
      for (LocalPortBinding localPortBinding : request.getLocalPortBindings()) {
        // Only identical local and target ports are supported, there is no TCP proxy.
        if (localPortBinding.getTarget() != null && localPortBinding.getTarget() != localPortBinding.getLocal()) {
          throw new UnsupportedOperationException("TCP proxy is not implemented.");
        }
        // The container reaches the local service at the host address with the same port number it
        // has locally.
        int targetPort = localPortBinding.getLocal();
        dockerEnvironment.myLocalPortBindings.put(localPortBinding, new HostPort(hostAddress, targetPort));
      }
    }
    return dockerEnvironment;
  }

  /**
   * Records a local-root to target-root mapping for a bind mount; since both sides share the
   * directory, upload and download do nothing.
   */
  private static final class DockerVolume implements UploadableVolume, DownloadableVolume {
    private final Path myLocalRoot;
    private final String myTargetRoot;

    private DockerVolume(@NotNull Path localRoot, @NotNull String targetRoot) {
      myLocalRoot = localRoot;
      myTargetRoot = targetRoot;
    }

    @Override
    public @NotNull Path getLocalRoot() {
      return myLocalRoot;
    }

    @Override
    public @NotNull String getTargetRoot() {
      return myTargetRoot;
    }

    @Override
    public @NotNull String resolveTargetPath(@NotNull String relativePath) {
      // Joins with '/' and canonicalizes, e.g. root /tmp/abc with "a/../b.txt" gives
      // /tmp/abc/b.txt.
      return FileUtil.toCanonicalPath(getTargetRoot() + "/" + relativePath, '/');
    }

    @Override
    public void upload(@NotNull String relativePath,
                       @NotNull TargetEnvironmentAwareRunProfileState.TargetProgressIndicator targetProgressIndicator) {
      /* No need to copy, the assumption here is that local volumes will be properly bound already */
    }

    @Override
    public void download(@NotNull String relativePath, @NotNull ProgressIndicator progressIndicator) {
      /* No need to copy, the assumption here is that local volumes will be properly bound already */
    }
  }
}
