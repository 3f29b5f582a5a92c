// Stand-in for the IntelliJ Platform interface TargetEnvironmentAwareRunProfileState.
package com.intellij.execution.target;

public interface TargetEnvironmentAwareRunProfileState {
  interface TargetProgressIndicator {
  }
}
