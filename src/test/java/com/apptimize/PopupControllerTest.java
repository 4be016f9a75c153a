/*
 * Robolectric test of PopupController across activity states. A popup requested before any
 * activity resumes waits and then attaches once an activity is built and resumed; a popup
 * requested for a finishing activity takes the fallback text view.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PopupControllerTest {
  @Test
  public void popupShowsInTheNextReadyActivityOrFallsBack() {
    PopupController controller = new PopupController(RuntimeEnvironment.getApplication());
    View root = new View(RuntimeEnvironment.getApplication());
    controller.showPopup(new Popup("Sale"), root);
    // No activity has resumed yet, so the root is not attached anywhere.
    assertNull(root.getParent());

    // setup drives the activity through resume, which runs the waiting listener.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ViewGroup screen = activity.findViewById(android.R.id.content);
    // The root sits inside the frame that preparePopup built, and that frame sits on the
    // activity's content view.
    assertSame(controller.activePopup.getContent(), root.getParent());
    assertSame(screen, controller.activePopup.getContent().getParent());

    activity.finish();
    controller.showPopup(new Popup("Last chance"), new View(activity));
    // The finishing activity is still the resumed one, so the request runs at once; the test
    // expects the fallback text as the second child, after the first popup's frame, and no active
    // popup.
    assertEquals("Last chance", ((TextView) screen.getChildAt(1)).getText().toString());
    assertNull(controller.activePopup);
  }
}
