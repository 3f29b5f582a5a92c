// Stand-in for the IntelliJ Platform class RemoteSdkException.
package com.intellij.remote;

import com.intellij.execution.ExecutionException;

public class RemoteSdkException extends ExecutionException {
  public RemoteSdkException(String message, Throwable cause) {
    super(message, cause);
  }
}
