/*
 * Static wrappers over android.util.Log at debug, info, warn and error level; reportException logs
 * exactly as error does, at error level with the throwable attached.
 */
package com.apptimize;

import android.util.Log;

/**
 * Writes the library's log lines to the Android log.
 */
public class Logger {
  public static void debug(String tag, String message) {
    Log.d(tag, message);
  }

  public static void info(String tag, String message) {
    Log.i(tag, message);
  }

  public static void warn(String tag, String message) {
    Log.w(tag, message);
  }

  public static void error(String tag, String message, Throwable throwable) {
    Log.e(tag, message, throwable);
  }

  public static void reportException(String tag, String message, Throwable throwable) {
    Log.e(tag, message, throwable);
  }
}
