// Stand-in for the IntelliJ Platform class ServerRuntimeException.
package com.intellij.remoteServer.util;

public class ServerRuntimeException extends Exception {
  public ServerRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }
}
