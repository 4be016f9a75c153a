/*
 * Immutable pair of the variant name in force for a code-block test and whether the user has taken
 * part in it; ExperimentEngine.getTestInfos builds one for each TestSpec.
 */
package com.apptimize;

/**
 * A code-block test in force: its variant and whether the user took part.
 */
public class ApptimizeTestInfo {
  private final String variantName;
  private final boolean participated;

  public ApptimizeTestInfo(String variantName, boolean participated) {
    this.variantName = variantName;
    this.participated = participated;
  }

  public String getVariantName() {
    return variantName;
  }

  public boolean userHasParticipated() {
    return participated;
  }
}
