// Stand-in for the IntelliJ Platform class TargetPlatform.
package com.intellij.execution.target;

public enum TargetPlatform {
  UNIX
}
