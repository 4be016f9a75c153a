/*
 * Immutable declaration of an app variable: its name, type, default and optional category, which
 * is null through the three-argument constructor. The fields are package-private and are read
 * through VariableAccessor.
 */
package com.apptimize;

/**
 * A variable that the app declares, with its name, type and default value, and its
 * category where it has one.
 */
public class ApptimizeVar<T> {
  final String name;
  final Class<T> type;
  final T defaultValue;
  final String category;

  public ApptimizeVar(String name, Class<T> type, T defaultValue) {
    this(name, type, defaultValue, null);
  }

  public ApptimizeVar(String name, Class<T> type, T defaultValue, String category) {
    this.name = name;
    this.type = type;
    this.defaultValue = defaultValue;
    this.category = category;
  }
}
