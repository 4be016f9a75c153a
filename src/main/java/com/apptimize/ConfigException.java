/*
 * Unchecked exception for library properties that can't be used, so callers need not declare it.
 */
package com.apptimize;

/**
 * Thrown when the library's properties can't be used.
 */
public class ConfigException extends RuntimeException {
  public ConfigException(String message) {
    super(message);
  }
}
