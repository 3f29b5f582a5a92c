// Stand-in for the IntelliJ Platform class Application: runs actions on a pool of daemon threads.
package com.intellij.openapi.application;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Application {
  private final ExecutorService myPool = Executors.newCachedThreadPool(runnable -> {
    Thread thread = new Thread(runnable);
    thread.setDaemon(true);
    return thread;
  });

  /**
   * Returns nothing here, while the platform method returns a Future for the action.
   */
  public void executeOnPooledThread(Runnable action) {
    myPool.execute(action);
  }
}
