/*
 * TestValue for a code-block test; its variant name doubles as the name of the ApptimizeTest
 * method, and getMethodName returns it. The tests pass null for the type and value.
 */
package com.apptimize;

/**
 * The variant of a code-block test that is in force; the variant names the method of the
 * {@link ApptimizeTest} that runs it.
 */
public class TestSpec extends TestValue {
  private final String variantName;

  public TestSpec(String testName, String variantName, boolean usesDefault,
                  Class<?> type, Object value) {
    super(type, value, usesDefault);
    this.variantName = variantName;
  }

  public String getMethodName() {
    return variantName;
  }
}
