/*
 * Owns a single ErrorReporter and hands out snapshots of the errors it has recorded.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * What the runtime holds: the errors reported so far.
 */
public class RuntimeState {
  private final ErrorReporter errorReporter = new ErrorReporter();

  public RuntimeInfo getRuntimeInfo() {
    // Locks the reporter, the same monitor that report uses, so the copy never sees an add that is
    // half done.
    synchronized (errorReporter) {
      return new RuntimeInfo(new ArrayList<>(errorReporter.errors));
    }
  }

  public ErrorReporter getErrorReporter() {
    return errorReporter;
  }

  /** Records the errors that the library runs into. */
  public static class ErrorReporter {
    private final List<ErrorCode> errors = new ArrayList<>();

    public synchronized void report(ErrorCode code) {
      errors.add(code);
    }
  }
}
