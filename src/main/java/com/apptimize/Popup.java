/*
 * Immutable popup: the public constructor leaves the content view empty, and preparePopup makes a
 * new Popup that carries the built frame.
 */
package com.apptimize;

import android.view.View;

/**
 * A popup with its message; once prepared in an activity, also the view that shows it.
 */
public class Popup {
  final String message;
  private final View content;

  public Popup(String message) {
    this(message, null);
  }

  Popup(String message, View content) {
    this.message = message;
    this.content = content;
  }

  public View getContent() {
    return content;
  }
}
