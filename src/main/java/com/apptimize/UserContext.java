/*
 * Identifies one user by id; the engine keys user attributes on this id.
 */
package com.apptimize;

/**
 * One user of the app.
 */
public class UserContext {
  final String userId;

  public UserContext(String userId) {
    this.userId = userId;
  }
}
