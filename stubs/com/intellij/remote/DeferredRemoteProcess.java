// Stand-in for the IntelliJ Platform class DeferredRemoteProcess: waits for the promised process and hands each call on.
package com.intellij.remote;

import com.google.common.net.HostAndPort;
import java.io.InputStream;
import java.io.OutputStream;
import org.jetbrains.concurrency.Promise;

public class DeferredRemoteProcess extends RemoteProcess {
  private final Promise<RemoteProcess> myPromise;

  public DeferredRemoteProcess(Promise<RemoteProcess> promise) {
    myPromise = promise;
  }

  private RemoteProcess get() {
    return myPromise.blockingGet();
  }

  @Override
  public OutputStream getOutputStream() {
    return get().getOutputStream();
  }

  @Override
  public InputStream getInputStream() {
    return get().getInputStream();
  }

  @Override
  public InputStream getErrorStream() {
    return get().getErrorStream();
  }

  @Override
  public int waitFor() throws InterruptedException {
    return get().waitFor();
  }

  @Override
  public int exitValue() {
    return get().exitValue();
  }

  @Override
  public void destroy() {
    get().destroy();
  }

  @Override
  public boolean killProcessTree() {
    return get().killProcessTree();
  }

  @Override
  public boolean isDisconnected() {
    return get().isDisconnected();
  }

  @Override
  public HostAndPort getLocalTunnel(int remotePort) {
    return get().getLocalTunnel(remotePort);
  }
}
