/*
 * Two-stage queue of metric or event entries: producers add to the inner Buffer, and flush moves
 * everything pending into the outer list in one step. Readers get a copy from getEntries, so
 * nothing added to the buffer shows there until a flush.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A queue of metric or event entries, filled through its buffer.
 */
public class EventQueue {
  private final List<Map<String, Object>> entries = new ArrayList<>();
  private final Buffer buffer = new Buffer();

  public Buffer getBuffer() {
    return buffer;
  }

  public synchronized List<Map<String, Object>> getEntries() {
    return new ArrayList<>(entries);
  }

  /** Holds entries until they are flushed to the queue. */
  public class Buffer {
    private final List<Map<String, Object>> pending = new ArrayList<>();

    public synchronized void add(Map<String, Object> entry) {
      pending.add(entry);
    }

    public synchronized void flush() {
      synchronized (EventQueue.this) {
        entries.addAll(pending);
      }
      // Clearing after the copy means a second flush with nothing new adds no duplicates.
      pending.clear();
    }
  }
}
