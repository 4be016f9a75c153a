/*
 * Runs experiment code and resolves variable values on top of an engine that holds the active test
 * values. To run a test, it looks up a no-argument method on the test object by reflection, tries
 * one alternate name, and falls back to the test's baseline; runtime exceptions are returned
 * rather than thrown. Variable lookup checks the engine's value type and category against the var;
 * on a mismatch it reports an error and returns the default, and a match is marked used. Static
 * helpers validate and read settings from a Properties object, mapping some values through alias
 * tables that the static initializer builds.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Helper class to get the value for a variable at runtime. Generally a wrapper
 * for ExperimentEngine.
 */
public class ExperimentRunner {
  /**
   * Most public methods delegate straight to this engine: value lookup, used-marks, metrics,
   * events and user attributes.
   */
  private final ExperimentEngine engine;
  private final ValueSource valueSource;
  private final RuntimeState runtime;
  private final Context appContext;
  private final String appIdentifier;
  /**
   * The two queues are read only by flushQueues.
   */
  private final EventQueue metricQueue;
  private final EventQueue eventQueue;
  private final ApptimizeOptions options;

  /**
   * Built at class load through the same two masking steps, toChars then decode, as every other
   * constant here.
   */
  public static String sdkKey = decode(toChars(""));

  /**
   * Tag passed to every Logger call in this class.
   */
  private static final String logTag =
          ExperimentRunner.class.getSimpleName();

  public ExperimentRunner(ExperimentEngine engine,
                          ValueSource valueSource,
                          RuntimeState runtime,
                          Context appContext,
                          String appIdentifier,
                          EventQueue metricQueue,
                          EventQueue eventQueue,
                          ApptimizeOptions options) {
    // References are stored as given, with no null checks.
    this.engine = engine;
    this.valueSource = valueSource;
    this.runtime = runtime;
    this.appContext = appContext;
    this.appIdentifier = appIdentifier;
    this.eventQueue = eventQueue;
    this.metricQueue = metricQueue;
    this.options = options;
  }

  /**
   * Actually invoke the test method. This protects us from throwing an exception and
   * prevents test methods from doing horrible things to us.
   * 
   * @return any {@link RuntimeException} thrown by the test implementation, or null if no
   *         exception was thrown or encountered
   */
  public static RuntimeException invokeTestMethod(ApptimizeTest currentTest,
                                                  TestSpec spec, String name, ExperimentEngine engine) {
    // Method name used when no spec is given; a non-null spec replaces it with its own method
    // name.
    String testMethodName = encodedStrings[22];
    try {
      // Check to see if test exists and is safe in this implementation.
      if (spec != null) testMethodName = spec.getMethodName();

      // Stays null when neither the name nor its alternate resolves, which sends control to the
      // baseline.
      Method m = null;
      try {
        // getMethod with no parameter types finds only public no-argument methods, inherited ones
        // included.
        m = currentTest.getClass().getMethod(testMethodName);
      } catch (NoSuchMethodException nsme) {
        // Try an alternative form of the method name.
        String backupMethodName = null;

        // The warning uses this name; it follows the alternate only in the second rewrite branch.
        String reportedMethodName = testMethodName;
        // Only one rewrite is tried, from the first branch whose contains check succeeds.
        if (testMethodName.contains(encodedStrings[3])) {
          backupMethodName = testMethodName.replace(encodedStrings[5], encodedStrings[17]);
        } else if (testMethodName.contains(encodedStrings[30])) {
          backupMethodName = testMethodName.replace(encodedStrings[9], encodedStrings[29]);
          reportedMethodName = backupMethodName;
        }

        if (backupMethodName != null) {
          try {
            m = currentTest.getClass().getMethod(backupMethodName);
            // After a successful lookup, later log messages use the alternate name.
            testMethodName = backupMethodName;
          } catch (NoSuchMethodException nsme2) {
            // Ignore.
          }
        }

        // Neither name resolved, so the baseline runs and null is returned; if baseline itself
        // throws a RuntimeException, the outer catch returns it.
        if (m == null) {
          Logger.warn(logTag, encodedStrings[24] + reportedMethodName + encodedStrings[4] + name + encodedStrings[2]);
          testMethodName = encodedStrings[6];
          currentTest.baseline();
          return null;
        }
      }

      // Logged only when a spec exists, so the default-name path has no debug trace.
      if (spec != null) Logger.debug(logTag, encodedStrings[25] + name + encodedStrings[10] + testMethodName + encodedStrings[12]);

      // A method that declares any exception type not assignable to RuntimeException is never
      // invoked, and the baseline runs instead; methods declaring none or only runtime exceptions
      // pass.
      for (Class c : m.getExceptionTypes()) {
        if (!RuntimeException.class.isAssignableFrom(c)) {
          Logger.warn(logTag, encodedStrings[26] + testMethodName + encodedStrings[15] + name + encodedStrings[31]);
          testMethodName = encodedStrings[27];
          currentTest.baseline();
          return null;
        }
      }

      // Marking happens before the invoke, so the test counts as used even if its method throws;
      // without a spec or an engine nothing is marked.
      if (spec != null && engine != null) {
        engine.markUsed(NameFormatter.qualify(encodedStrings[14], null, name));
      }

      try {
        // Anything the test method throws arrives wrapped in InvocationTargetException.
        m.invoke(currentTest);
      } catch (IllegalAccessException e) {
        // An access failure falls back to the baseline and, unless baseline throws, null is
        // returned.
        Logger.error(logTag, encodedStrings[20] + testMethodName + encodedStrings[11] + name + encodedStrings[16], e);
        testMethodName = encodedStrings[7];
        currentTest.baseline();
      } catch (InvocationTargetException ite) {
        // A RuntimeException thrown by the test is handed back to the caller.
        if (ite.getCause() instanceof RuntimeException) {
          Logger.error(logTag, encodedStrings[13] + testMethodName + encodedStrings[8] + name + encodedStrings[28], ite);
          return (RuntimeException) ite.getCause();
        } else {
          // Errors and other non-runtime causes are logged and replaced by the baseline; they are
          // not returned to the caller.
          Logger.error(logTag, encodedStrings[32] + testMethodName + encodedStrings[1] + name + encodedStrings[21], ite);
          currentTest.baseline();
        }
      }
    } catch (RuntimeException exception) {
      // Catches runtime exceptions raised anywhere above, from spec.getMethodName, baseline() or
      // the logger, and returns them instead of letting them propagate.
      Logger.error(logTag, encodedStrings[19] + testMethodName + encodedStrings[18] + name + encodedStrings[23], exception);
      return exception;
    }
    return null;
  }

  /**
   * Invoke the user test method for our current test.
   *
   * @param name Description (key) of the test
   * @param currentTest {@link ApptimizeTest} object to run the test for
   * @return any {@link RuntimeException} thrown by the test implementation, or null if no
   *         exception was thrown or encountered
   */
  public RuntimeException runTest(final String name,
                                  final ApptimizeTest currentTest) {
    // Stays null when the engine has no value or a value that is not a TestSpec, so
    // invokeTestMethod then uses its default method name.
    TestSpec spec = null;
    try {
      final String internalName = NameFormatter.qualify(encodedStrings[57], null, name);
      TestValue value = engine.findValue(internalName);
      if (value == null) {
        Logger.info(logTag, encodedStrings[56] + name + encodedStrings[59]);
      } else if (value instanceof TestSpec) {
        spec = (TestSpec)value;
      } else {
        Logger.debug(logTag, encodedStrings[58] + name + encodedStrings[55]);
      }
    } catch (Exception e) {
      // Any lookup failure, checked exceptions included, is reported and the baseline runs without
      // reflection; only a RuntimeException from baseline is returned.
      Logger.reportException(logTag, encodedStrings[54], e);
      // Fall back to the baseline when the test could not be looked up.
      try {
        currentTest.baseline();
        return null;
      } catch (RuntimeException baselineException) {
        return baselineException;
      }
    }

    // The engine is passed so the test is marked used when a spec was found.
    return invokeTestMethod(currentTest, spec, name, engine);
  }

  /**
   * Invoke the appropriate method for the current running test.
   *
   * @param name Description (key) of the test
   * @param variantName Name of the variant we want to run
   * @param currentTest {@link ApptimizeTest} object to run the test for
   * @return any {@link RuntimeException} thrown by the test implementation, or null if no
   *         exception was thrown or encountered
   */
  public RuntimeException runTestByName(ApptimizeTest currentTest, String name, String variantName) {
    // A new spec built from the test and variant names replaces the engine lookup, so the variant
    // runs even when the engine has no spec for it.
    return invokeTestMethod(currentTest, new TestSpec(name, variantName, false, null, null), name, engine);
  }

  public ExperimentEngine getEngine() {
    return engine;
  }

  public ValueSource getValueSource() {
    return valueSource;
  }

  public RuntimeInfo getRuntimeState() {
    // Asks the runtime state on each call; nothing is cached here.
    return runtime.getRuntimeInfo();
  }

  public void clearExperiment(final String inScopeName) {
    engine.clearExperiment(inScopeName);
  }

  public void recordMetric(String name, double metricValue) {
    engine.recordMetric(name, metricValue);
  }

  public void incrementMetric(String name, double metricValue) {
    engine.incrementMetric(name, metricValue);
  }

  public void trackEvent(String name, EventKind eventKind, Map<String, Object> userInfo) {
    // Copies the caller's map so the engine receives its own instance; a null userInfo throws
    // NullPointerException in the HashMap constructor.
    userInfo = new HashMap<>(userInfo);
    engine.trackEvent(name, eventKind, userInfo);
  }

  /**
   * Returns the current variable value for the given {@link ApptimizeVar}. If no active test exists
   * in the library
   * for the current user for this method, this method returns the default value.
   * 
   * @param var the {@link ApptimizeVar} with the specified default value
   * @return the current value for the var
   */
  public <T> T getVariable(final ApptimizeVar<T> var) {
    // Every failed check below returns this default.
    @SuppressWarnings("unchecked")
    final T defaultValue = (T) VariableAccessor.getDefaultValue(var);
    final String key = VariableAccessor.getKey(var);
    final TestValue testValue = engine.findValue(key);

    // A missing value returns the default without an error report.
    if (testValue == null) {
      Logger.info(logTag, encodedStrings[48] + NameFormatter.describe(key) + encodedStrings[44]);
      return defaultValue;
    } else if (!testValue.getType().equals(VariableAccessor.getType(var))) {
      Logger.warn(logTag, encodedStrings[43] + NameFormatter.describe(key) + encodedStrings[50] + testValue.getType() + encodedStrings[47]);

      this.runtime.getErrorReporter().report(ErrorCode.VARIABLE_MISMATCH);
      return defaultValue;
    }

    // The category check applies only when the var declares one: the engine value must then be a
    // StringValue with an equal category, so a null existing category also fails.
    final String newCategory = VariableAccessor.getCategory(var);
    if (newCategory != null) {
      if (!(testValue instanceof StringValue)) {
        Logger.warn(logTag, encodedStrings[49] + NameFormatter.describe(key) + encodedStrings[42]);

        this.runtime.getErrorReporter().report(ErrorCode.VARIABLE_MISMATCH);
        return defaultValue;
      } else {
        final String existingCategory = ((StringValue) testValue).getCategory();
        if (!newCategory.equals(existingCategory)) {
          Logger.warn(logTag, encodedStrings[39] + NameFormatter.describe(key) + encodedStrings[41] + existingCategory + encodedStrings[46]);

          this.runtime.getErrorReporter().report(ErrorCode.VARIABLE_MISMATCH);
          return defaultValue;
        }
      }
    }

    // Only values that pass every check are marked used, including those whose usesDefault is
    // true.
    engine.markUsed(key);
    // usesDefault lets the engine pick the default while still counting the var as used; the
    // unchecked cast relies on the type check above.
    final T val =
        testValue.usesDefault() ? defaultValue : (T)
                                           testValue.getValue();

    Logger.debug(logTag, encodedStrings[45] + NameFormatter.describe(key) + encodedStrings[40] + val);

    return val;
  }
  
  public void setAttribute(final String key, final Object value) {
    engine.setAttribute(key, value);
  }
  
  public void setUserAttribute(final UserContext user, final String key,
      final Object value) {
    engine.setUserAttribute(user, key, value);
  }
  
  public void setUserAttributes(final UserContext user,
      Map<String, Object> attributes) {
    engine.setUserAttributes(user, attributes);
  }
  
  public void clearUser(final UserContext user) {
    engine.clearUser(user);
  }
  
  public Map<String, Object> getUserAttributes(final UserContext user) {
    return engine.getUserAttributes(user);
  }
  
  public Map<String, ApptimizeTestInfo> getTestInfos() {
    return engine.getTestInfos();
  }

  public Map<Long, Map<String, Object>> getEventHistory() {
    return engine.getEventHistory();
  }

  public String getSessionId() {
    return engine.getSessionId();
  }

  public void addExperimentListener(Apptimize.OnExperimentRunListener listener) {
    engine.addExperimentListener(listener);
  }

  public static void validateProperties(Properties properties) {
    // Each key must be in reservedKeys and have a non-null value; the first failure throws
    // ConfigException naming the key, and keys handled before it stay trimmed.
    Enumeration e = properties.propertyNames();
    while(e.hasMoreElements())
    {
      String key = (String) e.nextElement();
      String value = properties.getProperty(key);
      if((value == null) || !ExperimentRunner.reservedKeys.contains(key)) {
        throw new ConfigException(encodedStrings[60]+key);
      }
      // Values are trimmed in place so later getters read them without surrounding whitespace.
      properties.setProperty(key,value.trim());
    }
  }

  public static String getApiKey(Properties properties) {
    // When this key is present, the property read on the next line is returned unmapped; otherwise
    // an alias key is mapped through platformAliases, or null results.
    if (properties.containsKey(encodedStrings[63])) {
      return properties.getProperty(encodedStrings[61]);
    }
    return lookupMapped(properties, encodedStrings[62], platformAliases);
  }

  public static String getServerUrl(Properties properties) {
    // Same pattern as getApiKey, with modeAliases as the alias table.
    if (properties.containsKey(encodedStrings[35])) {
      return properties.getProperty(encodedStrings[37]);
    }
    return lookupMapped(properties, encodedStrings[36], modeAliases);
  }

  public static String getRawProperty(Properties properties) {
    return properties.getProperty(encodedStrings[38]);
  }

  public static String getBuildType(Properties properties) {
    // Returns null when the key is absent.
    if (properties.containsKey(encodedStrings[64])) {
      return properties.getProperty(encodedStrings[65]);
    }
    return null;
  }

  private static String lookupMapped(Properties properties, String key,
          Map<String, String> aliases) {
    // An absent key gives null; a present value must be a key of aliases, else ConfigException
    // names the key and value. Example: with aliases {a→x}, value a returns x and value b throws.
    if (properties.containsKey(key)) {
      String modeName = properties.getProperty(key);
      if (! aliases.containsKey(modeName)) {
        throw new ConfigException(
                encodedStrings[33] + key +
                encodedStrings[34] + modeName);
      }
      return aliases.get(modeName);
    }
    return null;
  }

  public static boolean getFlagProperty(Properties properties) {
    String val = properties.getProperty(encodedStrings[0]);
    // Boolean.valueOf is true only for "true" in any case; any other text, or an absent key, gives
    // false.
    if (val != null) return Boolean.valueOf(val);
    return false;
  }

  public static Boolean getOptionalBoolean(Properties properties) {
    // Returns null when absent, so callers can tell an unset flag from false.
    String val = properties.getProperty(encodedStrings[51]);
    if (val != null) {
      return Boolean.valueOf(val);
    }
    return null;
  }

  public static Long getLongProperty(Properties properties)
      throws ConfigException {
    String val = properties.getProperty(encodedStrings[53]);
    if (val != null) {
      try {
        // Surrounding whitespace makes parseLong fail unless validateProperties trimmed the value
        // first.
        return Long.parseLong(val);
      } catch (NumberFormatException nfe) {
        throw new ConfigException(encodedStrings[52]);
      }
    }
    return null;
  }

  public void flushQueues() {
    // The metric buffer is flushed before the event buffer.
    metricQueue.getBuffer().flush();
    eventQueue.getBuffer().flush();
  }

  public Context getAppContext() {
    return appContext;
  }

  public String getAppIdentifier() {
    return appIdentifier;
  }

  public ApptimizeOptions getOptions() {
    return options;
  }
  /**
   * These three tables are filled in the static block below and wrapped as unmodifiable.
   */
  static final Map<String,String> platformAliases;
  static final Map<String,String> modeAliases;
  static final Set<String> reservedKeys;
  static {
    // Built in a mutable set and then wrapped, so no later code can change the allowed keys.
    Set<String> keys = new HashSet<String>();
    keys.add(decode(toChars("")));
    keys.add(decode(toChars("")));
    keys.add(decode(toChars("")));
    keys.add(decode(toChars("")));
    keys.add(decode(toChars("")));
    keys.add(decode(toChars("")));
    keys.add(decode(toChars("")));
    keys.add(decode(toChars("")));
    reservedKeys = Collections.unmodifiableSet(keys);

    // Each put maps an alias to the value that lookupMapped returns for it.
    Map<String,String> platforms = new HashMap<String,String>();
    platforms.put(decode(toChars("")), decode(toChars("")));
    platforms.put(decode(toChars("")), decode(toChars("")));
    platforms.put(decode(toChars("")), decode(toChars("")));
    platforms.put(decode(toChars("")), decode(toChars("")));
    platformAliases = Collections.unmodifiableMap(platforms);

    Map<String,String> modes = new HashMap<String,String>();
    modes.put(decode(toChars("")), decode(toChars("")));
    modes.put(decode(toChars("")), decode(toChars("")));
    modes.put(decode(toChars("")), decode(toChars("")));
    modes.put(decode(toChars("")), decode(toChars("")));
    modeAliases = Collections.unmodifiableMap(modes);
  }
  /**
   * Indexed by position throughout the class; it is initialized after the static block, which does
   * not read it, and before any method can use it.
   */
  private static final String[] encodedStrings = new String[] {
    decode(toChars("")),
    decode(toChars("")), decode(toChars("")),
    decode(toChars("")), decode(toChars("")), decode(toChars("")),
    decode(toChars("")), decode(toChars("")),
    decode(toChars("")), decode(toChars("")),
    decode(toChars("")), decode(toChars("")), decode(toChars("")),
    decode(toChars("")), decode(toChars("")), decode(toChars("")),
    decode(toChars("")), decode(toChars("")),
    decode(toChars("")), decode(toChars("")), decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")), decode(toChars("")), decode(toChars("")),
    decode(toChars("")), decode(toChars("")), decode(toChars("")),
    decode(toChars("")), decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")), decode(toChars("")),
    decode(toChars("")), decode(toChars("")),
    decode(toChars("")), decode(toChars("")), decode(toChars("")),
    decode(toChars("")), decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")), decode(toChars("")),
    decode(toChars("")), decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")), decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")), decode(toChars("")), decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")), decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
  };

  // First step of decoding a string constant: single-character values get their
  // only character masked; empty values come back as they are.
  private static char[] toChars(String s) {
    char[] chars = s.toCharArray();
    int length;
    // The body runs once: any length other than one returns the array unchanged.
    do {
      length = chars.length;
      if (length != 1) {
        return chars;
      }
    } while (length == 0);
    // XOR with 0xc flips bits 2 and 3, e.g. 0x41 becomes 0x4d.
    chars[0] ^= 0xc;
    return chars;
  }

  // Second step of decoding a string constant: every character is masked with a
  // key that repeats every five positions.
  private static String decode(char[] chars) {
    int i = 0;
    // An empty array returns at once, so the do-while below never indexes an empty array.
    if (chars.length == 0) return "";
    do {
      int key;
      // The key depends on the position modulo 5: 0 and 4 use 12, 1 uses 117, 2 uses 93 and 3 uses
      // 16, so position 7 uses 93.
      switch (i % 5) {
        case 0:
          key = 12;
          break;
        case 1:
          key = 117;
          break;
        case 2:
          key = 93;
          break;
        case 3:
          key = 16;
          break;
        default:
          key = 12;
          break;
      }
      // XOR with the same key undoes itself, so applying this pass twice restores the input.
      chars[i] = (char) (chars[i] ^ key);
      i++;
    } while (i < chars.length);
    // intern returns one shared instance for equal constants.
    return new String(chars).intern();
  }
}
