// Stand-in for the IntelliJ Platform interface Promise.
package org.jetbrains.concurrency;

public interface Promise<T> {
  /** Waits for the value; a failed promise throws a CompletionException with its cause. */
  T blockingGet();
}
