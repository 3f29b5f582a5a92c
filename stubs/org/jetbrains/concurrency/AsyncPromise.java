// Stand-in for the IntelliJ Platform class AsyncPromise, over CompletableFuture.
package org.jetbrains.concurrency;

import java.util.concurrent.CompletableFuture;

public class AsyncPromise<T> extends CompletableFuture<T> implements Promise<T> {
  public void setResult(T result) {
    complete(result);
  }

  public void setError(Throwable error) {
    completeExceptionally(error);
  }

  @Override
  public T blockingGet() {
    return join();
  }
}
