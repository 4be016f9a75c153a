/*
 * Single-method callback that receives an Activity once it is ready to show content.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Called with an activity that is ready to show things.
 */
/* package */ interface ActivityCallback {
  void onActivityReady(Activity activity);
}
