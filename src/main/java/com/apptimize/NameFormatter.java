/*
 * Builds keys in the form kind:scope/name and strips a key back to everything after its first
 * colon.
 */
package com.apptimize;

/**
 * Builds the keys that the engine files values under, and turns them back into names.
 */
public class NameFormatter {
  /** The key for the named value of the given kind, in the given scope if any. */
  public static String qualify(String kind, String scope, String name) {
    // qualify("variable", null, "size") gives "variable:size"; with the scope "home" it gives
    // "variable:home/size".
    return kind + ':' + (scope == null ? "" : scope + '/') + name;
  }

  /** The readable name in a key; a plain name is its own. */
  public static String describe(String key) {
    // With no colon, indexOf returns -1 and the whole key comes back unchanged.
    return key.substring(key.indexOf(':') + 1);
  }
}
