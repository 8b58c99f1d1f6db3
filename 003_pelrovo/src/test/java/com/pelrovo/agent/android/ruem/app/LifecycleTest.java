package com.pelrovo.agent.android.ruem.app;

import com.pelrovo.agent.android.ruem.TestApp;
import com.pelrovo.agent.android.ruem.callback.Callback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Page events of activities (the agent's base class and the Callback hooks) and the app start action. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class LifecycleTest {

    public static class PageActivity extends Activity {
    }

    public static class HookedActivity extends android.app.Activity {
    }

    @Test
    public void activitiesGivePageEventsAndTheAppStartAction() throws Exception {
        ActivityController<PageActivity> page = Robolectric.buildActivity(PageActivity.class).setup();
        JSONObject created = TestApp.awaitEvent("viewcontroller", "pageActionToViewName", "PageActivity");
        assertEquals(0, created.getInt("eventType"));

        JSONObject appStart = TestApp.awaitEvent("actions", "actionType", 3);
        assertEquals("app start", appStart.getString("actionName"));
        assertEquals(appStart.getString("actionID"), created.getString("parentID"));

        page.pause().stop().restart().start().resume().postResume();
        assertEquals("PageActivity", TestApp.awaitEvent("viewcontroller", "eventType", 1)
                .getString("pageActionToViewName"));

        android.app.Activity hooked = Robolectric.buildActivity(HookedActivity.class).get();
        Callback.onCreate(hooked, null);
        Callback.onPostCreate(hooked, null);
        Callback.onStart(hooked);
        Callback.onResume(hooked);
        Callback.onPostResume(hooked);
        Callback.onPause(hooked);
        Callback.onStop(hooked);
        JSONObject hookedPage = TestApp.awaitEvent("viewcontroller", "pageActionToViewName", "HookedActivity");
        assertNotNull(hookedPage);
        assertTrue(hookedPage.getLong("duration") >= 0);
    }
}
