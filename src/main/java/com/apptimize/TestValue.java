/*
 * Immutable value in force for one name: its type, the value, and a usesDefault flag under which
 * the tests expect the variable's own default to be used instead of the value.
 */
package com.apptimize;

/**
 * A value in force for this user: its type, the value, and whether the default is to be used.
 */
public class TestValue {
  private final Class<?> type;
  private final Object value;
  private final boolean usesDefault;

  public TestValue(Class<?> type, Object value, boolean usesDefault) {
    this.type = type;
    this.value = value;
    this.usesDefault = usesDefault;
  }

  public Class<?> getType() {
    return type;
  }

  public Object getValue() {
    return value;
  }

  public boolean usesDefault() {
    return usesDefault;
  }
}
