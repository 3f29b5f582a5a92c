/*
 * Immutable pair; each getter returns its record component unchanged.
 */
package com.intellij.docker.agent.settings;

import org.jetbrains.annotations.NotNull;

public record DockerEnvVarImpl(@NotNull String name, @NotNull String value) implements DockerEnvVar {
  @Override
  public @NotNull String getName() {
    return name;
  }

  @Override
  public @NotNull String getValue() {
    return value;
  }
}
