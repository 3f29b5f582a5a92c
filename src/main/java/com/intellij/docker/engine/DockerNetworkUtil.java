package com.intellij.docker.engine;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.remote.run.runtime.DockerUtil;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.jetbrains.annotations.NotNull;

public final class DockerNetworkUtil {
  /** This machine's address as the Docker host reaches it: the local address of a socket toward that host. */
  public static @NotNull String getHostAddress(@NotNull DockerCloudConfiguration account) throws IOException {
    try (DatagramSocket socket = new DatagramSocket()) {
      socket.connect(InetAddress.getByName(DockerUtil.getDockerHost(account)), 2376);
      return socket.getLocalAddress().getHostAddress();
    }
  }
}
