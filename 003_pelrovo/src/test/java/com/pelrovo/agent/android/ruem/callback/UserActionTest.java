package com.pelrovo.agent.android.ruem.callback;

import android.app.Activity;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import com.pelrovo.agent.android.ruem.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;

/** Taps and menu items as instrumented code reports them become "Touch on ..." user actions. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class UserActionTest {

    @Test
    public void tapAndMenuItemBecomeUserActions() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        Button button = new Button(activity);
        button.setText("Pay");
        layout.addView(button);
        activity.setContentView(layout);

        Callback.onClick_ENTER(button);
        Callback.onClick_EXIT();
        // the listener returned at once: the tap ends at its EXIT, not at the 500 ms timer that sends it
        assertTrue(TestApp.awaitEvent("actions", "actionName", "Touch on Pay").getLong("duration") < 500);

        MenuItem item = new PopupMenu(activity, button).getMenu().add("Settings");
        Callback.onMenuItemClick_ENTER(item);
        Callback.onMenuItemClick_EXIT();
        assertTrue(TestApp.awaitEvent("actions", "actionName", "Touch on Settings").getLong("duration") < 500);
    }
}
