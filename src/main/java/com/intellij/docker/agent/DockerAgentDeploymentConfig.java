/*
 * Every method is a default that returns a new empty array, null, false or the IMAGE constant's
 * name, so an implementation overrides only what it sets. DockerAgentApplication.createContainer
 * reads the environment variables, working directory, port and volume bindings, custom options and
 * command from it. Image tags, source type and the create-only flag are not read there.
 */
package com.intellij.docker.agent;

import com.intellij.docker.agent.settings.DockerEnvVar;
import com.intellij.docker.agent.settings.DockerPortBinding;
import com.intellij.docker.agent.settings.DockerVolumeBinding;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What a container is created from; {@link Adapter} gives empty arrays, null and false. */
public interface DockerAgentDeploymentConfig {
  default String @NotNull [] getImageTags() {
    return new String[0];
  }

  default DockerPortBinding @NotNull [] getPortBindings() {
    return new DockerPortBinding[0];
  }

  default DockerEnvVar @NotNull [] getEnvVars() {
    return new DockerEnvVar[0];
  }

  default @Nullable String getWorkingDir() {
    return null;
  }

  default DockerVolumeBinding @NotNull [] getVolumeBindings() {
    return new DockerVolumeBinding[0];
  }

  default String @NotNull [] getCommand() {
    return new String[0];
  }

  /**
   * Gives the string "IMAGE", not the enum constant itself.
   */
  default @NotNull String sourceType() {
    return DockerAgentSourceType.IMAGE.name();
  }

  default String @NotNull [] getCustomRunOptions() {
    return new String[0];
  }

  default boolean isCreateContainerOnly() {
    return false;
  }

  class Adapter implements DockerAgentDeploymentConfig {
  }
}
