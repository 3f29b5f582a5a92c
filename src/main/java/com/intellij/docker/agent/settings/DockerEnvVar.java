/*
 * A name and value that createContainer joins as --env=NAME=VALUE.
 */
package com.intellij.docker.agent.settings;

import org.jetbrains.annotations.NotNull;

public interface DockerEnvVar {
  @NotNull String getName();

  @NotNull String getValue();
}
