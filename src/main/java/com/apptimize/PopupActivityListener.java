/*
 * Shows a popup once an activity is ready, through the controller's presenter. An activity the
 * popup can attach to gets the prepared popup; any other activity gets a fallback.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Listens for an activity to be available and displays the popup in it.
 */
/* package */ class PopupActivityListener implements ActivityCallback {
  final PopupController controller;
  final Popup popup;
  final View root;

  PopupActivityListener(PopupController controller, Popup popup, View root) {
    this.controller = controller;
    this.popup = popup;
    this.root = root;
  }

  @Override
  public void onActivityReady(Activity activity) {
    if (controller.canAttach(activity)) {
      Popup prepared = controller.preparePopup(activity, popup, root);
      controller.presenter.show(prepared.getContent());
      // The prepared popup is recorded as active; on the fallback path the active popup is cleared
      // to null.
      controller.setActivePopup(prepared, root);
    } else {
      controller.presenter.show(controller.buildFallback(activity, popup));
      controller.setActivePopup(null, root);
    }
  }
}
