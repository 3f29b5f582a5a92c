// Stand-in for the IntelliJ Platform class Promises.
package org.jetbrains.concurrency;

public final class Promises {
  public static <T> Promise<T> resolvedPromise(T result) {
    return () -> result;
  }
}
