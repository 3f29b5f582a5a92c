// Stand-in for the IntelliJ Platform class TargetEnvironmentRequest: the sets that its caller adds to.
package com.intellij.execution.target;

import com.intellij.execution.target.TargetEnvironment.*;
import java.util.HashSet;
import java.util.Set;

public class TargetEnvironmentRequest {
  private final Set<UploadRoot> myUploadVolumes = new HashSet<>();
  private final Set<DownloadRoot> myDownloadVolumes = new HashSet<>();
  private final Set<TargetPortBinding> myTargetPortBindings = new HashSet<>();
  private final Set<LocalPortBinding> myLocalPortBindings = new HashSet<>();

  public Set<UploadRoot> getUploadVolumes() {
    return myUploadVolumes;
  }

  public Set<DownloadRoot> getDownloadVolumes() {
    return myDownloadVolumes;
  }

  public Set<TargetPortBinding> getTargetPortBindings() {
    return myTargetPortBindings;
  }

  public Set<LocalPortBinding> getLocalPortBindings() {
    return myLocalPortBindings;
  }
}
