// Stand-in for the IntelliJ Platform class HostPort.
package com.intellij.execution.target;

public record HostPort(String host, int port) {
}
