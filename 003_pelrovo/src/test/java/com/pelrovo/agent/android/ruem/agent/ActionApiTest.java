package com.pelrovo.agent.android.ruem.agent;

import com.pelrovo.agent.android.ruem.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/** An action the app enters, with the events, values and errors reported in it and the requests it tags. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ActionApiTest {

    @Test
    public void enteredActionIsReportedWithItsChildren() throws Exception {
        Action action = PelroVoAgent.enterAction("checkout");
        action.reportEvent("paid");
        action.reportValue("items", 3);
        action.reportError("declined", 402);
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection)
                new java.net.URL("http://127.0.0.1:18090/tagged").openConnection();
        assertEquals(2, action.tagRequest(connection));
        RequestTag tag = RequestTag.fromRequest(connection, null);
        assertEquals(2, action.leaveAction());
        assertEquals(-6, action.leaveAction());

        // each event in whichever report the sender's timer put it
        String actionId = TestApp.awaitEvent("actions", "actionName", "checkout").getString("actionID");
        assertEquals(actionId, tag.getParentTagId());
        assertEquals(actionId, TestApp.awaitEvent("actions", "natureName", "paid").getString("parentTagId"));
        assertEquals("3", TestApp.awaitEvent("actions", "natureName", "items").getString("eventName"));
        assertEquals(40, TestApp.awaitEvent("actions", "natureName", "declined").getInt("eventType"));
    }
}
