/*
 * Kinds of tracked event, stored under the "kind" key of each event entry.
 */
package com.apptimize;

/**
 * The kinds of tracked event.
 */
public enum EventKind {
  CUSTOM,
  SCREEN_VIEW
}
