// Stand-in for the IntelliJ Platform interface ProgressIndicator.
package com.intellij.openapi.progress;

public interface ProgressIndicator {
}
