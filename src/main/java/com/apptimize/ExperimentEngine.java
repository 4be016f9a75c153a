/*
 * Holds per-user experiment state over a shared ValueSource. It looks values up by their readable
 * name, records which tests or variables were used and tells listeners, keeps metric totals and an
 * event history, and merges attributes. Metrics and events go to the buffers of their EventQueues,
 * so they reach the queue entries only when those buffers are flushed. Methods on metrics, events
 * and attributes synchronize on the engine, while the used set and the listener list are
 * concurrent collections that are touched without that lock.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Finds the values in force for this user, records participation, metrics, events and
 * attributes.
 */
public class ExperimentEngine {
  private final ValueSource values;
  private final EventQueue metricQueue;
  private final EventQueue eventQueue;
  private final String sessionId = UUID.randomUUID().toString();
  /**
   * Readable names (after NameFormatter.describe) of the values that were used; getTestInfos reads
   * participation from this set.
   */
  private final Set<String> used = ConcurrentHashMap.newKeySet();
  private final List<Apptimize.OnExperimentRunListener> listeners = new CopyOnWriteArrayList<>();
  private final Map<String, Double> metrics = new HashMap<>();
  private final Map<String, Object> attributes = new HashMap<>();
  private final Map<String, Map<String, Object>> userAttributes = new HashMap<>();
  /**
   * Events keyed by millisecond timestamp; trackEvent moves a taken key upward so that no event
   * overwrites another.
   */
  private final TreeMap<Long, Map<String, Object>> eventHistory = new TreeMap<>();

  public ExperimentEngine(ValueSource values, EventQueue metricQueue, EventQueue eventQueue) {
    this.values = values;
    this.metricQueue = metricQueue;
    this.eventQueue = eventQueue;
  }

  /**
   * Accepts either a qualified key such as "variable:size" or a plain name; both resolve to
   * "size", which is the key ValueSource holds.
   */
  public TestValue findValue(String key) {
    return values.get(NameFormatter.describe(key));
  }

  public void markUsed(String key) {
    String name = NameFormatter.describe(key);
    used.add(name);
    TestValue value = findValue(key);
    // Only a TestSpec carries a variant; a plain variable, or a name with no value in force,
    // reports null, as in "size/null".
    String variant = value instanceof TestSpec ? ((TestSpec) value).getMethodName() : null;
    for (Apptimize.OnExperimentRunListener listener : listeners) {
      listener.onExperimentRun(name, variant);
    }
  }

  public void clearExperiment(String name) {
    values.remove(NameFormatter.describe(name));
  }

  public synchronized void recordMetric(String name, double value) {
    metrics.put(name, value);
    queueMetric(name);
  }

  public synchronized void incrementMetric(String name, double value) {
    // Adds to the running total, or stores the value when the name is new; recording 2 and then
    // incrementing by 3 leaves 5.
    metrics.merge(name, value, Double::sum);
    queueMetric(name);
  }

  private void queueMetric(String name) {
    Map<String, Object> entry = new HashMap<>();
    entry.put("name", name);
    // Queues the total after the change rather than the delta, so the two calls above queue 2.0
    // and then 5.0.
    entry.put("value", metrics.get(name));
    metricQueue.getBuffer().add(entry);
  }

  public synchronized void trackEvent(String name, EventKind kind, Map<String, Object> userInfo) {
    Map<String, Object> event = new HashMap<>();
    event.put("name", name);
    event.put("kind", kind);
    event.put("userInfo", userInfo);
    eventQueue.getBuffer().add(event);
    long time = System.currentTimeMillis();
    // Three events in the same millisecond t get the keys t, t+1 and t+2; a later event whose time
    // lands on a shifted key moves further up in the same way.
    while (eventHistory.containsKey(time)) {
      time++;
    }
    eventHistory.put(time, event);
  }

  public synchronized void setAttribute(String key, Object value) {
    attributes.put(key, value);
  }

  public synchronized void setUserAttribute(UserContext user, String key, Object value) {
    userAttributes.computeIfAbsent(user.userId, id -> new HashMap<>()).put(key, value);
  }

  public synchronized void setUserAttributes(UserContext user, Map<String, Object> attributes) {
    userAttributes.computeIfAbsent(user.userId, id -> new HashMap<>()).putAll(attributes);
  }

  public synchronized void clearUser(UserContext user) {
    userAttributes.remove(user.userId);
  }

  public synchronized Map<String, Object> getUserAttributes(UserContext user) {
    Map<String, Object> result = new HashMap<>(attributes);
    // User-specific attributes are laid over the global ones, so a user's plan "pro" hides a
    // global "free"; after clearUser the global value shows through again.
    result.putAll(userAttributes.getOrDefault(user.userId, Collections.emptyMap()));
    return result;
  }

  public Map<String, ApptimizeTestInfo> getTestInfos() {
    Map<String, ApptimizeTestInfo> infos = new HashMap<>();
    for (Map.Entry<String, TestValue> entry : values.entrySet()) {
      if (entry.getValue() instanceof TestSpec) {
        // Participation is checked in the used set under the same readable key that ValueSource
        // uses.
        infos.put(entry.getKey(), new ApptimizeTestInfo(
            ((TestSpec) entry.getValue()).getMethodName(), used.contains(entry.getKey())));
      }
    }
    return infos;
  }

  public synchronized Map<Long, Map<String, Object>> getEventHistory() {
    return new TreeMap<>(eventHistory);
  }

  public String getSessionId() {
    return sessionId;
  }

  public void addExperimentListener(Apptimize.OnExperimentRunListener listener) {
    listeners.add(listener);
  }
}
