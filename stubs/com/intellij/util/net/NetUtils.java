// Stand-in for the IntelliJ Platform class NetUtils.
package com.intellij.util.net;

import java.io.IOException;
import java.net.ServerSocket;

public final class NetUtils {
  public static int findAvailableSocketPort() throws IOException {
    return findAvailableSocketPorts(1)[0];
  }

  public static int[] findAvailableSocketPorts(int count) throws IOException {
    ServerSocket[] sockets = new ServerSocket[count];
    int[] ports = new int[count];
    try {
      for (int i = 0; i < count; i++) {
        sockets[i] = new ServerSocket(0);
        ports[i] = sockets[i].getLocalPort();
      }
    }
    finally {
      for (ServerSocket socket : sockets) {
        if (socket != null) socket.close();
      }
    }
    return ports;
  }
}
