/*
 * Base for code-block tests: subclasses implement baseline and add one method per variant.
 */
package com.apptimize;

/**
 * A code-block test: the app writes the baseline and one public method for each variant.
 */
public abstract class ApptimizeTest {
  public abstract void baseline();
}
