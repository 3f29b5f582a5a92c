// Stand-in for the IntelliJ Platform class Logger, over java.util.logging.
package com.intellij.openapi.diagnostic;

import java.util.logging.Level;

public final class Logger {
  private final java.util.logging.Logger myLogger;

  private Logger(java.util.logging.Logger logger) {
    myLogger = logger;
  }

  public static Logger getInstance(Class<?> aClass) {
    return new Logger(java.util.logging.Logger.getLogger(aClass.getName()));
  }

  public void info(String message) {
    myLogger.info(message);
  }

  public void debug(String message) {
    myLogger.fine(message);
  }

  public boolean isDebugEnabled() {
    return myLogger.isLoggable(Level.FINE);
  }
}
