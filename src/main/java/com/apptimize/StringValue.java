/*
 * A String TestValue that also carries its category, which the tests expect to match the
 * variable's category.
 */
package com.apptimize;

/**
 * A string value in force for this user, with the category it belongs to.
 */
public class StringValue extends TestValue {
  private final String category;

  public StringValue(String value, String category, boolean usesDefault) {
    super(String.class, value, usesDefault);
    this.category = category;
  }

  public String getCategory() {
    return category;
  }
}
