// Stand-in for the IntelliJ Platform class TargetedCommandLine.
package com.intellij.execution.target;

import com.intellij.execution.ExecutionException;
import java.util.List;
import java.util.Map;

public record TargetedCommandLine(List<String> command, String workingDirectory, Map<String, String> environmentVariables) {
  public List<String> collectCommandsSynchronously() throws ExecutionException {
    return command;
  }

  public String getInputFilePath() {
    return null;
  }

  public String getWorkingDirectory() {
    return workingDirectory;
  }

  public Map<String, String> getEnvironmentVariables() {
    return environmentVariables;
  }
}
