package com.apptimize;

/**
 * The library's facade.
 */
public class Apptimize {
  /** Told of each experiment that the user takes part in. */
  public interface OnExperimentRunListener {
    /** @param variantName the variant of a code-block test, or null */
    void onExperimentRun(String experimentName, String variantName);
  }
}
