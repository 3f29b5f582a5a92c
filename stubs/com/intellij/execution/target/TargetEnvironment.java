// Stand-in for the IntelliJ Platform class TargetEnvironment.
package com.intellij.execution.target;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.progress.ProgressIndicator;
import java.nio.file.Path;
import java.util.Map;

public abstract class TargetEnvironment {
  /**
   * In this stub the request is dropped; the IntelliJ Platform class keeps it as its request
   * property.
   */
  protected TargetEnvironment(TargetEnvironmentRequest request) {
  }

  public abstract Map<UploadRoot, UploadableVolume> getUploadVolumes();

  public abstract Map<DownloadRoot, DownloadableVolume> getDownloadVolumes();

  public abstract Map<TargetPortBinding, Integer> getTargetPortBindings();

  public abstract Map<LocalPortBinding, HostPort> getLocalPortBindings();

  public abstract TargetPlatform getTargetPlatform();

  public abstract void shutdown();

  public abstract Process createProcess(TargetedCommandLine commandLine, ProgressIndicator indicator) throws ExecutionException;

  public record UploadRoot(Path localRootPath, TargetPath targetRootPath) {
    public Path getLocalRootPath() {
      return localRootPath;
    }

    public TargetPath getTargetRootPath() {
      return targetRootPath;
    }
  }

  public record DownloadRoot(Path localRootPath, TargetPath targetRootPath) {
    public Path getLocalRootPath() {
      return localRootPath;
    }

    public TargetPath getTargetRootPath() {
      return targetRootPath;
    }
  }

  public interface TargetPath {
    record Persistent(String absolutePath) implements TargetPath {
      public String getAbsolutePath() {
        return absolutePath;
      }
    }

    final class Temporary implements TargetPath {
    }
  }

  public record TargetPortBinding(Integer local, int target) {
    public Integer getLocal() {
      return local;
    }

    public int getTarget() {
      return target;
    }
  }

  public record LocalPortBinding(int local, Integer target) {
    public int getLocal() {
      return local;
    }

    public Integer getTarget() {
      return target;
    }
  }

  public interface UploadableVolume {
    Path getLocalRoot();

    String getTargetRoot();

    String resolveTargetPath(String relativePath);

    void upload(String relativePath, TargetEnvironmentAwareRunProfileState.TargetProgressIndicator targetProgressIndicator);
  }

  public interface DownloadableVolume {
    Path getLocalRoot();

    String getTargetRoot();

    String resolveTargetPath(String relativePath);

    void download(String relativePath, ProgressIndicator progressIndicator);
  }
}
