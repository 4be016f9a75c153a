/*
 * Snapshot of runtime errors; RuntimeState passes it a copy of the reported list.
 */
package com.apptimize;

import java.util.List;

/**
 * A snapshot of the runtime state.
 */
public class RuntimeInfo {
  private final List<ErrorCode> errors;

  public RuntimeInfo(List<ErrorCode> errors) {
    this.errors = errors;
  }

  public List<ErrorCode> getErrors() {
    return errors;
  }
}
