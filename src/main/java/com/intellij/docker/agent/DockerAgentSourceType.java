/*
 * The single source kind; its name is the default for DockerAgentDeploymentConfig.sourceType.
 */
package com.intellij.docker.agent;

public enum DockerAgentSourceType {
  IMAGE
}
