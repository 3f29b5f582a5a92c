/*
 * Extends the platform's environment request with Docker helpers: a factory for volume bindings,
 * and BoundPortValue, which pairs a container port with a promise of its host port.
 * asDockerPortBinding produces a binding with no host port. Once a binding with a known host port
 * exists, localPortBound resolves the promise, and callers of getLocalValue then receive the
 * value.
 */
package com.intellij.docker.remote.run.target;

import com.intellij.docker.agent.settings.DockerPortBinding;
import com.intellij.docker.agent.settings.DockerPortBindingImpl;
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl;
import com.intellij.execution.target.TargetEnvironmentRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.concurrency.AsyncPromise;
import org.jetbrains.concurrency.Promise;

public class DockerRemoteRequest extends TargetEnvironmentRequest {
  /**
   * The arguments are passed through in the same order, container path first.
   */
  public static @NotNull DockerVolumeBindingImpl safeVolumeBinding(@NotNull String containerPath, @NotNull String hostPath) {
    return new DockerVolumeBindingImpl(containerPath, hostPath);
  }

  /** A container port whose local value is known once the container runs. */
  public static class BoundPortValue {
    private final int myContainerPort;
    @NotNull private final AsyncPromise<Integer> myLocalValue = new AsyncPromise<>();

    public BoundPortValue(int containerPort) {
      myContainerPort = containerPort;
    }

    int getContainerPort() {
      return myContainerPort;
    }

    DockerPortBindingImpl asDockerPortBinding() {
      return new DockerPortBindingImpl(myContainerPort);
    }

    public void localPortBound(@NotNull DockerPortBinding binding) {
      // Resolves with getHostPort, which is null if no host port was set on the binding.
      myLocalValue.setResult(binding.getHostPort());
    }

    public Promise<Integer> getLocalValue() {
      return myLocalValue;
    }
  }
}
