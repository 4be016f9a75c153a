/*
 * Error codes that the runtime records through RuntimeState.ErrorReporter.
 */
package com.apptimize;

/**
 * The errors that the runtime reports.
 */
public enum ErrorCode {
  VARIABLE_MISMATCH
}
