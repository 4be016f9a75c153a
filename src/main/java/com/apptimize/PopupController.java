/*
 * Shows popups once an activity is in the foreground. showPopup hands a PopupActivityListener to
 * the ActivityWatcher, which calls it with the activity resumed now or queues it until the next
 * resume. canAttach, preparePopup, buildFallback and the Presenter are package-private helpers,
 * and activePopup holds whatever setActivePopup last stored. The constructor registers the watcher
 * with the Application.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows popups in the app's activities.
 */
public class PopupController {
  final Presenter presenter = new Presenter();
  private final ActivityWatcher watcher = new ActivityWatcher();
  Popup activePopup;

  public PopupController(Application application) {
    application.registerActivityLifecycleCallbacks(watcher);
  }

  /** Shows the popup, with its root view, in the app's next ready activity. */
  public void showPopup(Popup popup, View root) {
    watcher.whenReady(new PopupActivityListener(this, popup, root));
  }

  boolean canAttach(Activity activity) {
    // A finishing activity is refused even while it is still resumed, which the test uses to force
    // the fallback path.
    return !activity.isFinishing() && !activity.isDestroyed();
  }

  Popup preparePopup(Activity activity, Popup popup, View root) {
    // Wraps the caller's root in a new FrameLayout made in this activity and returns a new Popup
    // that holds that frame; the given popup keeps its final fields.
    FrameLayout frame = new FrameLayout(activity);
    frame.addView(root);
    return new Popup(popup.message, frame);
  }

  View buildFallback(Activity activity, Popup popup) {
    // Plain text view of the message, created in the activity so that Presenter.show can reach the
    // activity through getContext.
    TextView text = new TextView(activity);
    text.setText(popup.message);
    return text;
  }

  void setActivePopup(Popup popup, View root) {
    activePopup = popup;
  }

  /** Puts a view on the screen of the activity that it was made in. */
  static class Presenter {
    /**
     * Needs a view whose context is the Activity itself, because a view made with the Application
     * context fails the cast; the view is added at full width and wrapped height over the existing
     * content.
     */
    void show(View view) {
      ((Activity) view.getContext()).addContentView(view, new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
  }

  /** Hands the activity resumed now, or else the next one to resume, to each callback. */
  private static class ActivityWatcher implements Application.ActivityLifecycleCallbacks {
    /**
     * Callbacks waiting for the next resume; each one runs once and is then dropped.
     */
    private final List<ActivityCallback> waiting = new ArrayList<>();
    /**
     * The activity resumed now, or null after it pauses.
     */
    private Activity resumed;

    void whenReady(ActivityCallback callback) {
      if (resumed != null) {
        callback.onActivityReady(resumed);
      } else {
        waiting.add(callback);
      }
    }

    @Override
    public void onActivityResumed(Activity activity) {
      // Set before the callbacks run, so a callback that calls whenReady is served at once instead
      // of being added to the list being iterated.
      resumed = activity;
      for (ActivityCallback callback : waiting) {
        callback.onActivityReady(activity);
      }
      waiting.clear();
    }

    @Override
    public void onActivityPaused(Activity activity) {
      // Compares identity, so a late pause of an older activity doesn't clear a newer resumed one.
      if (resumed == activity) {
        resumed = null;
      }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle state) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle state) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
  }
}
