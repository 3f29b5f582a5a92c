// Stand-in for the IntelliJ Platform class RemoteProcess.
package com.intellij.remote;

import com.google.common.net.HostAndPort;

public abstract class RemoteProcess extends Process {
  public abstract boolean killProcessTree();

  public abstract boolean isDisconnected();

  public abstract HostAndPort getLocalTunnel(int remotePort);
}
