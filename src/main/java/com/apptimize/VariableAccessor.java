/*
 * Package-level reader of ApptimizeVar's fields; getKey yields the qualified key
 * "variable:<name>", which ExperimentEngine.findValue reduces back to the plain name.
 */
package com.apptimize;

/**
 * Reads the parts of an {@link ApptimizeVar}.
 */
/* package */ class VariableAccessor {
  static String getKey(ApptimizeVar<?> var) {
    return NameFormatter.qualify("variable", null, var.name);
  }

  static Object getDefaultValue(ApptimizeVar<?> var) {
    return var.defaultValue;
  }

  static Class<?> getType(ApptimizeVar<?> var) {
    return var.type;
  }

  static String getCategory(ApptimizeVar<?> var) {
    return var.category;
  }
}
